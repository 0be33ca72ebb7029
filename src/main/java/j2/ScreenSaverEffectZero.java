/*
 * Outlines blue circles around the centre with radii of 4, 12, 20 and so on, times scale, each
 * stroke scale wide. It stops once the radius reaches the canvas's larger side.
 */
package j2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** Blue rings around the centre, scale apart. */
public final class ScreenSaverEffectZero extends ScreenSaverEffect {
    @Override
    public void draw(Canvas canvas, Paint paint, float scale) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(scale);
        paint.setColor(Color.rgb(40, 90, 200));
        for (float r = 4 * scale; r < Math.max(w, h); r += 8 * scale) {
            canvas.drawCircle(w / 2f, h / 2f, r, paint);
        }
        // Restores FILL so the paint does not stay in stroke style.
        paint.setStyle(Paint.Style.FILL);
    }
}
