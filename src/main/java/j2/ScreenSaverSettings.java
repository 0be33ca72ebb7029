/*
 * Reads the saver choice from ScreenSaverView's setting file through ThemeStorage. It returns the
 * raw text unparsed, or "0" when the file is absent.
 */
package j2;

import com.lorvevik.chess.ThemeStorage;

/**
 * The stored screen saver choice, kept beside Themes.xml.
 */
public final class ScreenSaverSettings {
    /** The stored text, or "0" when none is stored. */
    public static String getScreenSaverEffect() {
        if (ThemeStorage.fileExists("ScreenSaver.xml")) {
            return ThemeStorage.readFile("ScreenSaver.xml");
        }
        return "0";
    }
}
