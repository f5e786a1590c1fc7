// Stand-in for Brigadier's StringReader: a command string and a cursor moving through it.
package com.mojang.brigadier;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() { return string; }

    public int getCursor() { return cursor; }

    public void setCursor(int cursor) { this.cursor = cursor; }

    /** The text not read yet. */
    public String getRemaining() { return string.substring(cursor); }
}
