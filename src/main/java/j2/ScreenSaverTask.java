/*
 * A Runnable that can be posted to stop or start the given ScreenSaverView. Any kind other than 0
 * starts it.
 */
package j2;

import com.lorvevik.chess.ScreenSaverView;

/**
 * Kind 0 stops the screen saver, kind 1 starts it.
 */
public final class ScreenSaverTask implements Runnable {
    private final ScreenSaverView view;
    private final int kind;

    public ScreenSaverTask(ScreenSaverView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            view.stop();
        } else {
            view.start();
        }
    }
}
