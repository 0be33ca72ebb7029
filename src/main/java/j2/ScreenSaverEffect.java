/*
 * Base for the saver's patterns. Subclasses draw with the given paint and scale their sizes by
 * scale; resize and release do nothing unless overridden.
 */
package j2;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A pattern that the screen saver draws over the board, sized from the canvas and the scale.
 */
public abstract class ScreenSaverEffect {
    public abstract void draw(Canvas canvas, Paint paint, float scale);

    /** Each draw reads the canvas's size, so a new size needs nothing kept. */
    public void resize(int width, int height) {
    }

    /** The effects hold nothing to free. */
    public void release() {
    }
}
