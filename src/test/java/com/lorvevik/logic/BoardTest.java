/*
 * Exercises the board inside a real MainActivity under Robolectric. Tests without a graphics
 * annotation run in LEGACY mode, where the canvas records drawText calls, so pieces() reads glyphs
 * and their cells from the text history. NATIVE tests render real pixels and read colours through
 * pixel(). Touches are dispatched at cell centres taken from xOfColumn and yOfRow, and the main
 * looper is idled so that animations finish.
 */
package com.lorvevik.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.lorvevik.chess.MainActivity;
import com.lorvevik.chess.MenuActivity;
import com.lorvevik.logic.model.Move;
import com.lorvevik.logic.model.MoveCollector;
import com.lorvevik.logic.model.Position;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The board as MainActivity creates it, read back from what it draws (LEGACY graphics). */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    /**
     * The tests expect SELECT_COLOR on a capture hint's outline. They expect TARGET_COLOR on the
     * selected square's outline and on a quiet-move hint's centre dot.
     */
    private static final int SELECT_COLOR = Color.argb(0xFF, 249, 238, 77);
    private static final int TARGET_COLOR = Color.argb(0xFF, 52, 122, 27);

    private ChessBoard board;

    @Before
    public void resetSettings() {
        // These statics outlive a test in the same JVM, so one test's change would otherwise leak
        // into the next.
        MainActivity.perspectiveMode = false;
        MainActivity.showHints = true;
        MainActivity.labelColor = Color.WHITE;
        MenuActivity.playWhite = true;
    }

    private void start() {
        board = Robolectric.setupActivity(MainActivity.class).board;
        render();
    }

    private ShadowLegacyCanvas draw() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888));
        board.draw(canvas);
        // Under LEGACY graphics the canvas's shadow is a ShadowLegacyCanvas, which keeps the drawn
        // text.
        return Shadow.extract(canvas);
    }

    /** The piece glyph drawn in each cell, keyed by the square that cell shows with white at the bottom. */
    private Map<Integer, String> pieces() {
        ShadowLegacyCanvas canvas = draw();
        Map<Integer, String> pieces = new HashMap<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent text = canvas.getDrawnTextEvent(i);
            // Upper-case text is a piece glyph; the square labels are lower-case, as the
            // blind-mode test shows.
            if (Character.isUpperCase(text.text.charAt(0))) {
                // Uses the view's size rather than cellSize, and always assumes white at the
                // bottom. Text at (250, 700) in an 800-pixel view gives column 2 and row 0, which
                // is square 2.
                pieces.put(Position.getSquare((int) (text.x * 8 / board.getWidth()), 7 - (int) (text.y * 8 / board.getHeight())), text.text);
            }
        }
        return pieces;
    }

    private void touch(float x, float y) {
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    private void touchSquare(int square) {
        // xOfColumn and yOfRow already apply the flip, so a square is touched where it is drawn.
        touch(board.xOfColumn(Position.getX(square)) + board.cellSize / 2, board.yOfRow(Position.getY(square)) + board.cellSize / 2);
    }

    private void touchMoves(int... squares) {
        for (int square : squares) {
            touchSquare(square);
        }
        // One second of looper time lets any move animation finish before the test reads the
        // board.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A frame drawn for real (NATIVE graphics), to read its pixels. */
    private Bitmap render() {
        Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The pixel in the square at the given fractions of the cell from its left and top. */
    private int pixel(Bitmap bitmap, int square, float fx, float fy) {
        // fx and fy are fractions of the cell, with 0 at its left and top edges.
        return bitmap.getPixel((int) (board.xOfColumn(Position.getX(square)) + board.cellSize * fx),
                (int) (board.yOfRow(Position.getY(square)) + board.cellSize * fy));
    }

    /** The pixel in the middle of the outline's left side. */
    private int outline(Bitmap bitmap, int square) {
        // With cellSize 60 this reads 2 pixels in from the left edge.
        return pixel(bitmap, square, 1 / 30f, 0.5f);
    }

    /** Whether the cell holds a pixel of the default theme's piece glyph colour. */
    private boolean hasPiece(Bitmap bitmap, int square) {
        // Samples about 50 by 50 points, every 2% of the cell, so a glyph is found without reading
        // every pixel.
        for (float fx = 0; fx < 1; fx += 0.02f) {
            for (float fy = 0; fy < 1; fy += 0.02f) {
                if (pixel(bitmap, square, fx, fy) == Color.argb(0xFF, 0x4F, 0x2A, 0x14)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void startShowsStartingPositionWithSaverHidden() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        board = activity.board;
        Map<Integer, String> expected = new HashMap<>();
        for (int x = 0; x < 8; x++) {
            expected.put(x, "JLKIHKLJ".substring(x, x + 1));
            expected.put(8 + x, "M");
            expected.put(48 + x, "S");
            expected.put(56 + x, "PRQONQRP".substring(x, x + 1));
        }
        assertEquals(expected, pieces());
        assertEquals(View.GONE, activity.screenSaver.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void touchesSelectThenPlayAnimatedMove() {
        start();
        // 28 is empty and 52 holds a black pawn while white moves, so neither touch selects
        // anything. The off-board touch gives square -1.
        touchSquare(28);
        touchSquare(52);
        touch(-10, -10);
        assertEquals(-1, board.selection);
        assertNotEquals(TARGET_COLOR, outline(render(), 12));

        // Touching another own piece, 11 and then 12, moves the selection to 12.
        touchSquare(11);
        touchSquare(12);
        assertEquals(TARGET_COLOR, outline(render(), 12));
        touchSquare(12);
        assertEquals(-1, board.selection);
        touchSquare(12);
        // 12 then 28 plays e2-e4 and hands the move to black.
        touchSquare(28);
        assertFalse(board.position.whiteMove);
        // Just after the move the pawn is still drawn where it started.
        Bitmap frame = render();
        assertNotEquals(TARGET_COLOR, outline(frame, 12));
        assertTrue(hasPiece(frame, 12));
        assertFalse(hasPiece(frame, 28));
        // After one second of animation the pawn is drawn on 28.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        frame = render();
        assertFalse(hasPiece(frame, 12));
        assertTrue(hasPiece(frame, 28));
    }

    @Test
    public void captureRemovesTakenPiece() {
        start();
        // e2-e4, d7-d5, then the pawn on 28 takes on 35. That leaves 31 glyphs, with a white pawn,
        // code 6, on 35.
        touchMoves(12, 28, 51, 35, 28, 35);
        Map<Integer, String> pieces = pieces();
        assertEquals(31, pieces.size());
        assertEquals("M", pieces.get(35));
        assertEquals(6, board.position.getPiece(35));
    }

    @Test
    public void pawnTouchedOntoLastRankBecomesQueen() {
        start();
        Position position = new Position();
        // makeMove checks nothing, so the white pawn jumps from 9 straight to 49. The black move
        // from 48 to 40 then hands the turn back to white.
        position.makeMove(new Move(9, 49, 0), new MoveCollector());
        position.makeMove(new Move(48, 40, 0), new MoveCollector());
        board.setPosition(position);
        touchMoves(49, 56);
        // 49 to 56 reaches rank 8, so moveForSquare adds promoteTo 2, the white queen. Its glyph
        // "I" also stands on d1 at the start.
        assertEquals(2, board.position.getPiece(56));
        assertEquals("I", pieces().get(56));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void checkOutlinesCheckedKingWhenHintsShow() {
        start();
        // e4, f7-f5 and the queen from 3 to 39 attack the king on 60 along the diagonal emptied
        // through 53 and 46.
        touchMoves(12, 28, 53, 37, 3, 39);
        int marker = outline(render(), 60);
        // Only strong red with little green counts as the check marker.
        assertTrue(Color.red(marker) > 150 && Color.green(marker) < 80);
        MainActivity.showHints = false;
        marker = outline(render(), 60);
        assertFalse(Color.red(marker) > 150 && Color.green(marker) < 80);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void moveHintsShowDotsAndCaptureOutlinesOnce() {
        start();
        board.setMoveHints(new ArrayList<>(Arrays.asList(new Move(12, 28, 0), new Move(12, 52, 0))));
        Bitmap frame = render();
        assertEquals(SELECT_COLOR, outline(frame, 52));
        assertEquals(TARGET_COLOR, pixel(frame, 28, 0.5f, 0.5f));
        assertNotEquals(TARGET_COLOR, pixel(frame, 20, 0.5f, 0.5f));

        shadowOf(board).clearWasInvalidated();
        // An equal list of equal moves, of another List class, must not redraw. Here List equality
        // rests on Move.equals.
        board.setMoveHints(Arrays.asList(new Move(12, 28, 0), new Move(12, 52, 0)));
        assertFalse(shadowOf(board).wasInvalidated());
    }

    @Test
    public void takeBackRunsKingAndRookBack() {
        start();
        Position before = new Position();
        // e4, e5, Nf3, Nc6, Bc4, Bc5 empty squares 5 and 6 between the king and the h-rook.
        for (int[] move : new int[][]{{12, 28}, {52, 36}, {6, 21}, {57, 42}, {5, 26}, {61, 34}}) {
            before.makeMove(new Move(move[0], move[1], 0), new MoveCollector());
        }
        Position castled = new Position(before);
        Move castling = new Move(4, 6, 0);
        castled.makeMove(castling, new MoveCollector());
        board.setPosition(castled);

        // false runs the animation backwards. Right after the call, the king and rook are still
        // drawn on their castled squares, 6 and 5.
        board.animateMove(before, castling, false);
        board.setPosition(before);
        Map<Integer, String> pieces = pieces();
        assertEquals("H", pieces.get(6));
        assertEquals("J", pieces.get(5));
        assertEquals(null, pieces.get(4));
        // One second later they are back on 4 and 7.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pieces = pieces();
        assertEquals("H", pieces.get(4));
        assertEquals("J", pieces.get(7));
        assertEquals(null, pieces.get(6));
    }

    private void trackball(int action, float x, float y) {
        board.dispatchTrackballEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void trackballMovesCursorAndPlaysPressedMove() {
        start();
        // A move of (4, -1) puts the cursor on square 12, where the press selects. A move of (0,
        // -2) then brings it to 28.
        trackball(MotionEvent.ACTION_MOVE, 4, -1);
        trackball(MotionEvent.ACTION_DOWN, 0, 0);
        assertEquals(12, board.selection);
        trackball(MotionEvent.ACTION_MOVE, 0, -2);
        trackball(MotionEvent.ACTION_DOWN, 0, 0);
        assertEquals(6, board.position.getPiece(28));
        assertFalse(board.position.whiteMove);

        // A large move stops at the limits ChessBoardView gives, column 7 and row 0.
        trackball(MotionEvent.ACTION_MOVE, 20, 20);
        assertEquals(7, board.dragX, 0);
        assertEquals(0, board.dragY, 0);
        board.setOnTrackballListener(null);
        // With no listener the event is left unhandled.
        assertFalse(board.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0)));
    }

    @Test
    public void playingBlackTurnsBoard() {
        MenuActivity.playWhite = false;
        start();
        assertTrue(board.flipped);
        // pieces() still keys squares as if white were at the bottom, so the drawn kings land on
        // mirrored squares.
        Map<Integer, String> pieces = pieces();
        // The white king stands on the top row, the black king on the bottom row.
        assertEquals("H", pieces.get(59));
        assertEquals("N", pieces.get(3));
        // touchSquare follows the flip, so square 12 is still found and selected.
        touchSquare(12);
        assertEquals(12, board.selection);
    }

    @Test
    public void blindModeHidesPiecesAndLabelsNameSquares() {
        start();
        board.setBlindMode(true);
        board.setDrawSquareLabels(true);
        // Set after the switches, so the label colour must be read at draw time.
        MainActivity.labelColor = Color.BLACK;
        ShadowLegacyCanvas canvas = draw();
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            labels.append(canvas.getDrawnTextEvent(i).text);
            assertEquals(Color.BLACK, canvas.getDrawnTextEvent(i).paint.getColor());
        }
        // The test expects exactly the labels a1, b2 and so on to h8, in this order and each in
        // the chosen colour.
        assertEquals("a1b2c3d4e5f6g7h8", labels.toString());
    }

    @Test
    public void perspectiveProjectsBoardAndMapsTouchesBack() {
        MainActivity.perspectiveMode = true;
        start();
        // In perspective the view is not sized to the display's shorter side.
        assertNotEquals(MainActivity.boardSize, board.getWidth());
        // Pieces are bitmaps here, not glyphs.
        assertEquals(0, draw().getTextHistoryCount());

        float[] e2 = {board.xOfColumn(4) + board.cellSize / 2, board.yOfRow(1) + board.cellSize / 2};
        // The e2 centre in flat board coordinates is projected to where it appears on screen.
        // Touching there must map back to square 12.
        ChessBoard.perspectiveMatrix.mapPoints(e2);
        touch(e2[0], e2[1]);
        assertEquals(12, board.selection);
    }
}
