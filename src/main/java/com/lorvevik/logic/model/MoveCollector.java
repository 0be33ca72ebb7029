package com.lorvevik.logic.model;

import java.util.ArrayList;

/**
 * Collects the moves that Position.makeMove plays, in order.
 */
public class MoveCollector extends ArrayList<Move> {
}
