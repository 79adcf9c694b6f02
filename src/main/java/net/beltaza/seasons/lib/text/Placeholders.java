/*
 * Removes %word% placeholders still left in a text after the values were put in, for single texts
 * and for line lists. Unfilled placeholders therefore never reach a menu.
 */
package net.beltaza.seasons.lib.text;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Placeholders that no value filled. */
public final class Placeholders {

    /** A {@code %word%} that is still in the text after the values were put in. */
    private static final Pattern LEFT_OVER = Pattern.compile("%[A-Za-z0-9_]+%");

    private Placeholders() {}

    /** Leaves out every unfilled {@code %word%}, so a menu never shows a raw placeholder. */
    public static String imMenue(String text) {
        // Null gives ""; only letters, digits and underscores between the percent signs count, so
        // "50% off%" is kept and "%season_name%" is removed.
        return text == null ? "" : LEFT_OVER.matcher(text).replaceAll("");
    }

    /** {@link #imMenue(String)} for each line. */
    public static List<String> imMenue(List<String> lines) {
        // One line out for each line in; a line that held only a placeholder stays as an empty
        // line.
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) out.add(imMenue(line));
        return out;
    }
}
