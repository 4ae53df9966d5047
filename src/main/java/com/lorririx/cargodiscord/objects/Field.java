/*
 * Holds the name, value and inline flag of an embed field; all three are set once in the
 * constructor and only read afterwards.
 */
package com.lorririx.cargodiscord.objects;

// A field of an embed.
public class Field {

    private final String name;
    private final String value;
    private final boolean inline;

    public Field(String name, String value, boolean inline) {
        this.name = name;
        this.value = value;
        this.inline = inline;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isInline() {
        return inline;
    }
}
