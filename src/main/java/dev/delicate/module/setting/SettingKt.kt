/*
 * Extensions that configure a setting and return it for chaining, plus delegate operators so a
 * property declared with "by" reads and writes the setting's value.
 */
@file:JvmName("SettingKt")

package dev.delicate.module.setting

import kotlin.reflect.KProperty

fun <S : Setting<*>> S.visibleWhen(predicate: () -> Boolean): S {
    visibilityCondition = predicate
    return this
}

/**
 * Example: on(page, "Render") shows the setting only while page.current equals "Render" and
 * extra() is true.
 */
fun <S : Setting<*>> S.on(page: EnumSetting, section: String, extra: () -> Boolean = { true }): S =
    visibleWhen { page.current == section && extra() }

fun <S : Setting<*>> S.onChange(listener: () -> Unit): S {
    addListener(listener)
    return this
}

fun <S : Setting<*>> S.alias(vararg old: String): S {
    aliases = aliases + old
    return this
}

operator fun <T> Setting<T>.getValue(thisRef: Any?, property: KProperty<*>): T = value
operator fun <T> Setting<T>.setValue(thisRef: Any?, property: KProperty<*>, newValue: T) {
    value = newValue
}
