/*
 * Plays moves from the start position through Position.makeMove, then checks the pieces on
 * squares, the side to move, equality, hash keys and CheckRules.inCheck. Moves are given as pairs
 * of square numbers with promotion 0, and each move gets a fresh MoveCollector.
 */
package com.lorvevik.logic.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The chess rules that the board relies on, on positions reached from the start. */
public class PositionTest {
    /** Plays the moves, given as from and to squares, without promotion. */
    private static Position play(int... squares) {
        Position position = new Position();
        for (int i = 0; i < squares.length; i += 2) {
            // Squares are read in pairs, so an odd-length list throws
            // ArrayIndexOutOfBoundsException on squares[i + 1].
            position.makeMove(new Move(squares[i], squares[i + 1], 0), new MoveCollector());
        }
        return position;
    }

    @Test
    public void castlingMovesRookBesideKing() {
        // The earlier moves clear the squares between; the final move from 4 to 6 must also bring
        // the piece from 7 to 5 and leave 4 empty.
        Position kingSide = play(6, 21, 52, 44, 5, 26, 62, 45, 4, 6);
        assertEquals(1, kingSide.getPiece(6));
        assertEquals(3, kingSide.getPiece(5));
        assertEquals(0, kingSide.getPiece(7));
        assertEquals(0, kingSide.getPiece(4));

        // Black castles from 60 to 58, so the piece on 56 must end on 59.
        Position queenSide = play(8, 16, 57, 42, 9, 17, 51, 43, 10, 18, 58, 44, 11, 19, 59, 51, 12, 20, 60, 58);
        assertEquals(7, queenSide.getPiece(58));
        assertEquals(9, queenSide.getPiece(59));
        assertEquals(0, queenSide.getPiece(56));
        assertEquals(0, queenSide.getPiece(60));
    }

    @Test
    public void capturingPawnPromotes() {
        Position position = play(9, 49, 48, 40);
        // White's third half-move captures onto 56 with promotion code 2, and afterwards it is
        // black's turn.
        position.makeMove(new Move(49, 56, 2), new MoveCollector());
        assertEquals(2, position.getPiece(56));
        assertEquals(0, position.getPiece(49));
        assertFalse(position.whiteMove);
    }

    @Test
    public void enPassantRemovesPassedPawn() {
        // Black's double step from 51 to 35 lands beside the pawn on 36, so the diagonal move to
        // 43 must also empty 35.
        Position position = play(12, 36, 51, 35, 36, 43);
        assertEquals(6, position.getPiece(43));
        assertEquals(0, position.getPiece(35));
        assertEquals(0, position.getPiece(36));
    }

    @Test
    public void equalPositionsShareKeyAndSideToMoveCounts() {
        // The same four moves in a different order must reach an equal position with the same key.
        Position one = play(6, 21, 62, 45, 1, 18, 57, 42);
        Position other = play(1, 18, 57, 42, 6, 21, 62, 45);
        assertEquals(one, other);
        assertEquals(one.hashKey(), other.hashKey());

        // The piece goes 6, 21, 23 and back to 6, so only the side to move differs from the start
        // position.
        Position blackToMove = play(6, 21, 21, 23, 23, 6);
        assertNotEquals(new Position(), blackToMove);
        assertNotEquals(new Position().hashKey(), blackToMove.hashKey());
    }

    @Test
    public void eachPieceKindGivesCheck() {
        assertFalse(CheckRules.inCheck(new Position()));
        assertTrue("knight", CheckRules.inCheck(play(8, 16, 62, 21)));
        assertTrue("black pawn", CheckRules.inCheck(play(8, 16, 53, 13)));
        assertTrue("white pawn", CheckRules.inCheck(play(11, 51)));
        assertTrue("bishop", CheckRules.inCheck(play(11, 27, 61, 25)));
        assertTrue("rook", CheckRules.inCheck(play(12, 28, 63, 20)));
        assertTrue("queen", CheckRules.inCheck(play(12, 28, 53, 37, 3, 39)));
        assertTrue("king", CheckRules.inCheck(play(12, 28, 60, 12)));
    }

    @Test
    public void blockedLineOrPawnAheadGivesNoCheck() {
        // The bishop move matches the checking case, but the pawn is on 28 instead of 27, so d2
        // still blocks the line.
        assertFalse("bishop behind d2", CheckRules.inCheck(play(12, 28, 61, 25)));
        assertFalse("rook behind e4", CheckRules.inCheck(play(12, 28, 63, 44)));
        assertFalse("pawn ahead", CheckRules.inCheck(play(12, 28, 52, 12)));
    }
}
