/*
 * Holds a board as 64 piece codes plus the side to move, with static helpers that convert between
 * square numbers and file/rank pairs. makeMove edits the squares in place and records the move in
 * a MoveCollector. The copy constructor lets a caller play on a copy and keep the original.
 * hashKey folds fixed per-square keys together, and equals and hashCode agree with it.
 */
package com.lorvevik.logic.model;

import java.util.Arrays;
import java.util.Random;

/**
 * The pieces on the 64 squares and the side to move. Square = y * 8 + x, x the file (0 = a) and
 * y the rank (0 = rank 1).
 */
public class Position {
    /** One random key per piece code and square, and the last one for white to move. */
    private static final long[] KEYS = new long[13 * 64 + 1];

    static {
        // A fixed seed gives the same keys on every run, so hash keys stay stable between runs.
        Random random = new Random(1);
        for (int i = 0; i < KEYS.length; i++) {
            KEYS[i] = random.nextLong();
        }
    }

    private final int[] squares = new int[64];
    public boolean whiteMove = true;

    /** The starting position, white to move. */
    public Position() {
        // Codes 3, 5, 4, 2, 1 place rook, knight, bishop, queen and king from a to e. Black adds 6
        // to each code.
        int[] backRank = {3, 5, 4, 2, 1, 4, 5, 3};
        for (int x = 0; x < 8; x++) {
            squares[getSquare(x, 0)] = backRank[x];
            squares[getSquare(x, 1)] = 6;
            squares[getSquare(x, 6)] = 12;
            squares[getSquare(x, 7)] = backRank[x] + 6;
        }
    }

    public Position(Position other) {
        // The squares array is copied, so moves on the copy leave the source unchanged.
        System.arraycopy(other.squares, 0, squares, 0, 64);
        whiteMove = other.whiteMove;
    }

    public static int getSquare(int x, int y) {
        return y * 8 + x;
    }

    public static int getX(int square) {
        // For square 28, getX gives 4 and getY gives 3, which is e4.
        return square % 8;
    }

    public static int getY(int square) {
        return square / 8;
    }

    public int getPiece(int square) {
        return squares[square];
    }

    /** The square of the king of the given side, or -1 when there is none. */
    public int getKingSquare(boolean white) {
        int king = white ? 1 : 7;
        for (int square = 0; square < 64; square++) {
            if (squares[square] == king) {
                return square;
            }
        }
        return -1;
    }

    /**
     * Plays the move without checking it. A capture overwrites the taken piece; the king moving
     * two files brings its rook beside it; en passant removes the passed pawn.
     */
    public void makeMove(Move move, MoveCollector collector) {
        int piece = squares[move.from];
        boolean pawn = (piece == 6) || (piece == 12);
        // A pawn that changes file onto an empty square is taken as en passant. A white pawn going
        // from 36 to 43 clears square 35, which is on the destination file and the starting rank.
        if (pawn && (getX(move.to) != getX(move.from)) && (squares[move.to] == 0)) {
            squares[getSquare(getX(move.to), getY(move.from))] = 0;
        }
        if ((piece == 1) || (piece == 7)) {
            // A king going from 4 to 6 moves the rook on 7 to 5. In the else branch, a king going
            // from 4 to 2 moves the rook on 0 to 3.
            if (move.to == (move.from + 2)) {
                squares[move.to - 1] = squares[move.to + 1];
                squares[move.to + 1] = 0;
            } else if (move.to == (move.from - 2)) {
                squares[move.to + 1] = squares[move.to - 2];
                squares[move.to - 2] = 0;
            }
        }
        squares[move.to] = (move.promoteTo != 0) ? move.promoteTo : piece;
        squares[move.from] = 0;
        whiteMove = !whiteMove;
        collector.add(move);
    }

    public long hashKey() {
        long key = whiteMove ? KEYS[13 * 64] : 0;
        for (int square = 0; square < 64; square++) {
            // Every square XORs in a key, empty squares included through code 0. A white pawn on
            // 12 uses KEYS[396]. Codes 0–12 reach index 831 at most, which leaves 832 for white to
            // move.
            key ^= KEYS[squares[square] * 64 + square];
        }
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof Position) && (whiteMove == ((Position) other).whiteMove)
                && Arrays.equals(squares, ((Position) other).squares);
    }

    @Override
    public int hashCode() {
        return (int) hashKey();
    }
}
