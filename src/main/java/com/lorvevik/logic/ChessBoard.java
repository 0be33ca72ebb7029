/*
 * Renders a chess board view, either flat or through a static perspective matrix, with the pieces,
 * selection and hint outlines, square labels and a sliding move animation. Subclasses supply the
 * geometry through the abstract row, column and cell-size methods. This class holds the Position
 * being shown, the theme bitmaps and the paints. Callers push state in through setPosition,
 * setSelection, setMoveHints and animateMove. onDraw then refreshes the animator clock, sizes the
 * text paints from cellSize, draws the board bitmap and hands the rest to MoveAnimator.drawFrame.
 * A move queued by animateMove only plays after setPosition clears its suspended flag and only
 * while the shown position's hash equals the key animateMove stored.
 */
package com.lorvevik.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorvevik.chess.BitmapUtils;
import com.lorvevik.chess.Constants;
import com.lorvevik.chess.MainActivity;
import com.lorvevik.chess.MenuActivity;
import com.lorvevik.chess.R;
import com.lorvevik.chess.ThemeStorage;
import com.lorvevik.logic.model.CheckRules;
import com.lorvevik.logic.model.Move;
import com.lorvevik.logic.model.MoveCollector;
import com.lorvevik.logic.model.PieceColor;
import com.lorvevik.logic.model.Position;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a chess board with its pieces, move hints and move animation.
 */
public abstract class ChessBoard extends View {
    // -----------------------------------------------------------------------------
    public static class TrackballListener {
        /**
         * Does nothing by default; onTrackballEvent calls it only after a listener has been set
         * with setOnTrackballListener.
         */
        public void handleEvent(MotionEvent e) {
        }
    }

    // -----------------------------------------------------------------------------
    private final class MoveAnimator {
        /**
         * A value of -1 means no animation is pending; animateMove resets it to -1 first and then
         * sets it, together with endTime, only when the move has a positive duration.
         */
        long startTime = -1;
        long currentTime;
        /**
         * Set to true by animateMove and cleared by setPosition, so a queued animation cannot play
         * before the board has received the position it belongs to.
         */
        boolean suspended;
        long endTime;
        /**
         * Hash of the position the animation belongs to; isAnimating compares it with the
         * displayed position on every frame, so replacing the position cancels the slide.
         */
        long positionKey;
        /**
         * Piece code in the numbering drawPieceAt uses; 0 draws nothing.
         */
        int movingPiece;
        int fromSquare;
        int toSquare;
        /**
         * Square whose piece stays hidden while the slide runs; animateMove sets it to toSquare in
         * both directions.
         */
        int landingSquare;
        /**
         * Captured piece or castling rook drawn by drawMoveFrame; secondaryFrom and secondaryTo
         * are the same square for a capture, so the victim stays where it stood.
         */
        int secondaryPiece;
        int secondaryFrom;
        int secondaryTo;
        /**
         * Rook destination during castling, otherwise -1; isAnimatedSquare treats it like
         * landingSquare.
         */
        int capturedSquare;

        /**
         * Reports whether a square belongs to the running slide, either the mover's landing square
         * or the castling rook's destination; it is always false when no animation is running.
         */
        public final boolean isAnimatedSquare(int square) {
            if (!isAnimating()) {
                return false;
            }
            return ((square == this.landingSquare) || (square == this.capturedSquare));
        }

        /**
         * All four conditions must hold: not suspended, started, not yet expired, and still
         * showing the position the animation was set up for.
         */
        private final boolean isAnimating() {
            return (suspended == false) && (startTime >= 0) && (currentTime < endTime) && (positionKey == position.hashKey());
        }

        /**
         * onDraw calls this before anything else, so every isAnimating check in the frame uses one
         * time sample taken at the start of drawing.
         */
        public final boolean updateClock() {
            currentTime = System.currentTimeMillis();
            return isAnimating();
        }

