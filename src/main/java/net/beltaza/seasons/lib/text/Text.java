/*
 * Prepares config texts for players. apply puts in %key% values and chat turns & or § codes into
 * lower-case § codes. strip removes the codes for the log, while item and lore run chat over names
 * and lore lines. Items.read calls apply before the colour step.
 */
package net.beltaza.seasons.lib.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** Colour codes and {@code %key%} values for texts from the config files. */
public final class Text {

    /** {@code &} or {@code §} followed by a colour (0-9, a-f) or format (k-o, r) code. */
    private static final Pattern CODE = Pattern.compile("(?i)[&§][0-9a-fk-or]");

    private Text() {}

    /** Turns {@code &} colour and format codes into the {@code §} codes the client shows. */
    public static String chat(String text) {
        // Null gives ""; an & not followed by a code character stays as typed, e.g. "&z", while
        // "§C" also becomes "§c".
        if (text == null) return "";
        // Each code is rewritten in lower case, so "&C" and "&c" give the same colour.
        return CODE.matcher(text).replaceAll(code -> "§" + code.group().substring(1).toLowerCase(Locale.ROOT));
    }

    /** Puts each value in for its {@code %key%}. */
    public static String apply(String text, Map<String, String> values) {
        if (text == null) return "";
        String out = text;
        for (Map.Entry<String, String> value : values.entrySet()) {
            // Values go in in the map's iteration order, and a value that itself contains %other%
            // may be filled by a later entry.
            out = out.replace("%" + value.getKey() + "%", value.getValue());
        }
        return out;
    }

    /** The text without colour codes, for the log. */
    public static String strip(String text) {
        // Removes both & and § codes, e.g. "&aHello" becomes "Hello".
        return text == null ? "" : CODE.matcher(text).replaceAll("");
    }

    /** An item name, coloured. */
    public static String item(String text) {
        return chat(text);
    }

    /** Item lore, each line coloured. */
    public static List<String> lore(List<String> lines) {
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) out.add(chat(line));
        return out;
    }
}
