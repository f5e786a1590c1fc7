package dev.delicate.module.setting

/**
 * Key binding setting: holds a key code (0 when unbound) and tracks presses
 * queued via [press] together with a held state cleared by [release].
 */
class KeybindSetting(
    name: String,
    description: String,
    defaultValue: Int = 0,
    val repeatable: Boolean = false,
) : Setting<Int>(name, description, defaultValue) {

    /** Presses queued since the last [consumePresses]. */
    private var pendingPresses: Int = 0

    /** Set by [press], cleared by [release]. */
    var held: Boolean = false
        private set

    val bound: Boolean get() = KeyBinds.isValid(value)

    /**
     * 0 is the unbound key code.
     */
    fun default() {
        set(0)
    }

    /** Whether the bound key is currently pressed. */
    val isPhysicallyDown: Boolean get() = bound && KeyBinds.isPressed(value)

    /** Queue one press. */
    fun press() {
        // Presses are counted, and held stays true until release(), even after a consume.
        pendingPresses += 1
        held = true
    }

    /** Clears the held state. */
    fun release() {
        held = false
    }

    /** Clears the pending presses; true if there were any. */
    fun consumePresses(): Boolean {
        // Presses collapse: three presses before a consume report a single true.
        val pressed = pendingPresses > 0
        pendingPresses = 0
        return pressed
    }

    override fun toDisplayString(): String = if (bound) KeyBinds.describe(value) else "none"

    override fun applyText(text: String): String? {
        // These words unbind instead of being parsed as key names.
        if (text.normalize() in setOf("none", "clear", "unbind")) {
            default()
            return null
        }
        val code = KeyBinds.parse(text) ?: return "Unknown key $text"
        set(code)
        return null
    }
}
