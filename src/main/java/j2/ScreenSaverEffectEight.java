/*
 * Draws a grey grid of lines scale pixels wide and 10 * scale apart, starting at the top-left
 * corner. At scale 2 the lines fall every 20 pixels.
 */
package j2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** A grey grid of lines. */
public final class ScreenSaverEffectEight extends ScreenSaverEffect {
    @Override
    public void draw(Canvas canvas, Paint paint, float scale) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(scale);
        for (float x = 0; x < w; x += 10 * scale) {
            canvas.drawLine(x, 0, x, h, paint);
        }
        for (float y = 0; y < h; y += 10 * scale) {
            canvas.drawLine(0, y, w, y, paint);
        }
    }
}
