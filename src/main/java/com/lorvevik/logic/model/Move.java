/*
 * An immutable value that compares and hashes by from, to and promoteTo, so equal moves match in
 * lists and hash sets.
 */
package com.lorvevik.logic.model;

/**
 * A move from one square to another; promoteTo is the piece a pawn becomes, or 0.
 */
public final class Move {
    public final int from;
    public final int to;
    public final int promoteTo;

    public Move(int from, int to, int promoteTo) {
        this.from = from;
        this.to = to;
        this.promoteTo = promoteTo;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Move)) {
            return false;
        }
        Move move = (Move) other;
        return (from == move.from) && (to == move.to) && (promoteTo == move.promoteTo);
    }

    @Override
    public int hashCode() {
        // From 12 to 28 with no promotion gives (12*64 + 28)*16 = 12736. Promotion codes stay
        // below 16.
        return (from * 64 + to) * 16 + promoteTo;
    }
}
