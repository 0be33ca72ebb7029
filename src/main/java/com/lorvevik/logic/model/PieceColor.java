/*
 * Tells white piece codes apart; 0 for an empty square and black codes 7–12 both give false.
 */
package com.lorvevik.logic.model;

/**
 * Piece codes 1–6 are white (king, queen, rook, bishop, knight, pawn) and 7–12 the black ones.
 */
public final class PieceColor {
    public static boolean isWhite(int piece) {
        return (piece >= 1) && (piece <= 6);
    }
}
