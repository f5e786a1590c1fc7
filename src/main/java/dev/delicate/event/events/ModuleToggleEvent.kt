/*
 * Reports a module together with a boolean enabled state.
 */
package dev.delicate.event.events

import dev.delicate.module.Module

class ModuleToggleEvent(
    val module: Module,
    val enabled: Boolean,
)
