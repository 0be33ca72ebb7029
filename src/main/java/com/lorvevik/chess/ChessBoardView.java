/*
 * Fits the inherited board logic to a flat 8×8 grid centred in the view, each cell an eighth of
 * the given width or height. The pixel-to-cell methods invert the cell-to-pixel ones, and both
 * honour flipped, so a touch maps to the square drawn under it. moveForSquare then turns that
 * square into a selection change or a Move, and keeps the inherited selection between touches.
 */
package com.lorvevik.chess;

import android.content.Context;
import android.util.AttributeSet;

import com.lorvevik.logic.ChessBoard;
import com.lorvevik.logic.model.Move;
import com.lorvevik.logic.model.PieceColor;
import com.lorvevik.logic.model.Position;

/**
 * The board that MainActivity shows: eight square cells a side, centred in the view, white at the
 * bottom unless flipped. Columns and rows are Position's files and ranks.
 */
public class ChessBoardView extends ChessBoard {
    public ChessBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float cellSizeForWidth(float width) {
        return width / 8;
    }

    @Override
    protected float cellSizeForHeight(float height) {
        return height / 8;
    }

    @Override
    protected int getMaxWidthPercentage() {
        return 100;
    }

    @Override
    protected int getMaxHeightPercentage() {
        return 100;
    }

    @Override
    protected int minDragY() {
        return 0;
    }

    @Override
    protected int maxDragX() {
        // The highest column index, the h-file.
        return 7;
    }

    /** Places the cells on the square that onDraw draws the board bitmap into. */
    @Override
    protected void layoutBoard(int width, int height) {
        // Centres a square whose side is min(width, height). For a 480×800 view, originX is 0 and
        // originY is 160.
        originX = (width - Math.min(width, height)) / 2;
        originY = (height - Math.min(width, height)) / 2;
    }

    @Override
    protected float xOfColumn(int column) {
        return originX + cellSize * (flipped ? 7 - column : column);
    }

    @Override
    protected float yOfRow(int row) {
        // Row 7 is at the top unless flipped. With cellSize 60 and no flip, row 0 starts at
        // originY + 420.
        return originY + cellSize * (flipped ? row : 7 - row);
    }

    @Override
    protected int columnAtX(int x) {
        // floor is used rather than a cast, so a point left of the grid gives -1 instead of column
        // 0. With cellSize 60, x = originX - 10 gives -1.
        int column = (int) Math.floor((x - originX) / cellSize);
        return flipped ? 7 - column : column;
    }

    @Override
    protected int rowAtY(int y) {
        // Inverts yOfRow: y = originY + 10 lands in the top cell, which is row 7, or row 0 when
        // flipped.
        int row = 7 - (int) Math.floor((y - originY) / cellSize);
        return flipped ? 7 - row : row;
    }

    @Override
    protected int columnOfIndex(int index) {
        return Position.getX(index);
    }

    @Override
    protected int rowOfIndex(int index) {
        return Position.getY(index);
    }

    @Override
    protected int squareIndex(int column, int row) {
        return Position.getSquare(column, row);
    }

    /**
     * A first touch selects a piece of the side to move. Then the same square clears the
     * selection, another such piece is selected instead, and any other square gives the move (a
     * pawn reaching the last rank becomes a queen). Otherwise, and for -1, null.
     */
    @Override
    public Move moveForSquare(int square) {
        // Leaves any selection as it is.
        if (square < 0) {
            return null;
        }
        int piece = position.getPiece(square);
        boolean own = (piece != 0) && (PieceColor.isWhite(piece) == position.whiteMove);
        if (selection == -1) {
            if (own) {
                setSelection(square);
            }
            return null;
        }
        if ((square == selection) || own) {
            setSelection((square == selection) ? -1 : square);
            return null;
        }
        int mover = position.getPiece(selection);
        int promoteTo = 0;
        // Codes 6 and 12 are the white and black pawns. They promote to 2 and 8, the queens of
        // their colours, on rank 8 and rank 1 respectively.
        if ((mover == 6) && (Position.getY(square) == 7)) {
            promoteTo = 2;
        } else if ((mover == 12) && (Position.getY(square) == 0)) {
            promoteTo = 8;
        }
        Move move = new Move(selection, square, promoteTo);
        // The selection is cleared before returning, so the next touch starts afresh whether or
        // not the caller plays the move.
        setSelection(-1);
        return move;
    }
}
