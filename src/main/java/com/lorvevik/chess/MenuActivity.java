package com.lorvevik.chess;

/**
 * Holds the side the player chose; the menu screen itself is not part of this app.
 */
public class MenuActivity {
    /** False turns the board so that black is at the bottom. */
    public static boolean playWhite = true;
}
