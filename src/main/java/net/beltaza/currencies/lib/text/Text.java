package net.beltaza.currencies.lib.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Colour codes and %placeholders%, the two things every message and menu line goes through.
 */
public final class Text {

    private static final String CODES = "0123456789abcdefklmnorxABCDEFKLMNORX";

    private Text() { }

    /** {@code &a} becomes the server's colour code; an {@code &} before anything else stays. */
    public static String chat(String text) {
        if (text == null) return "";
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = '\u00a7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /** Fills each %key% of the map; placeholders the map does not know stay as written. */
    public static String apply(String text, Map<String, String> placeholders) {
        if (text == null) return "";
        String result = text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            String value = entry.getValue() == null ? "" : entry.getValue();
            result = result.replace("%" + entry.getKey() + "%", value);
        }
        return result;
    }

    public static List<String> apply(List<String> lines, Map<String, String> placeholders) {
        List<String> result = new ArrayList<>(lines.size());
        for (String line : lines) result.add(apply(line, placeholders));
        return result;
    }

    /** Removes colour codes, so a text can be compared or logged as a player reads it. */
    public static String strip(String text) {
        if (text == null) return "";
        return text.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "");
    }

    /** An item name for a menu: coloured like chat. */
    public static String item(String text) {
        return chat(text);
    }

    public static List<String> lore(List<String> lines) {
        List<String> result = new ArrayList<>(lines.size());
        for (String line : lines) result.add(chat(line));
        return result;
    }
}
