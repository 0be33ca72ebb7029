/*
 * Outlines cyan squares centred on the canvas with half-sides of 4 * scale, 12 * scale and so on.
 * It stops once the half-side reaches the canvas's larger side.
 */
package j2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** Cyan squares nested around the centre. */
public final class ScreenSaverEffectSix2 extends ScreenSaverEffect {
    @Override
    public void draw(Canvas canvas, Paint paint, float scale) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(scale);
        paint.setColor(Color.rgb(20, 190, 200));
        for (float d = 4 * scale; d < Math.max(w, h); d += 8 * scale) {
            canvas.drawRect(w / 2f - d, h / 2f - d, w / 2f + d, h / 2f + d, paint);
        }
        // Sets the paint back to FILL, so later drawing with it is not left stroking.
        paint.setStyle(Paint.Style.FILL);
    }
}
