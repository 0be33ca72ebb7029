/*
 * Fills every other cell of a grid of 12 * scale squares in purple.
 */
package j2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** Purple squares in a checker pattern. */
public final class ScreenSaverEffectFour extends ScreenSaverEffect {
    @Override
    public void draw(Canvas canvas, Paint paint, float scale) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        paint.setColor(Color.rgb(120, 40, 160));
        float size = 12 * scale;
        for (int row = 0; row * size < h; row++) {
            // Starting at row % 2 shifts odd rows by one cell. At scale 1, row 0 fills x 0–12 and
            // row 1 starts at x 12.
            for (int column = row % 2; column * size < w; column += 2) {
                canvas.drawRect(column * size, row * size, (column + 1) * size, (row + 1) * size, paint);
            }
        }
    }
}
