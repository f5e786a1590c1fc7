package dev.delicate.config

import dev.delicate.module.setting.Binds

/** Translates saved binds to GLFW key codes. Binds in the [SDL_FORMAT]
 *  carry SDL scancodes, a different vocabulary (SDL_SCANCODE_A is 4, not
 *  GLFW A's 65), so they are translated where a mapping exists and left
 *  unbound otherwise. */
object KeyCodes {
    const val SDL_FORMAT = "sdl"

    private const val SDL_A = 4
    private const val SDL_Z = 29
    private const val SDL_1 = 30
    private const val SDL_9 = 38
    private const val SDL_F1 = 58
    private const val SDL_F12 = 69
    private const val SDL_F13 = 104
    private const val SDL_F24 = 115
    private const val SDL_KP_1 = 89
    private const val SDL_KP_9 = 97

    // SDL scancode index → GLFW key lookup for the non-contiguous keys;
    // letters, digits, F-keys and keypad digits are mapped by range
    // arithmetic in fromSdl().
    private val SDL_TO_GLFW = mapOf(
        39 to 48, 40 to 257, 41 to 256, 42 to 259, 43 to 258, 44 to 32,
        45 to 45, 46 to 61, 47 to 91, 48 to 93, 49 to 92, 51 to 59,
        52 to 39, 53 to 96, 54 to 44, 55 to 46, 56 to 47, 57 to 280,
        70 to 283, 71 to 281, 72 to 284, 73 to 260, 74 to 268, 75 to 266,
        76 to 261, 77 to 269, 78 to 267, 79 to 262, 80 to 263, 81 to 264,
        82 to 265, 83 to 282, 84 to 331, 85 to 332, 86 to 333, 87 to 334,
        88 to 335, 98 to 320, 99 to 330, 103 to 336,
        224 to 341, 225 to 340, 226 to 342, 227 to 343,
        228 to 345, 229 to 344, 230 to 346, 231 to 347,
    )

    /** Returns the normalized GLFW code, or -1 when there is no translation.
     *  Unbound and mouse binds are kept only if they are valid. */
    fun load(saved: Int, sdl: Boolean): Int {
        // -1 means unbound and passes through as itself; a mouse bind passes through unchanged.
        // Neither one goes through scancode translation, and any value that fails Binds.isValid
        // becomes -1.
        if (saved == -1 || Binds.isMouse(saved)) return if (Binds.isValid(saved)) saved else -1
        // A bind that cannot be translated makes fromSdl return -1. That value is below 32, so the
        // check that follows drops it.
        val code = if (sdl) fromSdl(Binds.code(saved)) else Binds.code(saved)
        // Codes below space (32) have no key mapping, so the bind is dropped.
        if (code < 32) return -1
        // Only the key code is replaced. The modifiers and the hold flag are read from the saved
        // bind and packed again around the new code.
        return Binds.withHold(Binds.key(code, Binds.mods(saved)), Binds.isHold(saved))
    }

    /**
     * Ranges go before the map lookup. Example: SDL 6 gives 65 + 2 = 67 (C), and SDL 60 gives 290
     * + 2 = 292 (F3).
     */
    private fun fromSdl(code: Int): Int = when (code) {
        in 4..29 -> 65 + (code - 4) // A-Z
        in 30..38 -> 49 + (code - 30) // 1-9
        in 58..69 -> 290 + (code - 58) // F1-F12
        in 104..115 -> 302 + (code - 104) // F13-F24
        in 89..97 -> 321 + (code - 89) // KP_1-KP_9
        else -> SDL_TO_GLFW[code] ?: -1
    }
}
