package dev.delicate.module.setting

import dev.delicate.command.commands.BindCommand
import dev.delicate.util.input.KeyMapper
import org.lwjgl.sdl.SDLMouse
import org.lwjgl.sdl.SDLMouse.SDL_BUTTON_LEFT
import org.lwjgl.sdl.SDLMouse.SDL_BUTTON_MIDDLE
import org.lwjgl.sdl.SDLMouse.SDL_BUTTON_RIGHT
import org.lwjgl.sdl.SDLScancode.SDL_SCANCODE_LALT
import org.lwjgl.sdl.SDLScancode.SDL_SCANCODE_LCTRL
import org.lwjgl.sdl.SDLScancode.SDL_SCANCODE_LGUI
import org.lwjgl.sdl.SDLScancode.SDL_SCANCODE_LSHIFT
import org.lwjgl.sdl.SDLScancode.SDL_SCANCODE_RALT
import org.lwjgl.sdl.SDLScancode.SDL_SCANCODE_RCTRL
import org.lwjgl.sdl.SDLScancode.SDL_SCANCODE_RGUI
import org.lwjgl.sdl.SDLScancode.SDL_SCANCODE_RSHIFT

/**
 * Coded key and mouse binds. A coded bind keeps an SDL scancode or a mouse button
 * index in the low 16 bits, bit 16 marks a mouse button, bits 17..20 hold the
 * modifier flags and bit 21 the hold flag. 0 means no bind.
 */
object KeyBinds {
    /** Value of an empty bind. */
    const val NONE = 0
    /**
     * The low 16 bits hold the scancode or the button index; anything wider would spill into the
     * mouse flag.
     */
    private const val KEY_MASK = 0xFFFF
    /**
     * Lowest button index a mouse bind may use. Indexes 0 (left) and 1 (right) fail isValid, and
     * parse rejects them.
     */
    const val MOUSE_BUTTON_BASE = 2
    private const val MOUSE_FLAG = 1 shl 16
    private const val MODIFIER_SHIFT = 17
    private const val MODIFIER_MASK = 0xF

    /**
     * Shift = 1, ctrl = 2, alt = 4, super = 8. In a bind they sit shifted to bits 17..20.
     */
    private const val CTRL_MODIFIER = 1 shl 1
    private const val SHIFT_MODIFIER = 1 shl 0
    private const val ALT_MODIFIER = 1 shl 2
    private const val SUPER_MODIFIER = 1 shl 3

    private val MODIFIER_KEYS = setOf(
        SDL_SCANCODE_LCTRL,
        SDL_SCANCODE_RCTRL,
        SDL_SCANCODE_LSHIFT,
        SDL_SCANCODE_RSHIFT,
        SDL_SCANCODE_LALT,
        SDL_SCANCODE_RALT,
        SDL_SCANCODE_LGUI,
        SDL_SCANCODE_RGUI,
    )

    /** Collapses an SDL key modifier state into bind modifier bits, left and right
     *  variants counting as one. The masks are SDL's KMOD_CTRL (0xC0),
     *  KMOD_SHIFT (0x3), KMOD_ALT (0x300) and KMOD_GUI (0xC00). */
    fun modifierBits(modState: Int): Int {
        var bits = 0
        if (modState and 0x00C0 != 0) bits = bits or CTRL_MODIFIER
        if (modState and 0x0003 != 0) bits = bits or SHIFT_MODIFIER
        if (modState and 0x0300 != 0) bits = bits or ALT_MODIFIER
        if (modState and 0x0C00 != 0) bits = bits or SUPER_MODIFIER
        return bits
    }

    /**
     * modState here is already bind modifier bits from modifierBits, not raw SDL state. keyCode
     * must fit in 16 bits. Example: key 4 with ctrl (2) gives 4 or (2 shl 17) = 262148.
     */
    fun withModifiers(keyCode: Int, modState: Int = 0): Int =
        keyCode or ((modState and MODIFIER_MASK) shl MODIFIER_SHIFT)

