/*
 * Lists every module with a valid key binding next to that key's display name, sorted by module
 * name, and can be limited to enabled modules. measure calls refreshModules, which rebuilds the
 * LabelTable only when a hash of bindings and on/off states, or the Enabled Only setting, differs
 * from the last build. renderContent just draws the table. Enabled modules get a coloured row
 * background, and disabled ones are given background 0.
 */
package dev.delicate.hud.parts

import dev.delicate.gui.HudEditor
import dev.delicate.hud.HudContext
import dev.delicate.hud.HudElement
import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.KeyBinds
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

class KeybindsHud(h: Module) : HudElement(h, "keybinds", "Keybinds", HudEditor.HorizontalAlign.LEFT, HudEditor.VerticalAlign.TOP, 2, 20, false) {
    private val enabledOnly = booleanSetting("Enabled Only", "List only modules that are currently on", false)
    private val keybindList = LabelTable()
    private val activeModules = ArrayList<Module>(16)
    /**
     * Starts at -1 so that the first refresh normally rebuilds, since computeStateKey begins from
     * 1.
     */
    private var lastStateKey = -1
    private var lastEnabledOnly = false

    override fun measure(font: Font) {
        refreshModules()
        sizeToRows(font, keybindList)
    }

    override fun renderContent(extractor: GuiGraphicsExtractor, font: Font, c: HudContext) {
        renderRows(extractor, font, c, keybindList)
    }

    /** Only rebuilds the table when bindings, module states or the setting changed. */
    private fun refreshModules() {
        val stateKey = computeStateKey()
        if (stateKey == lastStateKey && enabledOnly.value == lastEnabledOnly) return
        lastStateKey = stateKey
        lastEnabledOnly = enabledOnly.value

        keybindList.clear()
        activeModules.clear()
        for (module in ModuleRegistry.modules) {
            if (KeyBinds.isValid(module.keyCode) && (!enabledOnly.value || module.isEnabled)) {
                activeModules.add(module)
            }
        }
        if (activeModules.size > 1) activeModules.sortWith(ModuleNameComparator())
        for (module in activeModules) {
            val on = module.isEnabled
            keybindList.addRow(module.name, KeyBinds.displayName(module.keyCode), if (on) BACKGROUND_COLOR else 0, TEXT_COLOR)
        }
    }

    private fun computeStateKey(): Int {
        var key = 1
        for (module in ModuleRegistry.modules) {
            if (KeyBinds.isValid(module.keyCode)) {
                // A rolling hash with multiplier 31 over bound modules in registry order, where
                // Int overflow simply wraps. For example, one enabled module with key 82 gives (31
                // + 82)*31 + 1 = 3504.
                key = key * 31 + module.keyCode
                key = key * 31 + (if (module.isEnabled) 1 else 0)
            }
        }
        return key
    }

    private class ModuleNameComparator : Comparator<Module> {
        /**
         * compareValues uses natural String order, so at the same position uppercase letters sort
         * before lowercase ones.
         */
        override fun compare(o1: Module, o2: Module): Int = compareValues(o1.name, o2.name)
    }

    private companion object {
        private const val BACKGROUND_COLOR = -0x4F7301
        private const val TEXT_COLOR = -0x1
    }
}
