/*
 * Helpers that turn a stored file or a drawable into a bitmap and derive colour-adjusted copies.
 * Each method works only on its arguments and keeps no state.
 */
package com.lorvevik.chess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * Loads and adjusts the board and piece bitmaps.
 */
public final class BitmapUtils {
    /** Decodes the named file in the given folder under the app's files directory. */
    public static Bitmap loadBitmap(Context context, String directory, String name) {
        // The path is filesDir/directory/name; BitmapFactory.decodeFile gives null when the file
        // is missing or cannot be decoded.
        return BitmapFactory.decodeFile(new File(new File(context.getFilesDir(), directory), name).getPath());
    }

    /** Builds the board bitmap's drawing caches now, before the first frame needs them. */
    public static Bitmap prepareBoard(Bitmap bitmap) {
        // Returns the same bitmap object, not a copy, so the call can wrap a load directly.
        bitmap.prepareToDraw();
        return bitmap;
    }

    /** Draws the drawable into a bitmap of its own size. */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Needs a drawable with an intrinsic size: getIntrinsicWidth and getIntrinsicHeight give
        // -1 for drawables without one, and createBitmap rejects sizes below 1.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns a copy with the saturation set, then each colour channel multiplied by contrast and
     * brightness added. Contrast 1, brightness 0 and saturation 1 leave the colours unchanged.
     */
    public static Bitmap adjustColors(Bitmap bitmap, float contrast, float brightness, float saturation) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation);
        // postConcat applies this matrix after the saturation one, so saturation changes first.
        // The brightness term is in channel units of 0–255: with saturation 1, contrast 1.2 and
        // brightness 10 turn a channel of 100 into 130, and alpha passes through unchanged.
        matrix.postConcat(new ColorMatrix(new float[]{
                contrast, 0, 0, 0, brightness,
                0, contrast, 0, 0, brightness,
                0, 0, contrast, 0, brightness,
                0, 0, 0, 1, 0}));
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }
}
