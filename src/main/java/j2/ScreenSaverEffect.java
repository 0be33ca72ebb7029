package j2;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A pattern that the screen saver draws over the board, sized from the canvas and the scale.
 */
public abstract class ScreenSaverEffect {
    /** The size given by the last resize; 0 until then and after release. */
    protected int width;
    protected int height;

    public abstract void draw(Canvas canvas, Paint paint, float scale);

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void release() {
        width = 0;
        height = 0;
    }
}
