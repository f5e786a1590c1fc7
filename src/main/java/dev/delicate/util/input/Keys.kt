package dev.delicate.util.input

import com.mojang.blaze3d.platform.InputConstants

object KeyMapper {
    /** Key code meaning no key is bound. */
    const val UNKNOWN: Int = 0

    // SDL scancodes of keypad keys
    const val NUMPAD_DIVIDE: Int = 84
    const val NUMPAD_SUBTRACT: Int = 86
    const val NUMPAD_DECIMAL: Int = 99

    /** Identifier of the SDL key format. */
    const val SDL_FORMAT: String = "sdl"

    // GLFW code bands handled as contiguous ranges below (A-Z, 1-9, F1-F12, F13-F24, keypad 1-9)
    private const val GLFW_KEY_A = 65
    private const val GLFW_KEY_Z = 90
    /**
     * GLFW 0 sits below this band, and its scancode 39 follows 9's 38, so 0 is in the table.
     */
    private const val GLFW_KEY_1 = 49
    private const val GLFW_KEY_9 = 57
    private const val GLFW_KEY_F1 = 290
    private const val GLFW_KEY_F12 = 301
    /**
     * F13 opens its own band because its scancodes restart at 104, while F12 ends at 69.
     */
    private const val GLFW_KEY_F13 = 302
    private const val GLFW_KEY_F24 = 313
    /**
     * Keypad 0 (320) and keypad decimal (330) lie outside this band and come from the table.
     */
    private const val GLFW_KEY_KP_1 = 321
    private const val GLFW_KEY_KP_9 = 329

    // GLFW keys that aren't in one of the bands, mapped to their SDL scancodes.
    private val GLFW_TO_SDL: Map<Int, Int> = mapOf(
        32 to 44,  // SPACE
        39 to 52,  // APOSTROPHE
        44 to 54,  // COMMA
        45 to 45,  // MINUS
        46 to 55,  // PERIOD
        47 to 56,  // SLASH
        48 to 39,  // 0
        59 to 51,  // SEMICOLON
        61 to 46,  // EQUAL
        91 to 47,  // LEFT BRACKET
        92 to 49,  // BACKSLASH
        93 to 48,  // RIGHT BRACKET
        96 to 53,  // GRAVE
        256 to 41, // ESCAPE
        257 to 40, // ENTER
        258 to 43, // TAB
        259 to 42, // BACKSPACE
        260 to 73, // INSERT
        261 to 76, // DELETE
        262 to 79, // RIGHT
        263 to 80, // LEFT
        264 to 81, // DOWN
        265 to 82, // UP
        266 to 75, // PAGE UP
        267 to 78, // PAGE DOWN
        268 to 74, // HOME
        269 to 77, // END
        280 to 57, // CAPS LOCK
        281 to 71, // SCROLL LOCK
        282 to 83, // NUM LOCK
        283 to 70, // PRINT SCREEN
        284 to 72, // PAUSE
        320 to 98, // KP 0
        330 to NUMPAD_DECIMAL, // KP DECIMAL
        331 to NUMPAD_DIVIDE, // KP DIVIDE
        332 to 85, // KP MULTIPLY
        333 to NUMPAD_SUBTRACT, // KP SUBTRACT
        334 to 87, // KP ADD
        335 to 88, // KP ENTER
        336 to 103, // KP EQUAL
        340 to 225, // LEFT SHIFT
        341 to 224, // LEFT CONTROL
        342 to 226, // LEFT ALT
        343 to 227, // LEFT SUPER
        344 to 229, // RIGHT SHIFT
        345 to 228, // RIGHT CONTROL
        346 to 230, // RIGHT ALT
        347 to 231, // RIGHT SUPER
    )

    /**
     * UNKNOWN is never queried and always reads as not pressed.
     */
    fun isKeyPressed(key: Int): Boolean = key != UNKNOWN && InputConstants.isKeyDown(key)

    /** Display name of [key] as a keyboard key. */
    fun getKeyName(key: Int): String = InputConstants.Type.KEYBOARD.getOrCreate(key).getDisplayName().string

    /** The SDL scancode for a GLFW key code, or `UNKNOWN` when there is none. */
    fun toScancode(code: Int): Int {
        // 0 and negative codes have no scancode.
        if (code <= 0) return UNKNOWN
        // The table covers every code outside the bands, so it is checked first.
        val sdl = GLFW_TO_SDL[code]
        if (sdl != null) return sdl
        // Bands are inclusive offsets, e.g. C (67) gives 4 + 2 = 6, and F2 (291) gives 59.
        return when (code) {
            in GLFW_KEY_A..GLFW_KEY_Z -> 4 + (code - GLFW_KEY_A)
            in GLFW_KEY_1..GLFW_KEY_9 -> 30 + (code - GLFW_KEY_1)
            in GLFW_KEY_F1..GLFW_KEY_F12 -> 58 + (code - GLFW_KEY_F1)
            in GLFW_KEY_F13..GLFW_KEY_F24 -> 104 + (code - GLFW_KEY_F13)
            in GLFW_KEY_KP_1..GLFW_KEY_KP_9 -> 89 + (code - GLFW_KEY_KP_1)
            else -> UNKNOWN
        }
    }
}
