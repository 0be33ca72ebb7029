package j2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** Red diagonal lines. */
public final class ScreenSaverEffectFive extends ScreenSaverEffect {
    @Override
    public void draw(Canvas canvas, Paint paint, float scale) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        paint.setColor(Color.rgb(200, 30, 40));
        paint.setStrokeWidth(2 * scale);
        // Starting at -h lets lines that begin left of the canvas still cross its lower-left part.
        for (float x = -h; x < w; x += 12 * scale) {
            canvas.drawLine(x, 0, x + h, h, paint);
        }
    }
}
