/*
 * Decides whether the side to move is in check by looking outward from its king: first the eight
 * knight jumps, then each of the eight lines up to the first occupied square. Piece codes follow
 * PieceColor, and an enemy code is found by adding enemy to a white code.
 */
package com.lorvevik.logic.model;

/**
 * Tells whether the king of the side to move is attacked.
 */
public final class CheckRules {
    /** The four straight directions, then the four diagonals. */
    private static final int[][] LINES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, 1}, {1, -1}, {-1, -1}};
    private static final int[][] KNIGHT_JUMPS = {{1, 2}, {2, 1}, {-1, 2}, {-2, 1}, {1, -2}, {2, -1}, {-1, -2}, {-2, -1}};

    public static boolean inCheck(Position position) {
        int king = position.getKingSquare(position.whiteMove);
        // Adding this to a white piece's code gives the enemy's piece of that kind.
        int enemy = position.whiteMove ? 6 : 0;
        // An enemy pawn attacks the king from the next rank in the king's own pawn direction.
        int pawnRank = position.whiteMove ? 1 : -1;
        // 5 is the knight. A jump that leaves the board reads -1, which never matches.
        for (int[] jump : KNIGHT_JUMPS) {
            if (pieceAt(position, king, jump[0], jump[1]) == 5 + enemy) {
                return true;
            }
        }
        for (int line = 0; line < LINES.length; line++) {
            int dx = LINES[line][0];
            int dy = LINES[line][1];
            for (int step = 1; step < 8; step++) {
                int piece = pieceAt(position, king, dx * step, dy * step);
                if (piece == 0) {
                    continue;
                }
                // The first piece on the line ends it: a queen, or a rook straight or a bishop
                // diagonally, attacks from any distance; a king or pawn only from next to it.
                if ((piece == 2 + enemy) || (piece == (line < 4 ? 3 : 4) + enemy)) {
                    return true;
                }
                // With white to move, pawnRank is 1, so a black pawn one diagonal step up from the
                // king gives check. Codes 1 and 6 are king and pawn.
                if ((step == 1) && ((piece == 1 + enemy) || ((piece == 6 + enemy) && (line >= 4) && (dy == pawnRank)))) {
                    return true;
                }
                // Any other piece, own or enemy, blocks the rest of the line.
                break;
            }
        }
        return false;
    }

    /** The piece dx files and dy ranks from the square, or -1 off the board. */
    private static int pieceAt(Position position, int square, int dx, int dy) {
        int x = Position.getX(square) + dx;
        int y = Position.getY(square) + dy;
        // Checking x and y separately stops a step past the h-file from wrapping onto the next
        // rank's a-file.
        if ((x < 0) || (x > 7) || (y < 0) || (y > 7)) {
            return -1;
        }
        return position.getPiece(Position.getSquare(x, y));
    }
}