        /**
         * While animating, draws one interpolated frame and schedules the next; otherwise draws
         * the static overlays (selection, check square, move hints) and then every piece in place.
         */
        public final void drawFrame(Canvas canvas) {
            if (isAnimating()) {
                // Elapsed share of the slide, from 0 up to just under 1; for example, 187 ms into
                // a 374 ms move gives 0.5.
                double frameFraction = ((double) (currentTime - startTime)) / (endTime - startTime);

                drawMoveFrame(canvas, movingPiece, fromSquare, toSquare, secondaryPiece, secondaryFrom, secondaryTo, frameFraction);

                // Aims for roughly one frame every 10 ms by subtracting the time this frame took
                // to draw, with at least 1 ms; a frame that took 4 ms waits 6 ms, and one that
                // took 15 ms waits 1 ms.
                long delay = 10 - (System.currentTimeMillis() - currentTime);
                if (delay < 1) {
                    delay = 1;
                }
                // The posted invalidate triggers onDraw again, which refreshes the clock; the loop
                // stops on its own once isAnimating turns false.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        invalidate();
                    }
                }, delay);
            } else {
                if (isAnimating() == false) {
                    // The selected square gets a stroked outline in targetPaint; selection is -1
                    // when nothing is selected.
                    if (selection != -1) {
                        int column = columnOfIndex(selection);
                        int row = rowOfIndex(selection);

                        float x = xOfColumn(column);
                        float y = yOfRow(row);
                        RectF r = new RectF(x, y, x + cellSize, y + cellSize);

                        // Stroke width is one fifteenth of the cell, and the rectangle is inset by
                        // half of it so that the whole stroke stays inside the cell; a 90 px cell
                        // gives a 6 px stroke inset by 3 px.
                        float border = (r.right - r.left) / 15.0f;
                        RectF rBorder = new RectF(r.left + border / 2, r.top + border / 2, r.right - border / 2, r.bottom - border / 2);

                        if (MainActivity.perspectiveMode) {

                            // In perspective mode the four corners of the flat rectangle go
                            // through perspectiveMatrix and are joined into a quadrilateral,
                            // because a transformed rectangle is no longer axis-aligned.
                            float[] coords = {rBorder.left, rBorder.top,
                                    rBorder.right, rBorder.top,
                                    rBorder.right, rBorder.bottom,
                                    rBorder.left, rBorder.bottom};

                            perspectiveMatrix.mapPoints(coords);

                            float X1 = coords[0];
                            float Y1 = coords[1];
                            float X2 = coords[2];
                            float Y2 = coords[3];
                            float X3 = coords[4];
                            float Y3 = coords[5];
                            float X4 = coords[6];
                            float Y4 = coords[7];

                            Path selectionPath = new Path();
                            selectionPath.moveTo(X1, Y1);
                            selectionPath.lineTo(X2, Y2);
                            selectionPath.lineTo(X3, Y3);
                            selectionPath.lineTo(X4, Y4);
                            selectionPath.lineTo(X1, Y1);
                            selectionPath.close();

                            targetPaint.setStyle(Paint.Style.STROKE);
                            // Stroke width follows the mapped top edge length, so outlines get
                            // thinner on rows that the perspective narrows.
                            targetPaint.setStrokeWidth((X2 - X1) / 15.0f);

                            canvas.drawPath(selectionPath, targetPaint);
                        } else {

                            targetPaint.setStyle(Paint.Style.STROKE);
                            targetPaint.setStrokeWidth(border);
                            canvas.drawRect(rBorder, targetPaint);
                        }
                    }
                }
                if (isAnimating() == false) {
                    // lastMoveSquare holds the checked king's square set by setPosition. It is
                    // outlined in threatPaint only when hints are on and the king is not also the
                    // selected square, so the selection outline is not covered.
                    if (lastMoveSquare != -1 && selection != lastMoveSquare) {
                        if (MainActivity.showHints) {
                            int column = columnOfIndex(lastMoveSquare);
                            int row = rowOfIndex(lastMoveSquare);

                            float x = xOfColumn(column);
                            float y = yOfRow(row);
                            RectF r = new RectF(x, y, x + cellSize, y + cellSize);

                            float border = (r.right - r.left) / 15.0f;
                            RectF rBorder = new RectF(r.left + border / 2, r.top + border / 2, r.right - border / 2, r.bottom - border / 2);

                            if (MainActivity.perspectiveMode) {

                                float[] coords = {rBorder.left, rBorder.top,
                                        rBorder.right, rBorder.top,
                                        rBorder.right, rBorder.bottom,
                                        rBorder.left, rBorder.bottom};

                                perspectiveMatrix.mapPoints(coords);

                                float X1 = coords[0];
                                float Y1 = coords[1];
                                float X2 = coords[2];
                                float Y2 = coords[3];
                                float X3 = coords[4];
                                float Y3 = coords[5];
                                float X4 = coords[6];
                                float Y4 = coords[7];

                                Path selectionPath = new Path();
                                selectionPath.moveTo(X1, Y1);
                                selectionPath.lineTo(X2, Y2);
                                selectionPath.lineTo(X3, Y3);
                                selectionPath.lineTo(X4, Y4);
                                selectionPath.lineTo(X1, Y1);
                                selectionPath.close();

                                threatPaint.setStyle(Paint.Style.STROKE);
                                threatPaint.setStrokeWidth((X2 - X1) / 15.0f);

                                canvas.drawPath(selectionPath, threatPaint);
                            } else {

                                threatPaint.setStyle(Paint.Style.STROKE);
                                threatPaint.setStrokeWidth(border);
                                canvas.drawRect(rBorder, threatPaint);
                            }
                        }
                    }
                }
                // Each hinted move marks its destination, with a dot for an empty square and an
                // outline in selectPaint for an occupied one.
                if (moveHints != null) {
                    if (MainActivity.showHints) {
                        for (Move move : moveHints) {
                            int column = columnOfIndex(move.to);
                            int row = rowOfIndex(move.to);

                            float x = xOfColumn(column);
                            float y = yOfRow(row);
                            RectF r = new RectF(x, y, x + cellSize, y + cellSize);

                            if (position.getPiece(move.to) == 0) {
                                if (MainActivity.perspectiveMode) {

                                    // The dot is built as a small square around the cell centre
                                    // (half-width cellSize/11) and mapped through the perspective
                                    // matrix.
                                    float radius = cellSize / 11;
                                    float X1 = (cellSize + x + x) / 2;
                                    float Y1 = (cellSize + y + y) / 2;
                                    RectF rDot = new RectF(X1 - radius, Y1 - radius, X1 + radius, Y1 + radius);

                                    float[] coords = {rDot.left, rDot.top,
                                            rDot.right, rDot.top,
                                            rDot.right, rDot.bottom,
                                            rDot.left, rDot.bottom};

                                    perspectiveMatrix.mapPoints(coords);

                                    float X1b = coords[0];
                                    float Y1b = coords[1];
                                    float X2b = coords[2];
                                    float Y2b = coords[3];
                                    float X3b = coords[4];
                                    float Y3b = coords[5];
                                    float X4b = coords[6];
                                    float Y4b = coords[7];

                                    // The oval's bounds come from the midpoints of the mapped
                                    // quad's opposite edges, which gives a flattened dot matching
                                    // the board's tilt.
                                    RectF rDot2 = new RectF((X1b + X4b) / 2, (Y1b + Y2b) / 2, (X2b + X3b) / 2, (Y3b + Y4b) / 2);

                                    canvas.drawOval(rDot2, dotPaint);
                                } else {
                                    targetPaint.setStyle(Paint.Style.FILL);
                                    // Flat mode draws a filled circle of radius one tenth of the
                                    // cell width, for example 9 px in a 90 px cell.
                                    canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 10.0f, targetPaint);
                                }
                            } else {
                                // Occupied destinations are captures, outlined in selectPaint with
                                // the same inset rule as the selection outline.
                                float border = (r.right - r.left) / 15.0f;
                                RectF rBorder = new RectF(r.left + border / 2, r.top + border / 2, r.right - border / 2, r.bottom - border / 2);

                                if (MainActivity.perspectiveMode) {

                                    float[] coords = {rBorder.left, rBorder.top,
                                            rBorder.right, rBorder.top,
                                            rBorder.right, rBorder.bottom,
                                            rBorder.left, rBorder.bottom};

                                    perspectiveMatrix.mapPoints(coords);

                                    float X1 = coords[0];
                                    float Y1 = coords[1];
                                    float X2 = coords[2];
                                    float Y2 = coords[3];
                                    float X3 = coords[4];
                                    float Y3 = coords[5];
                                    float X4 = coords[6];
                                    float Y4 = coords[7];

                                    Path selectionPath = new Path();
                                    selectionPath.moveTo(X1, Y1);
                                    selectionPath.lineTo(X2, Y2);
                                    selectionPath.lineTo(X3, Y3);
                                    selectionPath.lineTo(X4, Y4);
                                    selectionPath.lineTo(X1, Y1);
                                    selectionPath.close();

                                    selectPaint.setStyle(Paint.Style.STROKE);
                                    selectPaint.setStrokeWidth((X2 - X1) / 15.0f);

                                    canvas.drawPath(selectionPath, selectPaint);
                                } else {

                                    selectPaint.setStyle(Paint.Style.STROKE);
                                    selectPaint.setStrokeWidth(border);
                                    canvas.drawRect(rBorder, selectPaint);
                                }
                            }
                        }
                    }
                }

                // Row order depends on the side played: playing white iterates rows 7 down to 0,
                // and otherwise rows 0 up to 7. Rows drawn later overlap earlier ones, which
                // matters in perspective mode because the piece bitmaps extend above their cells.
                if (MenuActivity.playWhite) {
                    for (int column = 0; column < 8; column++) {
                        for (int row = 7; row >= 0; row--) {
                            float x = xOfColumn(column);
                            float y = yOfRow(row);

                            int square = Position.getSquare(column, row);
                            // Squares taken over by the slide are left out here so that their
                            // pieces are not drawn twice.
                            if (isAnimating() && isAnimatedSquare(square)) {
                                continue;
                            }

                            int piece = position.getPiece(square);
                            drawPieceAt(canvas, x, y, piece);
                        }
                    }
                } else {
                    for (int column = 0; column < 8; column++) {
                        for (int row = 0; row < 8; row++) {
                            float x = xOfColumn(column);
                            float y = yOfRow(row);

                            int square = Position.getSquare(column, row);
                            if (isAnimating() && isAnimatedSquare(square)) {
                                continue;
                            }

                            int piece = position.getPiece(square);
                            drawPieceAt(canvas, x, y, piece);
                        }
                    }
                }
            }
        }

        /**
         * Redraws every static piece and slides the moving piece and the secondary piece (captured
         * piece or castling rook) by the fraction of the distance already covered. Pixel offsets
         * come from the flat cell origins of the from and to squares.
         */
        private void drawMoveFrame(Canvas canvas, int movingPiece, int fromSquare, int toSquare, int capturedPiece, int capturedFrom, int capturedTo, double frameFraction) {
            float movingX = xOfColumn(Position.getX(fromSquare));
            float movingY = yOfRow(Position.getY(fromSquare));
            float xTo = xOfColumn(Position.getX(toSquare));
            float yTo = yOfRow(Position.getY(toSquare));
            // Pixel displacement rounded to whole pixels; with cells 100 px apart horizontally and
            // a fraction of 0.37, the piece is 37 px along.
            int dxMove = (int) Math.round((xTo - movingX) * frameFraction);
            int dyMove = (int) Math.round((yTo - movingY) * frameFraction);

            float capturedX = xOfColumn(Position.getX(capturedFrom));
            float capturedY = yOfRow(Position.getY(capturedFrom));
            float capturedToX = xOfColumn(Position.getX(capturedTo));
            float capturedToY = yOfRow(Position.getY(capturedTo));
            int dxCapture = (int) Math.round((capturedToX - capturedX) * frameFraction);
            int dyCapture = (int) Math.round((capturedToY - capturedY) * frameFraction);

            if (MenuActivity.playWhite) {
                for (int column = 0; column < 8; column++) {
                    for (int row = 7; row >= 0; row--) {
                        float x = xOfColumn(column);
                        float y = yOfRow(row);

                        int square = Position.getSquare(column, row);

                        int piece = position.getPiece(square);
                        // Pieces already standing on toSquare or capturedTo in the shown position
                        // are skipped, because they are the ones being slid and are drawn at their
                        // intermediate spots instead.
                        if (piece == 0) {
                            // Nothing to draw.
                        } else if (square == toSquare) {
                            // Piece will be drawn at an intermediate position later.
                        } else if (square == capturedTo) {
                            // Piece will be drawn at an intermediate position later.
                        } else {
                            drawPieceAt(canvas, x, y, piece);
                        }

                        // Draw the captured piece or the castling rook.
                        int capturedSquare = Position.getSquare(
                                Position.getX(capturedFrom) + (int) Math.round((Position.getX(capturedTo) - Position.getX(capturedFrom)) * frameFraction),
                                Position.getY(capturedFrom) + (int) Math.round((Position.getY(capturedTo) - Position.getY(capturedFrom)) * frameFraction));
                        // The sliding piece is drawn during the loop pass for the square nearest
                        // its current spot, so pieces on squares drawn later overlap it just as
                        // they overlap a piece standing there.
                        if (square == capturedSquare && capturedPiece != 0) {
                            drawPieceAt(canvas, capturedX + dxCapture, capturedY + dyCapture,
                                    capturedPiece);
                        }

                        // Knights are drawn after the board so they pass over other pieces.
                        if (animator.movingPiece != 11
                                && animator.movingPiece != 5) {

                            // Draw a moving piece.
                            int movingSquare = Position.getSquare(
                                    Position.getX(fromSquare) + (int) Math.round((Position.getX(toSquare) - Position.getX(fromSquare)) * frameFraction),
                                    Position.getY(fromSquare) + (int) Math.round((Position.getY(toSquare) - Position.getY(fromSquare)) * frameFraction));
                            // Non-knight movers are drawn during the pass over the square nearest
                            // their current spot, the same rule as for the secondary piece.
                            if (square == movingSquare && movingPiece != 0) {
                                drawPieceAt(canvas, movingX + dxMove, movingY + dyMove, movingPiece);
                            }
                        }
                    }
                }

            } else {
                for (int column = 0; column < 8; column++) {
                    for (int row = 0; row < 8; row++) {
                        float x = xOfColumn(column);
                        float y = yOfRow(row);

                        int square = Position.getSquare(column, row);

                        int piece = position.getPiece(square);
                        if (piece == 0) {
                            // Nothing to draw.
                        } else if (square == toSquare) {
                            // Piece will be drawn at an intermediate position later.
                        } else if (square == capturedTo) {
                            // Piece will be drawn at an intermediate position later.
                        } else {
                            drawPieceAt(canvas, x, y, piece);
                        }

                        // Draw the captured piece or the castling rook.
                        int capturedSquare = Position.getSquare(
                                Position.getX(capturedFrom) + (int) Math.round((Position.getX(capturedTo) - Position.getX(capturedFrom)) * frameFraction),
                                Position.getY(capturedFrom) + (int) Math.round((Position.getY(capturedTo) - Position.getY(capturedFrom)) * frameFraction));
                        if (square == capturedSquare && capturedPiece != 0) {
                            drawPieceAt(canvas, capturedX + dxCapture, capturedY + dyCapture,
                                    capturedPiece);
                        }

                        // Knights are drawn after the board so they pass over other pieces.
                        if (animator.movingPiece != 11
                                && animator.movingPiece != 5) {

                            // Draw a moving piece.
                            int movingSquare = Position.getSquare(
                                    Position.getX(fromSquare) + (int) Math.round((Position.getX(toSquare) - Position.getX(fromSquare)) * frameFraction),
                                    Position.getY(fromSquare) + (int) Math.round((Position.getY(toSquare) - Position.getY(fromSquare)) * frameFraction));
                            if (square == movingSquare && movingPiece != 0) {
                                drawPieceAt(canvas, movingX + dxMove, movingY + dyMove, movingPiece);
                            }
                        }
                    }
                }
            }

            // Codes 5 and 11 map to the knight bitmaps in drawPieceAt; these movers are drawn once
            // after the whole board, on top of everything.
            if (animator.movingPiece == 11
                    || animator.movingPiece == 5) {
                if (movingPiece != 0) {
                    drawPieceAt(canvas, movingX + dxMove, movingY + dyMove, movingPiece);
                }
            }

            // Once the mover has reached its target pixel, the clock is refreshed so that
            // isAnimating can end the slide without waiting for another onDraw.
            if (xTo == movingX + dxMove && yTo == movingY + dyMove) {
                updateClock();
            }
        }
    }

    // -----------------------------------------------------------------------------
    public static void drawRotatedPiece(Canvas canvas, Bitmap bitmap, int cellColumn, int cellRow, RectF destination, boolean local, Paint paint) {
        // Stretches the bitmap onto the destination rectangle with a four-point setPolyToPoly,
        // then tilts it about its centre according to its column. Columns 0 to 2 lean by -10, -5
        // and -2.5 degrees, columns 5 to 7 by +2.5, +5 and +10 degrees, and the middle two stay
        // upright.
        float left = destination.left;
        float top = destination.top;
        float right = destination.right;
        float bottom = destination.bottom;

        Matrix matrix = new Matrix();

        float[] dst = {left, top,
                right, top,
                right, bottom,
                left, bottom};

        float[] src = {0, 0,
                bitmap.getWidth(), 0,
                bitmap.getWidth(), bitmap.getHeight(),
                0, bitmap.getHeight()};

        // src.length >> 1 is 4, the number of point pairs that setPolyToPoly matches.
        matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);

        // When playing black the column is mirrored, so the lean still follows the screen side and
        // not the board file; column 1 becomes 6 and leans +5.
        if (!MenuActivity.playWhite)
            cellColumn = 7 - cellColumn;

        // preRotate works in bitmap space before the polygon mapping, so the tilt is applied to
        // the image before it is stretched into the destination.
        if (cellColumn == 0) {
            matrix.preRotate(-10, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }
        if (cellColumn == 1) {
            matrix.preRotate(-5, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }
        if (cellColumn == 2) {
            matrix.preRotate(-2.5f, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }


        if (cellColumn == 5) {
            matrix.preRotate(2.5f, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }

        if (cellColumn == 6) {
            matrix.preRotate(5f, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }
        if (cellColumn == 7) {
            matrix.preRotate(10, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }

    // -----------------------------------------------------------------------------
    public static Bitmap applyPerspective(Bitmap bitmap) {

        // Maps the board bitmap's corners onto the same trapezoid the constructor uses for
        // perspectiveMatrix. The top edge is inset measuredSize/8.25 on each side and sits at
        // boardPixels - measuredSize/1.32, while the bottom edge spans the full measuredSize at
        // boardPixels - measuredSize/30.
        Matrix matrix = new Matrix();

        // With boardPixels 800 and measuredSize 1016, the top edge runs from x 123.2 to 892.8 at y
        // 30.3, and the bottom edge from 0 to 1016 at y 766.1.
        float[] dst = {measuredSize / 8.25f, boardPixels - measuredSize / 1.32f,
                measuredSize - measuredSize / 8.25f, boardPixels - measuredSize / 1.32f,
                measuredSize, boardPixels - measuredSize / 30,
                0, boardPixels - measuredSize / 30};

        float[] src = {0, 0,
                bitmap.getWidth(), 0,
                bitmap.getWidth(), bitmap.getHeight(),
                0, bitmap.getHeight()};

        matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);

        // The final true filters the bitmap while it is transformed.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
    }

    // -----------------------------------------------------------------------------
    protected abstract float cellSizeForHeight(float height);

    /**
     * Lowest dragY that handleTouch accepts.
     */
    protected abstract int minDragY();

    protected abstract int getMaxHeightPercentage();

    /**
     * Highest dragX that handleTouch accepts.
     */
    protected abstract int maxDragX();

    /**
     * Used by squareAt on touch coordinates and by drawPieceAt on cell origins to pick the bitmap
     * tilt.
     */
    protected abstract int columnAtX(int x);

    protected abstract int rowAtY(int y);

    protected abstract float cellSizeForWidth(float width);

    /**
     * columnOfIndex and rowOfIndex turn a square back into the grid cell that drawFrame outlines.
     */
    protected abstract int columnOfIndex(int index);

    protected abstract int getMaxWidthPercentage();

    /**
     * Turns the rounded drag coordinates into the square handleTouch passes to moveForSquare.
     */
    protected abstract int squareIndex(int column, int row);

    protected abstract int rowOfIndex(int index);

    /**
     * Supplies the Move that handleTouch returns for a chosen square.
     */
    protected abstract Move moveForSquare(int square);

    protected abstract float yOfRow(int row);

    protected abstract float xOfColumn(int column);

    /**
     * Called on every onDraw, after cellSize is set and before the board offsets are computed.
     */
    protected abstract void layoutBoard(int width, int height);

    // -----------------------------------------------------------------------------
    /** Returns the descriptor for the square under the touch point, or -1. */
    public int squareAt(MotionEvent event) {
        // Starts from raw view coordinates; perspective mode replaces them below with their
        // preimage on the flat board.
        int x = (int) event.getX();
        int y = (int) event.getY();

        if (MainActivity.perspectiveMode) {

            // Inverting perspectiveMatrix undoes the trapezoid mapping, so a tap on a drawn square
            // falls back into that square's flat cell.
            Matrix inverse = new Matrix();
            perspectiveMatrix.invert(inverse);

            float[] coords = new float[2];
            coords[0] = event.getX();
            coords[1] = event.getY();

            inverse.mapPoints(coords);

            x = (int) coords[0];
            y = (int) coords[1];
        }

        // cellSize stays 0 until the first onDraw, so touches before that return -1.
        if (cellSize <= 0) {
            return (-1);
        }

        int column = columnAtX(x);
        int row = rowAtY(y);
        // Anything outside the 8 by 8 grid, including the margins around the board, yields -1.
        if ((column < 0) || (column >= 8) || (row < 0) || (row >= 8)) {
            return (-1);
        }
        return (Position.getSquare(column, row));
    }

    // -----------------------------------------------------------------------------
    public void loadDefaultTheme() {
        // The bundled board image is scaled to MainActivity.boardSize without filtering, unlike
        // the file-based themes, and then passed through BitmapUtils.prepareBoard.
        boardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.board800x800);
        boardBitmap = Bitmap.createScaledBitmap(boardBitmap, MainActivity.boardSize, MainActivity.boardSize, false);
        boardBitmap = BitmapUtils.prepareBoard(boardBitmap);

        // The label paints give the glyph colours drawPieceAt uses in flat mode: darkLabelPaint
        // for the piece glyph and lightLabelPaint for the outline glyph behind it.
        darkLabelPaint.setColor(Color.argb(0xFF, 0x4F, 0x2A, 0x14));
        lightLabelPaint.setColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));

        // White pieces use the drawables unchanged in this theme.
        pawnBitmap = BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.pawn)));
        rookBitmap = BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.rook)));
        kingBitmap = BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.king)));
        queenBitmap = BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.queen)));
        bishopBitmap = BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bishop)));
        knightBitmap = BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.knight)));

        // Black piece bitmaps go through BitmapUtils.adjustColors with this theme's three
        // parameters.
        blackPawnBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bpawn))), 1, -50, 0.8f);
        blackRookBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.brook))), 1, -50, 0.8f);
        blackKingBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bking))), 1, -50, 0.8f);
        blackQueenBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bqueen))), 1, -50, 0.8f);
        blackBishopBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bbishop))), 1, -50, 0.8f);

        blackKnightBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bknight))), 1, -50, 0.8f);
    }

    // -----------------------------------------------------------------------------
    public final void setFlipped(boolean value) {
        // Redraws only on a real change; flipped affects piece rotation in drawPieceAt, drag
        // direction in handleTouch and label placement in onDraw.
        if (flipped != value) {
            flipped = value;
            invalidate();
        }
    }

    // -----------------------------------------------------------------------------
    protected final void drawPieceAt(Canvas canvas, float x, float y, int p) {
        // In blind mode no piece is drawn, not even during animation, because every piece drawing
        // path goes through here.
        if (blindMode) {
            return;
        }

        String text = null;
        String outline = null;

        boolean rotate = false;
        boolean local = false;

        Bitmap bitmap = null;//set to null so we can check it later.

        // Codes 1 to 6 use the white bitmaps and 7 to 12 the black ones, and only 7 to 12 start
        // with rotate set. Any other code, including 0 for an empty square, leaves text null, so
        // nothing is drawn.
        switch (p) {
            case 1:
                text = "H";
                outline = "k";
                bitmap = kingBitmap;
                break;
            case 2:
                text = "I";
                outline = "l";
                bitmap = queenBitmap;
                break;
            case 3:
                text = "J";
                outline = "m";
                bitmap = rookBitmap;
                local = true;
                break;
            case 4:
                text = "K";
                outline = "n";
                bitmap = bishopBitmap;
                local = true;
                break;
            case 5:
                text = "L";
                outline = "o";
                bitmap = knightBitmap;
                local = true;
                break;
            case 6:
                text = "M";
                outline = "p";
                bitmap = pawnBitmap;
                local = true;
                break;

            case 7:
                text = "N";
                outline = "q";
                bitmap = blackKingBitmap;
                rotate = true;
                break;
            case 8:
                text = "O";
                outline = "r";
                bitmap = blackQueenBitmap;
                rotate = true;
                break;
            case 9:
                text = "P";
                outline = "s";
                bitmap = blackRookBitmap;
                rotate = true;
                local = true;
                break;
            case 10:
                text = "Q";
                outline = "t";
                bitmap = blackBishopBitmap;
                rotate = true;
                local = true;
                break;
            case 11:
                text = "R";
                outline = "u";
                bitmap = blackKnightBitmap;
                rotate = true;
                local = true;
                break;
            case 12:
                text = "S";
                outline = "v";
                bitmap = blackPawnBitmap;
                rotate = true;
                local = true;
                break;
        }

        // Glyph fields are set for every known code, so text being null means there is no piece to
        // draw.
        if (text != null) {
            // The label offsets centre the glyph's bounds in the cell and are computed once, from
            // the bounds of "H"; onMeasure sets them back to -1 so they are recomputed. With
            // cellSize 100 and bounds left 10, right 70, the x offset is (100 - 80) / 2 = 10,
            // which puts the glyph centre at 50.
            if (labelOffsetX < 0) {
                Rect bounds = new Rect();
                darkLabelPaint.getTextBounds("H", 0, 1, bounds);
                labelOffsetX = (cellSize - (bounds.left + bounds.right)) / 2;
                labelOffsetY = (cellSize - (bounds.top + bounds.bottom)) / 2;
            }

            // XOR with flipped turns the rotation around when the board is flipped, so then the
            // pieces without the flag are the ones turned.
            rotate = rotate ^ flipped;

            // The rotate field set by setRotate gates all rotation; while it is false no piece is
            // turned whatever its colour.
            if (this.rotate == false) {
                rotate = false;
            }

            // The canvas is rotated 180 degrees about the cell centre and restored at the end, so
            // only this piece is turned.
            if (rotate) {
                canvas.save();
                canvas.rotate(180.0f, x + (cellSize * 0.5f), y + (cellSize * 0.5f));
            }

            float X1 = x + labelOffsetX;
            float Y1 = y + labelOffsetY;

            RectF destination = null;


            // Perspective mode only computes the bitmap's destination here; flat mode draws the
            // font glyphs instead, so each mode draws exactly one of the two forms.
            if (MainActivity.perspectiveMode) {

                float[] coords = {X1, Y1,
                        X1 + cellSize, Y1};

                perspectiveMatrix.mapPoints(coords);

                float X1b = coords[0];
                float Y1b = coords[1];
                float X2b = coords[2];
                float Y2b = coords[3];

                X1b = (int) X1b;
                Y1b = (int) Y1b;
                X2b = (int) X2b;
                Y2b = (int) Y2b;

                // The projected cell width sets the size: the bitmap is a square 1.2 times that
                // width, with its bottom on the cell's projected top-left point, so it rises above
                // the cell. A projected width of 80 px gives 96 px, moved left by (96 - 80) / 2 =
                // 8.
                int bitmapHeightPixels = (int) (((X2b - X1b)) * 1.2);

                int cellWidth = (int) ((X2b - X1b));

                int whatToSubtractX = (bitmapHeightPixels - cellWidth) / 2;

                destination = new RectF(X1b - whatToSubtractX, Y1b - bitmapHeightPixels, X1b + bitmapHeightPixels - whatToSubtractX, Y1b);

            } else {
                // The outline glyph is drawn first in the light paint, and the piece glyph over it
                // in the dark paint, on the same baseline.
                canvas.drawText(outline, X1, Y1, lightLabelPaint);
                canvas.drawText(text, X1, Y1, darkLabelPaint);

                // These six letters are the glyphs of codes 7 to 12, which get an extra white
                // stroked copy on top.
                if (
                        (text.equals("S")) ||
                                (text.equals("O")) ||
                                (text.equals("P")) ||
                                (text.equals("Q")) ||
                                (text.equals("R")) ||
                                (text.equals("N"))
                        ) {
                    canvas.drawText(text, X1, Y1, outlinePaint);
                }
            }

            // The cell's pixel origin is turned back into grid coordinates so that
            // drawRotatedPiece can choose the tilt for this column.
            int columnAt = columnAtX((int) x);
            int rowAt = rowAtY((int) y);

            if (MainActivity.perspectiveMode) {
                if (bitmap != null) {
                    drawRotatedPiece(canvas, bitmap, columnAt, rowAt, destination, local, null);
                }
            }

            if (rotate) {
                canvas.restore();
            }
        }
    }

    // -----------------------------------------------------------------------------
    public void loadThemeFour() {
        // Loads the board from the theme directory with filtering and, unlike the other themes,
        // also sets MainActivity.labelColor, which onDraw uses for the square labels.
        boardBitmap = BitmapUtils.loadBitmap(getContext(), Constants.themeDirectory, "board800x800.jpg");
        boardBitmap = Bitmap.createScaledBitmap(boardBitmap, MainActivity.boardSize, MainActivity.boardSize, true);
        boardBitmap = BitmapUtils.prepareBoard(boardBitmap);

        darkLabelPaint.setColor(Color.argb(0xFF, 0x00, 0x00, 0x00));
        lightLabelPaint.setColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));

        MainActivity.labelColor = Color.argb(0xFF, 0x00, 0x00, 0x00);

        // In this theme the white pieces are also passed through adjustColors, and the black
        // pieces use a different set of parameters.
        pawnBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.pawn))), 1.0f, 30, 0.5f);
        rookBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.rook))), 1.0f, 30, 0.5f);
        kingBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.king))), 1.0f, 30, 0.5f);
        queenBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.queen))), 1.0f, 30, 0.5f);
        bishopBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bishop))), 1.0f, 30, 0.5f);
        knightBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.knight))), 1.0f, 30, 0.5f);

        blackPawnBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bpawn))), 1.2f, -100, 0.0f);
        blackRookBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.brook))), 1.2f, -100, 0.0f);
        blackKingBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bking))), 1.2f, -100, 0.0f);

        blackQueenBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bqueen))), 1.2f, -100, 0.0f);
        blackBishopBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bbishop))), 1.2f, -100, 0.0f);
        blackKnightBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bknight))), 1.2f, -100, 0.0f);
    }

    // -----------------------------------------------------------------------------
    public final void setDrawSquareLabels(boolean value) {
        // Redraws only when the value changes; onDraw reads the flag on every frame.
        if (drawSquareLabels != value) {
            drawSquareLabels = value;
            invalidate();
        }
    }

    // -----------------------------------------------------------------------------
    public final void animateMove(Position position, Move move, boolean applyMove) {
        // startTime is cleared and suspended set before anything else, so a previous slide stops
        // at once and the new one waits for setPosition.
        this.animator.startTime = -1;
        this.animator.suspended = true;

        // With applyMove the key is the hash after the move, made on a copy so that the passed
        // position is not changed; the slide plays once that resulting position is shown. Without
        // applyMove the key is the passed position itself.
        if (applyMove) {
            Position pos2 = new Position(position);
            MoveCollector moves = new MoveCollector();
            pos2.makeMove(move, moves);
            this.animator.positionKey = pos2.hashKey();
        } else {
            this.animator.positionKey = position.hashKey();
        }

        int files = Position.getX(move.to) - Position.getX(move.from);
        int ranks = Position.getY(move.to) - Position.getY(move.from);
        // Duration grows with the square root of the move's length, scaled by 250 ms: a knight
        // move (1, 2) gives sqrt(sqrt(5)) * 250, about 374 ms; a rook move of 7 squares gives
        // about 661 ms. The result is also stored in the static moveDuration.
        this.moveDuration = (int) Math.round(Math.sqrt(Math.sqrt((files * files) + (ranks * ranks))) * 250);

        // A zero-length move (from equal to to) leaves startTime at -1, so nothing is animated.
        if (moveDuration <= 0) {
            return;
        }

        this.animator.startTime = System.currentTimeMillis();
        this.animator.endTime = this.animator.startTime + this.moveDuration;
        // Secondary fields are reset for every move, so a capture or castle never leaks into the
        // next animation.
        this.animator.secondaryPiece = 0;
        this.animator.secondaryFrom = -1;
        this.animator.secondaryTo = -1;
        this.animator.capturedSquare = -1;
        if (applyMove) {
            int p = position.getPiece(move.from);
            this.animator.movingPiece = p;
            this.animator.fromSquare = move.from;
            this.animator.toSquare = move.to;
            this.animator.landingSquare = this.animator.toSquare;
            // The piece read from move.to is the victim, which means the passed position must be
            // the one before the move.
            int capturedPiece = position.getPiece(move.to);
            if (capturedPiece != 0) {
                this.animator.secondaryPiece = capturedPiece;
                this.animator.secondaryFrom = move.to;
                this.animator.secondaryTo = move.to;
            } else if ((p == 1) || (p == 7)) {
                boolean white = PieceColor.isWhite(p);
                // Rook squares for a king moving to from+2: from 4 to 6 moves the rook from 7 to
                // 5, and capturedSquare marks 5 as part of the slide.
                if (move.to == (move.from + 2)) {
                    this.animator.secondaryPiece = (white ? 3 : 9);
                    this.animator.secondaryFrom = move.to + 1;
                    this.animator.secondaryTo = move.to - 1;
                    this.animator.capturedSquare = this.animator.secondaryTo;
                } else if (move.to == (move.from - 2)) {
                    this.animator.secondaryPiece = (white ? 3 : 9);
                    this.animator.secondaryFrom = move.to - 2;
                    this.animator.secondaryTo = move.to + 1;
                    this.animator.capturedSquare = this.animator.secondaryTo;
                }
            }
        } else {
            // The reverse case slides the piece from move.to back to move.from, reading it from
            // move.from in the passed position.
            int piece = position.getPiece(move.from);

            this.animator.movingPiece = piece;
            // A promoted piece slides back as a pawn of its colour (code 6 or 12).
            if (move.promoteTo != 0) {
                this.animator.movingPiece = PieceColor.isWhite(this.animator.movingPiece) ? 6 : 12;
            }
            // From and to are swapped so that the slide runs backwards, and no captured piece is
            // drawn in this direction.
            this.animator.fromSquare = move.to;
            this.animator.toSquare = move.from;
            this.animator.landingSquare = this.animator.toSquare;
            if ((piece == 1) || (piece == 7)) {
                boolean white = PieceColor.isWhite(piece);
                // The castling rook is reversed too: a king move to 6 slides the rook from 5 back
                // to 7.
                if (move.to == (move.from + 2)) {
                    this.animator.secondaryPiece = (white ? 3 : 9);
                    this.animator.secondaryFrom = move.to - 1;
                    this.animator.secondaryTo = move.to + 1;
                    this.animator.capturedSquare = this.animator.secondaryTo;
                } else if (move.to == (move.from - 2)) {
                    this.animator.secondaryPiece = (white ? 3 : 9);
                    this.animator.secondaryFrom = move.to + 1;
                    this.animator.secondaryTo = move.to - 2;
                    this.animator.capturedSquare = this.animator.secondaryTo;
                }
            }
        }
    }

    // -----------------------------------------------------------------------------
    public final void setMoveHints(List<Move> moves) {
        // With both lists non-null they are compared by content, so passing an equal new list does
        // not redraw; otherwise the references are compared, which catches changes to or from
        // null.
        if ((moveHints != null) && (moves != null)) {
            if (!moveHints.equals(moves)) {
                moveHints = moves;
                invalidate();
            }
        } else if (moveHints != moves) {
            moveHints = moves;
            invalidate();
        }
    }

    // -----------------------------------------------------------------------------
    public final void setPosition(Position newPosition) {
        // Unsuspending the animator lets a pending animateMove play when the new position matches
        // its key.
        animator.suspended = false;
        // The check marker is recalculated only when the position actually changes; an equal
        // position keeps the current marker.
        if (!position.equals(newPosition)) {
            lastMoveSquare = -1;
            // Mark the king of the side to move when it is in check.
            if (CheckRules.inCheck(newPosition)) {
                lastMoveSquare = newPosition.getKingSquare(newPosition.whiteMove);
            }
            // The board stores its own Position built from newPosition and not the caller's
            // object.
            position = new Position(newPosition);
        }
        invalidate();
    }

    // -----------------------------------------------------------------------------
    public final void setSelection(int square) {
        // Redraws only on change, but selectionSet is set on every call, even when the same square
        // is passed again.
        if (square != selection) {
            selection = square;
            invalidate();
        }
        selectionSet = true;
    }

    // -----------------------------------------------------------------------------
    public final void setOnTrackballListener(TrackballListener listener) {
        this.trackballListener = listener;
    }

    // -----------------------------------------------------------------------------
    public ChessBoard(Context context, AttributeSet attrs) {
        // The constructor order matters: the paints are set up first, then the theme bitmaps are
        // loaded, then rotated for black, and only then given perspective. In edit mode all asset
        // and theme loading is skipped, which leaves the static sizes and perspectiveMatrix unset.
        super(context, attrs);

        // threatPaint is replaced here by a fresh paint in a translucent red, used for the check
        // square outline.
        threatPaint = new Paint();
        threatPaint.setAntiAlias(true);
        threatPaint.setColor(Color.argb(200, 220, 0, 20));

        // selectPaint outlines capture targets, targetPaint draws the selection outline and
        // flat-mode target dots, and dotPaint draws perspective-mode target dots.
        selectPaint.setColor(Color.argb(0xFF, 249, 238, 77));
        selectPaint.setAntiAlias(true);
        selectPaint.setFilterBitmap(true);
        selectPaint.setDither(true);

        targetPaint.setColor(Color.argb(0xFF, 52, 122, 27));
        targetPaint.setAntiAlias(true);
        targetPaint.setFilterBitmap(true);
        targetPaint.setDither(true);

        dotPaint.setColor(Color.argb(0xFF, 52, 122, 27));
        dotPaint.setAntiAlias(true);
        dotPaint.setFilterBitmap(true);
        dotPaint.setDither(true);

        lightLabelPaint = new Paint();
        lightLabelPaint.setAntiAlias(true);

        darkLabelPaint = new Paint();
        darkLabelPaint.setAntiAlias(true);
        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        smallTextPaint = new Paint();
        smallTextPaint.setAntiAlias(true);
        mediumTextPaint = new Paint();
        mediumTextPaint.setAntiAlias(true);

        // Six fill paints are created, one per piece type index from 0 to 5.
        this.piecePaints = new ArrayList<>();
        for (int i = 0; i < 6; ++i) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            this.piecePaints.add(paint);
        }

        // Loading the font asset needs a running app, so the layout preview skips it along with
        // the theme bitmaps.
        if (isInEditMode() == false) {
            Typeface chessCasesType = Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/ChessCases.ttf");

            lightLabelPaint.setTypeface(chessCasesType);
            darkLabelPaint.setTypeface(chessCasesType);
            outlinePaint.setTypeface(chessCasesType);

            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(1);
            outlinePaint.setColor(Color.WHITE);
            loadThemeFromPrefs();

            // When playing black the board image is turned 180 degrees, before the perspective is
            // applied, so the trapezoid is applied to the already turned image.
            if (MenuActivity.playWhite == false) {

                Matrix matrix = new Matrix();
                matrix.setRotate(180);
                if (boardBitmap != null)
                    boardBitmap = Bitmap.createBitmap(boardBitmap, 0, 0, boardBitmap.getWidth(), boardBitmap.getHeight(), matrix, false);
            }

            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);
            bitmapPaint.setDither(true);

            // These static fields are shared by all instances and are read by applyPerspective,
            // onDraw and onMeasure.
            boardPixels = MainActivity.boardSize;

            screenSize = MainActivity.screenSize;

            measuredSize = boardPixels;

            // measuredSize grows by 27% to make room for the tilted board, falling back to
            // boardPixels plus half the remaining screen when 1.25 times that would exceed the
            // screen. Example: board 800 and screen 1080 gives 1016, and 1270 > 1080, so it
            // becomes 800 + 140 = 940.
            if (MainActivity.perspectiveMode) {
                measuredSize = boardPixels + (int) (boardPixels * 0.27f);

                if (measuredSize + (measuredSize / 4) > screenSize) {
                    measuredSize = boardPixels + ((screenSize - boardPixels) / 2);
                }

                perspectiveMatrix = new Matrix();

                // The same trapezoid as applyPerspective, except that the top edge y is truncated
                // to an int, which matches the int offset onDraw adds in perspective mode.
                float[] dst = {measuredSize / 8.25f, (int) (boardPixels - measuredSize / 1.32f),
                        measuredSize - measuredSize / 8.25f, (int) (boardPixels - measuredSize / 1.32f),
                        measuredSize, boardPixels - measuredSize / 30,
                        0, boardPixels - measuredSize / 30};

                float[] src = {0, 0,
                        measuredSize, 0,
                        measuredSize, measuredSize,
                        0, measuredSize};

                // perspectiveMatrix maps a measuredSize square onto the trapezoid. It is static,
                // so every board built afterwards shares the last one created.
                perspectiveMatrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);

                // A null board bitmap, which happens when the stored theme matches none of the
                // loaders, is left alone, and onDraw then draws no board.
                if (boardBitmap != null) {
                    boardBitmap = applyPerspective(boardBitmap);
                }
            }
        }
    }

    /**
     * Redraws only on change; drawPieceAt returns at once while this is set.
     */
    public final void setBlindMode(boolean value) {
        if (blindMode != value) {
            blindMode = value;
            invalidate();
        }
    }

    // -----------------------------------------------------------------------------
    public void loadThemeTwo() {
        // Loads a board image from the theme directory, filtered while scaling, and darkens the
        // black pieces more strongly than the default theme.
        boardBitmap = BitmapUtils.loadBitmap(getContext(), Constants.themeDirectory, "board800x800.jpg");
        boardBitmap = Bitmap.createScaledBitmap(boardBitmap, MainActivity.boardSize, MainActivity.boardSize, true);
        boardBitmap = BitmapUtils.prepareBoard(boardBitmap);

        darkLabelPaint.setColor(Color.argb(0xFF, 0x00, 0x00, 0x00));
        lightLabelPaint.setColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));

        pawnBitmap = BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.pawn)));
        rookBitmap = BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.rook)));
        kingBitmap = BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.king)));
        queenBitmap = BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.queen)));
        bishopBitmap = BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bishop)));
        knightBitmap = BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.knight)));

        blackPawnBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bpawn))), 1.2f, -90, 0.0f);
        blackRookBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.brook))), 1.2f, -90, 0.0f);
        blackKingBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bking))), 1.2f, -90, 0.0f);
        blackQueenBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bqueen))), 1.2f, -90, 0.0f);
        blackBishopBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bbishop))), 1.2f, -90, 0.0f);

        blackKnightBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bknight))), 1.2f, -90, 0.0f);
    }

    // -----------------------------------------------------------------------------
    public void loadThemeThree() {
        // Same board source as the other file themes, with a cream light label colour and lighter
        // black pieces.
        boardBitmap = BitmapUtils.loadBitmap(getContext(), Constants.themeDirectory, "board800x800.jpg");
        boardBitmap = Bitmap.createScaledBitmap(boardBitmap, MainActivity.boardSize, MainActivity.boardSize, true);
        boardBitmap = BitmapUtils.prepareBoard(boardBitmap);

        darkLabelPaint.setColor(Color.argb(0xFF, 0x4F, 0x2A, 0x14));
        lightLabelPaint.setColor(Color.argb(0xFF, 0xFF, 0xF5, 0xC9));

        pawnBitmap = BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.pawn)));
        rookBitmap = BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.rook)));
        kingBitmap = BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.king)));
        queenBitmap = BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.queen)));
        bishopBitmap = BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bishop)));
        knightBitmap = BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.knight)));

        blackPawnBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bpawn))), 1.0f, -50, 0.8f);
        blackRookBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.brook))), 1.0f, -50, 0.8f);
        blackKingBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bking))), 1.0f, -50, 0.8f);
        blackQueenBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bqueen))), 1.0f, -50, 0.8f);
        blackBishopBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bbishop))), 1.0f, -50, 0.8f);

        blackKnightBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bknight))), 1.0f, -50, 0.8f);
    }

    // -----------------------------------------------------------------------------
    public void loadThemeOne() {
        // File-based board with the default theme's label colours and black piece adjustment,
        // scaled with filtering.
        boardBitmap = BitmapUtils.loadBitmap(getContext(), Constants.themeDirectory, "board800x800.jpg");
        boardBitmap = Bitmap.createScaledBitmap(boardBitmap, MainActivity.boardSize, MainActivity.boardSize, true);
        boardBitmap = BitmapUtils.prepareBoard(boardBitmap);

        darkLabelPaint.setColor(Color.argb(0xFF, 0x4F, 0x2A, 0x14));
        lightLabelPaint.setColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));

        pawnBitmap = BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.pawn)));
        rookBitmap = BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.rook)));
        kingBitmap = BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.king)));
        queenBitmap = BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.queen)));
        bishopBitmap = BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bishop)));
        knightBitmap = BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.knight)));

        blackPawnBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bpawn))), 1.0f, -50, 0.8f);
        blackRookBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.brook))), 1.0f, -50, 0.8f);
        blackKingBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bking))), 1.0f, -50, 0.8f);
        blackQueenBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bqueen))), 1.0f, -50, 0.8f);
        blackBishopBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bbishop))), 1.0f, -50, 0.8f);

        blackKnightBitmap = BitmapUtils.adjustColors(BitmapUtils.drawableToBitmap((getResources().getDrawable(R.drawable.bknight))), 1.0f, -50, 0.8f);
    }

    /** Loads the theme stored in the preferences, or the default theme when none is stored. */
    public void loadThemeFromPrefs() {
        // The stored file holds the theme number as text. Any value other than "0" to "4" loads
        // nothing, which leaves the bitmaps null; a missing file falls back to the default theme.
        if (ThemeStorage.fileExists("Themes.xml")) {
            String storedTheme = ThemeStorage.readFile("Themes.xml");

            if (storedTheme.equals("0")) {
                loadDefaultTheme();
            } else if (storedTheme.equals("1")) {
                loadThemeOne();
            } else if (storedTheme.equals("2")) {
                loadThemeTwo();
            } else if (storedTheme.equals("3")) {
                loadThemeThree();
            } else if (storedTheme.equals("4")) {
                loadThemeFour();
            }
        } else {
            loadDefaultTheme();
        }
    }

    // -----------------------------------------------------------------------------
    public final Move handleTouch(MotionEvent event) {
        // On ACTION_DOWN a previous drag is turned into a move; every other action, including
        // ACTION_UP, moves the drag position. The result is non-null only on a press after a drag
        // has started.
        Move touchResult = null;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                invalidate();

                // The drag coordinates are rounded to whole numbers, and the rounded values are
                // kept, before the square lookup.
                if (this.dragging) {
                    this.dragX = Math.round(this.dragX);
                    this.dragY = Math.round(this.dragY);
                    int selectedSquare = squareIndex((int) this.dragX, (int) this.dragY);
                    touchResult = moveForSquare(selectedSquare);
                }

                break;
            }
            // ACTION_UP falls through to default, so a release shifts the drag position too.
            case MotionEvent.ACTION_UP:
            default: {
                this.dragging = true;

                // When flipped, both axes are reversed. x adds the event position and y subtracts
                // it, so with flipped false, dragX 2 and an event x of 3 give 5 before clamping.
                int factor = this.flipped ? -1 : 1;
                this.dragX += factor * event.getX();
                this.dragY -= factor * event.getY();

                // dragX is clamped to the range 0 to maxDragX() and dragY to the range minDragY()
                // to 7.
                if (this.dragX < 0) {
                    this.dragX = 0;
                }
                if (this.dragX > maxDragX()) {
                    this.dragX = maxDragX();
                }
                if (this.dragY < minDragY()) {
                    this.dragY = minDragY();
                }
                if (this.dragY > 7) {
                    this.dragY = 7;
                }
                invalidate();
            }
        }

        return (touchResult);
    }

    // -----------------------------------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas) {
        // Refreshing the clock first gives drawFrame one consistent time for this frame's
        // isAnimating checks.
        this.animator.updateClock();

        int w = getWidth();
        int h = getHeight();
        // The cell size is the smaller fit of width and height, and the text sizes follow it:
        // piece glyphs fill a cell, small labels take a quarter and medium text a third.
        this.cellSize = Math.min(cellSizeForWidth(w), cellSizeForHeight(h));

        this.darkLabelPaint.setTextSize(this.cellSize);
        this.lightLabelPaint.setTextSize(this.cellSize);
        this.outlinePaint.setTextSize(this.cellSize);
        this.smallTextPaint.setTextSize(this.cellSize / 4);
        this.mediumTextPaint.setTextSize(this.cellSize / 3);

        // Layout runs after cellSize is set, because the subclass geometry depends on it.
        layoutBoard(w, h);

        int boardDim = Math.min(w, h);

        // The board is centred in the view; perspective mode also moves it down by the trapezoid's
        // top edge y (30 px for board 800 and size 1016).
        if (MainActivity.perspectiveMode) {
            this.offsetX = (w - boardDim) / 2;
            this.offsetY = ((h - boardDim) / 2) + (int) (boardPixels - measuredSize / 1.32f);
        } else {
            this.offsetX = (w - boardDim) / 2;
            this.offsetY = (h - boardDim) / 2;
        }
        // Only flat mode scales the bitmap into this square; the perspective bitmap is drawn at
        // its own size from the offset corner.
        RectF dest = new RectF(offsetX, offsetY, offsetX + boardDim, offsetY + boardDim);

        if (boardBitmap != null) {
            if (MainActivity.perspectiveMode) {
                canvas.drawBitmap(boardBitmap, offsetX, offsetY, bitmapPaint);
            } else {
                canvas.drawBitmap(boardBitmap, null, dest, bitmapPaint);
            }
        }

        // Overlays and pieces are drawn after the board bitmap so they sit on top of it, and the
        // labels are drawn after them.
        this.animator.drawFrame(canvas);

        // Square labels sit in the corners of the bottom row (files) and left column (ranks).
        if (drawSquareLabels) {
            smallTextPaint.setColor(MainActivity.labelColor);
            for (int i = 0; i < 8; i++) {
                // Example with an 80 px cell: file letters sit 4 px right of the cell's left edge
                // and 76 px down in the bottom row, and rank numbers 4 px in and 20 px down in the
                // left column. In perspective mode both points go through the matrix.
                float[] file = {xOfColumn(i) + cellSize / 20, yOfRow(flipped ? 7 : 0) + cellSize * 0.95f};
                float[] rank = {xOfColumn(flipped ? 7 : 0) + cellSize / 20, yOfRow(i) + cellSize / 4};
                if (MainActivity.perspectiveMode) {
                    perspectiveMatrix.mapPoints(file);
                    perspectiveMatrix.mapPoints(rank);
                }
                canvas.drawText(String.valueOf((char) ('a' + i)), file[0], file[1], smallTextPaint);
                canvas.drawText(String.valueOf(i + 1), rank[0], rank[1], smallTextPaint);
            }
        }
    }

    // -----------------------------------------------------------------------------
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Whatever the measure specs say, the view always reports a measuredSize square, which the
        // constructor fixed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Resetting the label offsets makes drawPieceAt recompute them for the next cell size.
        this.labelOffsetY = -1;
        this.labelOffsetX = -1;

        setMeasuredDimension(measuredSize, measuredSize);
    }

    /**
     * Turns on or off the 180 degree piece rotation that drawPieceAt applies together with
     * flipped, then redraws.
     */
    public void setRotate(boolean value) {
        this.rotate = value;
        invalidate();
    }

    // -----------------------------------------------------------------------------
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Returns true to consume the event only when a listener is set; otherwise the view's
        // default handling does not run here either.
        if (trackballListener != null) {
            trackballListener.handleEvent(event);
            return (true);
        } else {
            return (false);
        }
    }

    /**
     * boardPixels is the flat board size taken from MainActivity.boardSize, and measuredSize the
     * view size, which is larger in perspective mode.
     */
    static int boardPixels;
    static int screenSize;
    static int measuredSize;
    /**
     * Last duration computed by animateMove, in milliseconds.
     */
    public static int moveDuration = 0;
    /**
     * Stays null unless perspective mode was on when a board was constructed; every perspective
     * path reads it.
     */
    static Matrix perspectiveMatrix = null;
    /**
     * Shared by all boards; the constructor turns on anti-aliasing, filtering and dithering for
     * drawing the board bitmap.
     */
    static Paint bitmapPaint = new Paint();
    /**
     * This static list is not drawn; the hints drawn are moveHints, which setMoveHints sets.
     */
    public static ArrayList<Move> highlightedMoves;
    protected Paint backgroundPaint = new Paint();
    protected Paint overlayPaint = new Paint();
    /**
     * The overlay paints switch between STROKE and FILL from one draw to the next, so each use
     * sets its style just before drawing.
     */
    Paint threatPaint = new Paint();
    Paint selectPaint = new Paint();
    Paint targetPaint = new Paint();
    Paint dotPaint = new Paint();
    /**
     * Set by the theme loaders; any of these may be null after an unknown stored theme, and the
     * draw paths then skip that bitmap.
     */
    Bitmap boardBitmap = null;
    Bitmap pawnBitmap = null;
    Bitmap rookBitmap = null;
    Bitmap kingBitmap = null;
    Bitmap queenBitmap = null;
    Bitmap bishopBitmap = null;
    Bitmap knightBitmap = null;
    Bitmap blackPawnBitmap = null;
    Bitmap blackRookBitmap = null;
    Bitmap blackKingBitmap = null;
    Bitmap blackQueenBitmap = null;
    Bitmap blackBishopBitmap = null;
    Bitmap blackKnightBitmap = null;
    /**
     * Top-left corner of the board bitmap, recomputed on every onDraw.
     */
    int offsetX = 0;
    int offsetY = 0;
    /**
     * A value of -1 means the glyph centring offsets must be recomputed, which drawPieceAt does on
     * its next call.
     */
    float labelOffsetX = -1;
    float labelOffsetY = -1;
    /**
     * Schedules the next animation frame from drawFrame.
     */
    private Handler handler = new Handler();
    private MoveAnimator animator = new MoveAnimator();
    private ArrayList<Paint> piecePaints;
    private Paint lightLabelPaint;
    private Paint darkLabelPaint;
    private Paint outlinePaint;
    private Paint smallTextPaint;
    private Paint mediumTextPaint;
    /**
     * Destinations drawn as hints, or null for none; set only through setMoveHints.
     */
    List<Move> moveHints;
    public boolean dragging = false;
    /**
     * Zero until the first onDraw, which squareAt checks before mapping a touch.
     */
    public float cellSize = 0;
    public boolean drawSquareLabels = false;
    public boolean locked = false;
    public boolean enabled = true;
    /**
     * Reverses the drag direction and the piece rotation, and moves the labels to row 7 and column
     * 7.
     */
    public boolean flipped = false;
    /**
     * Drag position, updated and clamped by handleTouch and turned into a square on the next
     * press.
     */
    public float dragX = 0;
    public float dragY = 0;
    /**
     * Set by every setSelection call, even one that does not change the square.
     */
    public boolean selectionSet = false;
    /**
     * Square outlined in threatPaint: the king of the side to move when it is in check, otherwise
     * -1.
     */
    int lastMoveSquare = -1;
    protected float originX = 0;
    protected float originY = 0;
    private TrackballListener trackballListener = null;
    /**
     * Replaced by setPosition; the animator compares its hash with positionKey on every frame.
     */
    public Position position = new Position();
    /**
     * Selected square, or -1 for none.
     */
    public int selection = -1;
    /**
     * Must be true for drawPieceAt to rotate any piece.
     */
    boolean rotate = false;
    /**
     * Hides all pieces while true.
     */
    boolean blindMode = false;
}
