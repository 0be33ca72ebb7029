/*
 * Paints the whole canvas black, which hides whatever is beneath it, then draws a pink disc of
 * radius 30 * scale at the centre.
 */
package j2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** A black screen with one pink disc in the centre. */
public final class ScreenSaverEffectNine extends ScreenSaverEffect {
    @Override
    public void draw(Canvas canvas, Paint paint, float scale) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        canvas.drawColor(Color.BLACK);
        paint.setColor(Color.rgb(230, 80, 160));
        canvas.drawCircle(w / 2f, h / 2f, 30 * scale, paint);
    }
}
