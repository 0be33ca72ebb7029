/*
 * Reads small text files by name from the static directory. directory must be set first; with
 * null, new File(null, name) resolves the name against the working directory.
 */
package com.lorvevik.chess;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The small setting files, such as Themes.xml, kept in the app's files directory.
 */
public final class ThemeStorage {
    /** The app's files directory; MainActivity sets it at start. */
    public static File directory;

    public static boolean fileExists(String name) {
        // isFile is false both for a missing name and for a folder.
        return new File(directory, name).isFile();
    }

    /** The file's text, or "" when it cannot be read. */
    public static String readFile(String name) {
        try {
            return new String(Files.readAllBytes(new File(directory, name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
