/*
 * Builds the screen at start: it measures the display, points ThemeStorage at the files directory,
 * stacks the screen saver over a centred ChessBoardView and starts the idle countdown. Touch-downs
 * and trackball events become moves through the board. play applies each move to a copy of the
 * board's position and animates from the old one. Every touch-down also restarts the countdown.
 */
package com.lorvevik.chess;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorvevik.logic.ChessBoard;
import com.lorvevik.logic.model.Move;
import com.lorvevik.logic.model.MoveCollector;
import com.lorvevik.logic.model.Position;

/**
 * The start: shows the board with the screen saver over it, and plays the moves that touches and
 * the trackball give.
 */
public class MainActivity extends Activity {
    public static boolean perspectiveMode = false;
    public static boolean showHints = true;
    /** The display's shorter side, in pixels. */
    public static int boardSize;
    /** The display's longer side, in pixels. */
    public static int screenSize;
    /** The colour of the square labels. */
    public static int labelColor = Color.WHITE;
    /** How long the board stays untouched before the screen saver starts. */
    public static final int SCREEN_SAVER_DELAY = 60 * 1000;

    public ChessBoardView board;
    public ScreenSaverView screenSaver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        boardSize = Math.min(metrics.widthPixels, metrics.heightPixels);
        screenSize = Math.max(metrics.widthPixels, metrics.heightPixels);
        // Set before the views exist, so ThemeStorage reads such as the screen saver setting
        // resolve under the files directory.
        ThemeStorage.directory = getFilesDir();

        board = new ChessBoardView(this, null);
        board.setFlipped(!MenuActivity.playWhite);
        screenSaver = new ScreenSaverView(this, null);
        // Starts hidden until startTask runs.
        screenSaver.stop();

        FrameLayout frame = new FrameLayout(this);
        frame.addView(board, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Added after the board, so the FrameLayout draws the saver on top of it.
        frame.addView(screenSaver);
        setContentView(frame);

        board.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                screenSaver.stop();
                // Queues startTask again after SCREEN_SAVER_DELAY, 60 000 ms, so the minute counts
                // from this touch.
                screenSaver.postDelayed(screenSaver.startTask, SCREEN_SAVER_DELAY);
                play(board.moveForSquare(board.squareAt(event)));
            }
            // Returning true consumes every event, not only ACTION_DOWN.
            return true;
        });
        board.setOnTrackballListener(new ChessBoard.TrackballListener() {
            @Override
            public void handleEvent(MotionEvent e) {
                play(board.handleTouch(e));
            }
        });
        screenSaver.postDelayed(screenSaver.startTask, SCREEN_SAVER_DELAY);
    }

    /** Plays the move on the board, animated; null plays nothing. */
    private void play(Move move) {
        if (move != null) {
            Position next = new Position(board.position);
            next.makeMove(move, new MoveCollector());
            // The animation starts from the old position before setPosition swaps in the new one,
            // so the piece is first drawn where it stood.
            board.animateMove(board.position, move, true);
            board.setPosition(next);
        }
    }
}
