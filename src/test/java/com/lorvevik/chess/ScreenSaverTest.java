/*
 * Checks the saver's timing, effect choice and failure handling through a real MainActivity under
 * Robolectric, advancing the main looper instead of waiting. start builds the activity first and
 * only then writes the setting file and fakes the device's total memory. The tests therefore rely
 * on both being read when the saver starts, not when it is created.
 */
package com.lorvevik.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import j2.ScreenSaverEffect;
import j2.ScreenSaverEffectFour;
import j2.ScreenSaverEffectNine;
import j2.ScreenSaverEffectZero;

/** The screen saver over MainActivity's board; the test JVM reports 4 cores. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSaverTest {
    private MainActivity activity;
    private ScreenSaverView saver;

    private void start(long megabytes, String setting) throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        saver = activity.screenSaver;
        setting(setting);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // totalMem is in bytes, so 1700 MB becomes 1 782 579 200.
        memory.totalMem = megabytes * 1048576;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
    }

    private void setting(String setting) throws Exception {
        if (setting != null) {
            // Writes the file where ThemeStorage looks, since MainActivity points it at
            // getFilesDir().
            Files.write(new File(activity.getFilesDir(), "ScreenSaver.xml").toPath(), setting.getBytes());
        }
    }

    private static void idle(int seconds) {
        // Runs every main-looper task that falls due within the given time, postDelayed ones
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void idleBoardShowsStoredEffectThenHides() throws Exception {
        start(1700, "3");
        // At 59 s the 60-second delay has not yet passed; one more second starts the saver.
        idle(59);
        assertEquals(View.GONE, saver.getVisibility());
        idle(1);
        assertEquals(View.VISIBLE, saver.getVisibility());
        assertTrue(saver.effect instanceof ScreenSaverEffectFour);
        Bitmap frame = Bitmap.createBitmap(saver.getWidth(), saver.getHeight(), Bitmap.Config.ARGB_8888);
        saver.draw(new Canvas(frame));
        // Pixel (1, 1) lies in the first filled cell of ScreenSaverEffectFour's checker, row 0
        // column 0.
        assertEquals(Color.rgb(120, 40, 160), frame.getPixel(1, 1));
        // The test expects the saver to hide by itself within five seconds of showing.
        idle(5);
        assertEquals(View.GONE, saver.getVisibility());
        assertFalse(saver.active);
    }

    @Test
    public void settingChoosesZeroWhenNoneAndNineOutsideRange() throws Exception {
        start(2048, null);
        idle(60);
        assertTrue(saver.effect instanceof ScreenSaverEffectZero);
        saver.stop();
        setting("12");
        // stop then start makes the saver read the new setting "12".
        saver.start();
        assertTrue(saver.effect instanceof ScreenSaverEffectNine);
    }

    @Test
    public void weakDeviceOrNonNumericSettingStaysHidden() throws Exception {
        // 1699 MB is just below the 1700 MB that shows the saver in the first test.
        start(1699, "3");
        idle(60);
        assertEquals(View.GONE, saver.getVisibility());
        // start builds a fresh activity, so this second run does not inherit the first run's
        // saver.
        start(2048, "three");
        idle(60);
        assertEquals(View.GONE, saver.getVisibility());
        assertFalse(saver.active);
    }

    @Test
    public void effectThatThrowsStopsSaver() throws Exception {
        start(2048, null);
        idle(60);
        saver.effect = new ScreenSaverEffect() {
            @Override
            public void draw(Canvas canvas, Paint paint, float scale) {
                throw new IllegalStateException();
            }
        };
        // The test expects the thrown exception to stay inside draw and to leave the saver
        // inactive and hidden.
        saver.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertFalse(saver.active);
        assertEquals(View.GONE, saver.getVisibility());
    }

    @Test
    public void touchStopsSaverAndWaitsAgain() throws Exception {
        start(2048, null);
        idle(60);
        int[] board = new int[2];
        activity.board.getLocationInWindow(board);
        // Five pixels inside the board's top-left corner, in window coordinates, so the touch
        // lands on the board.
        activity.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, board[0] + 5, board[1] + 5, 0));
        assertEquals(View.GONE, saver.getVisibility());
        // The countdown restarts at the touch, so 59 more seconds still leave the saver hidden.
        idle(59);
        assertEquals(View.GONE, saver.getVisibility());
        idle(1);
        assertEquals(View.VISIBLE, saver.getVisibility());
    }
}
