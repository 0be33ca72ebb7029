/*
 * Draws 36 white lines scale pixels wide, one every 10 degrees, from the canvas centre.
 */
package j2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** White rays from the centre. */
public final class ScreenSaverEffectSeven extends ScreenSaverEffect {
    @Override
    public void draw(Canvas canvas, Paint paint, float scale) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(scale);
        // max(w, h) exceeds half the diagonal, so every ray runs past the canvas edge whatever its
        // angle.
        float length = Math.max(w, h);
        for (int angle = 0; angle < 360; angle += 10) {
            double radians = Math.toRadians(angle);
            canvas.drawLine(w / 2f, h / 2f, w / 2f + (float) Math.cos(radians) * length, h / 2f + (float) Math.sin(radians) * length, paint);
        }
    }
}
