/*
 * Base for typed settings. Assigning a different value bumps `changeCount`, runs each listener,
 * then calls the optional global listener. A listener that throws is passed to `FaultHandler`, so
 * the later listeners and the global listener still run. Subclasses supply text display and
 * parsing, where `applyText` returns an error message or null.
 */
package dev.delicate.module.setting

import dev.delicate.module.FaultHandler

sealed class Setting<T>(
    val name: String,
    val description: String,
    value: T,
) {
    open var value: T = value
        set(v) {
            // Assigning an equal value does nothing, so no counter bump and no listener calls.
            if (field != v) {
                field = v
                notifyChanged()
            }
        }

    /** Lets a module read the setting's value through a delegated property (`val x by boolSetting(...)`). */
    operator fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>): T = value

    /**
     * Taken from the constructor argument, so `reset` restores whatever the subclass passed up.
     */
    val defaultValue: T = value

    var changeCount: Int = 0
        private set

    private var listeners: List<() -> Unit> = emptyList()

    var visibilityCondition: () -> Boolean = { true }

    var tags: List<String> = emptyList()

    val isVisible: Boolean
        get() = visibilityCondition()

    open fun isDefault(): Boolean = value == defaultValue

    open fun reset() {
        value = defaultValue
    }

    fun set(newValue: T) {
        value = newValue
    }

    fun get(): T = value

    abstract fun toDisplayString(): String

    abstract fun applyText(text: String): String?

    fun addListener(listener: () -> Unit) {
        // A new list is built on each add, so adding a listener while one is running does not
        // change the list already being looped over.
        listeners = listeners + listener
    }

    fun notifyChanged() {
        changeCount++
        listeners.forEach { listener ->
            try {
                listener()
            } catch (t: Throwable) {
                FaultHandler.handle(this, t)
            }
        }
        globalChangeListener?.invoke(this)
    }

    override fun toString(): String = name

    companion object {
        @JvmStatic
        var globalChangeListener: ((Setting<*>) -> Unit)? = null

        fun normalizeKey(input: String): String {
            // Drops everything but letters and digits, then lowercases: "Auto Jump!" becomes
            // "autojump".
            return input.filter { it.isLetterOrDigit() }.lowercase()
        }

        fun String.normalize(): String = normalizeKey(this)
    }
}
