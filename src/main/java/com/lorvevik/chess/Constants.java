package com.lorvevik.chess;

/**
 * Names shared by the app's parts.
 */
public final class Constants {
    /** The folder, under the app's files directory, that holds the chosen theme's board800x800.jpg. */
    public static final String themeDirectory = "theme";
}
