// Stand-in for the Bukkit API's org.bukkit.ChatColor: the colour the plug-in names and '&' code translation.
package org.bukkit;

public enum ChatColor {
    WHITE('f');

    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789abcdefklmnorx";

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /**
     * Only 'f' is found here; other codes give null, unlike Bukkit, which knows every colour.
     */
    public static ChatColor getByChar(char code) {
        for (ChatColor color : values()) {
            if (color.code == code) {
                return color;
            }
        }
        return null;
    }

    // Turns altColorChar followed by a colour or format code into the section sign code.
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        StringBuilder translated = new StringBuilder(textToTranslate);
        for (int i = 0; i + 1 < translated.length(); i++) {
            char next = Character.toLowerCase(translated.charAt(i + 1));
            if (translated.charAt(i) == altColorChar && CODES.indexOf(next) >= 0) {
                translated.setCharAt(i, COLOR_CHAR);
                translated.setCharAt(i + 1, next);
            }
        }
        return translated.toString();
    }

    @Override
    public String toString() {
        return String.valueOf(COLOR_CHAR) + code;
    }
}
