/*
 * Checks, under Robolectric with native graphics, how the board that a started MainActivity builds
 * picks its theme from a stored Themes.xml in the app's files directory: no file, theme two, or an
 * unknown theme. Each case writes its files first and only then starts the activity. It then
 * inspects the board's loaded bitmap and draws the whole board to look for pure black on e1. A
 * last test calls BitmapUtils.adjustColors directly.
 */
package com.lorvevik.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.lorvevik.chess.BitmapUtils;
import com.lorvevik.chess.Constants;
import com.lorvevik.chess.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Themes as the board that MainActivity creates loads them, drawn for real. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeTest {
    /**
     * Files must exist before setupActivity, because the activity reads them while it is being
     * created; a null theme writes nothing.
     */
    private static ChessBoard start(String storedTheme) throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        if (storedTheme != null) {
            Files.write(new File(files, "Themes.xml").toPath(), storedTheme.getBytes());
        }
        return Robolectric.setupActivity(MainActivity.class).board;
    }

    /** Whether the e1 cell, drawn, holds a pure black pixel (theme two's piece glyph colour). */
    private static boolean blackGlyphOnE1(ChessBoard board) {
        // ARGB_8888 keeps exact colour values, so getPixel can be compared with Color.BLACK.
        Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(bitmap));
        // The float cell origin is truncated, so the scan may start up to one pixel left of or
        // above the cell edge.
        for (int x = (int) board.xOfColumn(4); x < board.xOfColumn(4) + board.cellSize; x++) {
            for (int y = (int) board.yOfRow(0); y < board.yOfRow(0) + board.cellSize; y++) {
                if (bitmap.getPixel(x, y) == Color.BLACK) {
                    return true;
                }
            }
        }
        // Only an exactly opaque black pixel counts; near-black edge pixels from antialiasing do
        // not.
        return false;
    }

    @Test
    public void noStoredThemeLoadsDefault() throws Exception {
        ChessBoard board = start(null);
        // With no stored theme, pixel (5, 5) must equal the default board colour exactly.
        assertEquals(Color.rgb(0xA1, 0x88, 0x7F), board.boardBitmap.getPixel(5, 5));
        assertFalse(blackGlyphOnE1(board));
    }

    @Test
    public void themeTwoTakesBoardFromThemeDirectory() throws Exception {
        File directory = new File(RuntimeEnvironment.getApplication().getFilesDir(), Constants.themeDirectory);
        directory.mkdirs();
        Bitmap image = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(30, 60, 200));
        // The solid 80x80 image is saved under the name the theme loader is expected to read.
        try (FileOutputStream out = new FileOutputStream(new File(directory, "board800x800.jpg"))) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ChessBoard board = start("2");
        int pixel = board.boardBitmap.getPixel(5, 5);
        assertTrue(Color.blue(pixel) > 180 && Color.red(pixel) < 60);
        assertTrue(blackGlyphOnE1(board));
    }

    @Test
    public void unknownThemeLoadsNothing() throws Exception {
        ChessBoard board = start("7");
        // An unknown theme number leaves boardBitmap null.
        assertNull(board.boardBitmap);
        // The result is ignored; drawing with no board bitmap must still finish without throwing.
        blackGlyphOnE1(board);
    }

    @Test
    public void adjustColorsAppliesSaturationContrastAndBrightness() {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(100, 150, 200));
        // Factors 1, 0 and 1 must return the colour unchanged.
        assertEquals(Color.rgb(100, 150, 200), BitmapUtils.adjustColors(bitmap, 1, 0, 1).getPixel(0, 0));
        // Grey 0.213 * 100 + 0.715 * 150 + 0.072 * 200 = 143, then 143 * 1.2 - 90 = 81.5.
        int grey = BitmapUtils.adjustColors(bitmap, 1.2f, -90, 0).getPixel(0, 0);
        // The tolerance of 1 allows 81.5 to round to 81 or 82.
        assertEquals(81.5, Color.red(grey), 1);
        // The zero last argument removes all colour, so the three channels must match.
        assertEquals(Color.red(grey), Color.green(grey));
        assertEquals(Color.red(grey), Color.blue(grey));
    }
}
