// Stand-in for Mojang's TextInputManager (whether the window is taking typed text for a text field).
package com.mojang.blaze3d.platform;

public class TextInputManager {
    /** True while a text field has focus. */
    private boolean textInputEnabled;
}