    /**
     * button is the stored index, not the SDL number. Example: middle (2) with shift gives 0x10000
     * or 2 or 0x20000 = 196610.
     */
    fun mouseBind(button: Int, modState: Int = 0): Int =
        MOUSE_FLAG or button or ((modState and MODIFIER_MASK) shl MODIFIER_SHIFT)

    /**
     * Highest stored index, shown by describe as mouse8.
     */
    private const val MOUSE_BUTTON_MAX = 7

    /** Converts an SDL mouse button number to the stored button index:
     *  0 = left, 1 = right, 2 = middle, then the SDL number minus one. */
    fun mouseButtonIndex(sdlButton: Int): Int = when (sdlButton) {
        // SDL numbers left 1, middle 2, right 3, so middle and right swap places here. SDL 4
        // becomes index 3.
        SDL_BUTTON_LEFT -> 0
        SDL_BUTTON_RIGHT -> 1
        SDL_BUTTON_MIDDLE -> 2
        else -> sdlButton - 1
    }

    /** Inverse of [mouseButtonIndex]: stored button index back to the SDL button
     *  number, whose bit in the SDL mouse state mask is number - 1. */
    private fun sdlMouseButton(index: Int): Int = when (index) {
        0 -> SDL_BUTTON_LEFT
        1 -> SDL_BUTTON_RIGHT
        2 -> SDL_BUTTON_MIDDLE
        else -> index + 1
    }

    /**
     * For a mouse bind this is the button index, not a key.
     */
    fun keyCode(bind: Int): Int = bind and KEY_MASK

    /** High enough that a button and a key with the same value can never be the
     *  same bind. */
    fun isMouse(bind: Int): Boolean = bind != 0 && (bind and MOUSE_FLAG) != 0

    /** Modifier chord of [bind], in [modifierBits] order. 0 for no bind. */
    fun modifiersOf(bind: Int): Int = if (bind == 0) 0 else (bind ushr MODIFIER_SHIFT) and MODIFIER_MASK

    /** True if the bind carries the hold flag, meaning it is held rather than
     *  toggled on each press. */
    fun isHold(bind: Int): Boolean = bind != 0 && (bind and HOLD_FLAG) != 0

    /**
     * An empty bind stays empty, so the hold flag alone never makes a bind.
     */
    fun withHold(bind: Int, hold: Boolean): Int =
        if (bind == 0) 0 else if (hold) bind or HOLD_FLAG else bind and HOLD_FLAG.inv()

    /** Bit 21: clear of the key bits, the mouse flag and the modifier block
     *  (bits 17..20). */
    private const val HOLD_FLAG = 1 shl 21

    /** Mouse binds need a button index in 2..7; key binds need a nonzero key code. */
    fun isValid(bind: Int): Boolean = when {
        // A bind with modifiers but key 0 is invalid.
        isMouse(bind) -> keyCode(bind) in MOUSE_BUTTON_BASE..MOUSE_BUTTON_MAX
        else -> bind != 0 && keyCode(bind) != 0
    }

    /**
     * Modifiers and hold are ignored. Inside, isMouse(bind) calls the function and the bare
     * isMouse is the Boolean parameter.
     */
    fun matches(bind: Int, code: Int, isMouse: Boolean): Boolean {
        return isValid(bind) && isMouse(bind) == isMouse && keyCode(bind) == code
    }

    /** Whether two valid binds fire on the same press: same kind, same key or
     *  button and the same modifiers. */
    fun sameBind(first: Int, second: Int): Boolean {
        // The hold flag is not compared.
        return isValid(first) && isValid(second)
            && isMouse(first) == isMouse(second)
            && keyCode(first) == keyCode(second)
            && modifiersOf(first) == modifiersOf(second)
    }

