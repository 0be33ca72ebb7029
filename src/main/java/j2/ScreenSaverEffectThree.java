/*
 * Draws orange vertical bands 8 * scale wide every 16 * scale, covering half the width. At scale 1
 * they span x 0–8, 16–24 and so on.
 */
package j2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** Orange stripes down. */
public final class ScreenSaverEffectThree extends ScreenSaverEffect {
    @Override
    public void draw(Canvas canvas, Paint paint, float scale) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        paint.setColor(Color.rgb(230, 120, 20));
        for (float x = 0; x < w; x += 16 * scale) {
            canvas.drawRect(x, 0, x + 8 * scale, h, paint);
        }
    }
}
