/*
 * Draws yellow dots of radius 3 * scale on a 12 * scale grid. Starting at 6 * scale centres each
 * dot in its cell; at scale 1 the centres fall at 6, 18, 30 and so on.
 */
package j2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** Yellow dots in a grid. */
public final class ScreenSaverEffectSix extends ScreenSaverEffect {
    @Override
    public void draw(Canvas canvas, Paint paint, float scale) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        paint.setColor(Color.rgb(240, 200, 30));
        for (float y = 6 * scale; y < h; y += 12 * scale) {
            for (float x = 6 * scale; x < w; x += 12 * scale) {
                canvas.drawCircle(x, y, 3 * scale, paint);
            }
        }
    }
}