    /**
     * Only the key or button is checked, never the modifiers.
     */
    fun isPressed(bind: Int): Boolean = when {
        !isValid(bind) -> false
        !isMouse(bind) -> KeyMapper.isKeyPressed(keyCode(bind))
        else -> {
            // SDL's mask has bit n - 1 set for button number n, so the stored index is turned back
            // into the SDL number first.
            val mask = SDLMouse.SDL_GetMouseState(null, null)
            (mask and (1 shl (sdlMouseButton(keyCode(bind)) - 1))) != 0
        }
    }

    /**
     * Brings a stored bind into the scancode format. The key code is kept when
     * [isScancode] is true and converted through [KeyMapper.toScancode] otherwise;
     * modifiers and the hold flag are kept. Mouse binds stay as they are when
     * valid, and anything that cannot be used becomes 0.
     */
    fun normalize(bind: Int, isScancode: Boolean): Int {
        // A negative bind has bit 31 set and is dropped.
        if (bind <= 0) return 0
        // Mouse binds need no key conversion, in either format.
        if (isMouse(bind)) return if (isValid(bind)) bind else 0
        val scancode = if (isScancode) keyCode(bind) else KeyMapper.toScancode(keyCode(bind))
        // A key with no scancode drops the whole bind, modifiers included.
        if (scancode == 0) return 0
        // Rebuilt from its parts, so only key, modifier and hold bits survive.
        return withHold(withModifiers(scancode, modifiersOf(bind)), isHold(bind))
    }

    fun isModifierKey(code: Int): Boolean = code in MODIFIER_KEYS

    fun describe(bind: Int): String {
        if (!isValid(bind)) return "none"
        val modifiers = modifiersOf(bind)
        val prefix = buildString {
            // Prefix order is fixed, whatever the bit values.
            if (modifiers and CTRL_MODIFIER != 0) append("ctrl+")
            if (modifiers and SHIFT_MODIFIER != 0) append("shift+")
            if (modifiers and ALT_MODIFIER != 0) append("alt+")
            if (modifiers and SUPER_MODIFIER != 0) append("super+")
        }
        // Shown as index + 1, so middle (index 2) reads mouse3 although its SDL number is 2.
        val key = if (isMouse(bind)) "mouse${keyCode(bind) + 1}" else BindCommand.keyName(keyCode(bind))
        return prefix + key
    }

    /** [describe] in upper case, prefixed with "hold" for hold binds. */
    fun displayName(bind: Int): String =
        (if (isHold(bind)) "hold " else "").let { "$it${describe(bind)}" }.uppercase()

    /**
     * Parses the format of [describe], for example `ctrl+mouse4`, back into a
     * coded bind. Modifier order does not matter.
     */
    fun parse(text: String): Int? {
        // "Ctrl + A" gives ["ctrl", "a"]. Empty pieces from "++" are dropped.
        val tokens = text.lowercase().split('+').map(String::trim).filter(String::isNotEmpty)
        if (tokens.isEmpty()) return null

        var modifiers = 0
        // Every token but the last must be a modifier. An unknown one returns null from parse
        // itself.
        tokens.dropLast(1).forEach { token ->
            modifiers = modifiers or when (token) {
                "ctrl", "control" -> CTRL_MODIFIER
                "shift" -> SHIFT_MODIFIER
                "alt" -> ALT_MODIFIER
                "super", "win", "cmd" -> SUPER_MODIFIER
                else -> return null
            }
        }

        val key = tokens.last()
        if (key.startsWith("mouse")) {
            // [describe] numbers buttons from 1, the stored index from 0
            val index = key.removePrefix("mouse").toIntOrNull()?.minus(1) ?: return null
            // mouse1 and mouse2 map below MOUSE_BUTTON_BASE and are rejected.
            return if (index in MOUSE_BUTTON_BASE..MOUSE_BUTTON_MAX) mouseBind(index, modifiers) else null
        }
        // An unknown key name gives null. parse never sets the hold flag.
        return BindCommand.keyCodes[key]?.let { withModifiers(it, modifiers) }
    }
}
