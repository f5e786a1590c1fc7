/*
 * Builder-style helpers that change a setting and return the same object, so calls can chain at
 * declaration. They also add delegate operators for reading and writing a setting as a property.
 */
package dev.delicate.module.setting

import kotlin.reflect.KProperty

fun <S : Setting<*>> S.visibleIf(condition: () -> Boolean): S {
    // Replaces any earlier condition rather than combining with it.
    this.visibilityCondition = condition
    return this
}

/** Call form of [visibleIf] taking the setting as its first argument. */
@JvmName("visibleIfOf")
fun <S : Setting<*>> visibleIf(setting: S, condition: () -> Boolean): S = setting.visibleIf(condition)

fun <S : Setting<*>> S.visibleIfSetting(
    page: OptionSetting,
    value: String,
    extra: () -> Boolean = { true },
): S {
    // Checked on every read of `isVisible`, so the setting shows only while the page selector's
    // selected name equals `value` and `extra` is true.
    return visibleIf { page.selected == value && extra() }
}

/** Call form of [visibleIfSetting] taking the setting as its first argument. */
@JvmName("visibleIfSettingOf")
fun <S : Setting<*>> visibleIfSetting(setting: S, page: OptionSetting, value: String, extra: () -> Boolean = { true }): S =
    setting.visibleIfSetting(page, value, extra)

fun <S : Setting<*>> S.onChange(block: () -> Unit): S {
    addListener(block)
    return this
}

fun <S : Setting<*>> S.withTags(vararg tagList: String): S {
    // Appends to existing tags. Duplicates are kept.
    this.tags = this.tags + tagList
    return this
}

operator fun <T> Setting<T>.getValue(thisRef: Any?, property: KProperty<*>): T = value

/**
 * Goes through the `value` setter, so writing the property notifies listeners when the value
 * changes.
 */
operator fun <T> Setting<T>.setValue(thisRef: Any?, property: KProperty<*>, value: T) {
    this.value = value
}
