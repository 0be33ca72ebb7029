/*
 * Draws green horizontal bands 8 * scale tall every 16 * scale, so half the height is covered. At
 * scale 1 the bands span y 0–8, 16–24 and so on.
 */
package j2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** Green stripes across. */
public final class ScreenSaverEffectOne extends ScreenSaverEffect {
    @Override
    public void draw(Canvas canvas, Paint paint, float scale) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        paint.setColor(Color.rgb(30, 150, 60));
        for (float y = 0; y < h; y += 16 * scale) {
            canvas.drawRect(0, y, w, y + 8 * scale, paint);
        }
    }
}
