/*
 * Keeps the single list of modules and routes raw key and mouse input to their binds. loadModules
 * fills the list by package scan and must run first, since every lookup and the input paths work
 * on that list. dispatchInput handles presses and releases for module binds and for every
 * KeybindSetting. Hold binds enable a module and park it in pendingModules until dispatchInput
 * sees the release or updateActive finds the hold is over. The module/setting bind pairs are built
 * once and then reused from cachedSettingPairs.
 */
package dev.delicate.module

import dev.delicate.module.modules.client.ChatNotifications
import dev.delicate.module.modules.render.HudModule
import dev.delicate.module.setting.KeyBinds
import dev.delicate.module.setting.KeybindSetting
import dev.delicate.util.ClassScanner
import net.minecraft.client.Minecraft

object ModuleRegistry {
    private val moduleList = mutableListOf<Module>()
    /**
     * Keyed by each module's exact runtime class, which gives findModuleByClass a direct lookup
     * before its slower scan.
     */
    private val modulesByClass = HashMap<Class<*>, Module>()
    // Modules enabled by a hold bind; they are disabled again once the key is released
    private val pendingModules = HashSet<Module>()
    /**
     * Stays null until getSettingPairs first runs with a non-empty module list; after that the
     * same list is returned.
     */
    private var cachedSettingPairs: List<Pair<Module, KeybindSetting>>? = null

    val modules: List<Module>
        get() = moduleList

    fun loadModules() {
        // Sorted by name, so iteration and key handling follow alphabetical module order.
        moduleList.addAll(ClassScanner.scanPackage("dev.delicate.module.modules", Module::class.java).sortedBy { it.name })
        for (i in moduleList) modulesByClass[i.javaClass] = i
        // onLoad runs only after the class map is filled, so lookups made from onLoad can find any
        // scanned module.
        for (i in moduleList) i.onLoad()
        findModuleByClass(HudModule::class.java)?.enable()
        findModuleByClass(ChatNotifications::class.java)?.enable()
    }

    fun handleKey(minecraft: Minecraft, keyCode: Int, action: Int, modifiers: Int) {
        dispatchInput(minecraft, keyCode, false, action, modifiers)
    }

    fun handleMouse(minecraft: Minecraft, button: Int, action: Int, modifiers: Int) {
        dispatchInput(minecraft, button, true, action, modifiers)
    }

    private fun dispatchInput(minecraft: Minecraft, code: Int, mouse: Boolean, action: Int, modifiers: Int) {
        // Action 0 is a release and 1 a press; any other value, such as a repeat, falls through
        // and does nothing.
        if (action == 0) {
            // Releasing the key drops every held module bound to it and disables the ones still
            // enabled.
            pendingModules.removeIf { module ->
                val active = KeyBinds.matches(module.keyCode, code, mouse)
                if (active && module.isEnabled) module.disable()
                active
            }
            for (pair in getSettingPairs()) {
                val setting = pair.second
                if (KeyBinds.matches(setting.value.toInt(), code, mouse)) setting.release()
            }
            return
        }
        // Presses are ignored while a screen is open.
        if (action == 1 && minecraft.gui.screen() == null) {
            for (pair in getSettingPairs()) {
                val setting = pair.second
                if (KeyBinds.matches(setting.value.toInt(), code, mouse)) setting.press()
            }
            // Binds with modifiers take precedence over the same key bound without them
            val bits = KeyBinds.modifierBits(modifiers)
            // For example, with module A on Ctrl+K and B on plain K, pressing Ctrl+K sets target
            // to the Ctrl bits and only A acts. Pressing Ctrl+J with only plain J bound leaves
            // target at 0, so the plain bind still fires.
            val active = bits != 0 && moduleList.any { KeyBinds.matches(it.keyCode, code, mouse) && KeyBinds.modifiersOf(it.keyCode) == bits }
            val target = if (active) bits else 0
            for (module in moduleList) {
                val key = module.keyCode
                if (!KeyBinds.matches(key, code, mouse) || KeyBinds.modifiersOf(key) != target) continue
                if (KeyBinds.isHold(key)) {
                    if (!module.isEnabled) module.enable()
                    pendingModules.add(module)
                } else {
                    module.toggle()
                }
            }
        }
    }

    fun updateActive(minecraft: Minecraft) {
        if (pendingModules.isEmpty()) return
        pendingModules.removeIf { module ->
            val key = module.keyCode
            // Also clears entries that were disabled elsewhere, lost their hold flag, or whose key
            // is no longer down, so a missed release event cannot leave a module stuck on.
            val stale = !module.isEnabled || !KeyBinds.isHold(key) || !KeyBinds.isPressed(key)
            if (stale && module.isEnabled) module.disable()
            stale
        }
    }

    fun findModule(name: String): Module? = moduleList.firstOrNull { it.name.equals(name, ignoreCase = true) }

    /**
     * Lists every bind already on this key: the module name for its main bind, or module plus
     * setting name for other keybind settings. exclude leaves out the setting being edited.
     */
    fun getBindingLabels(keyCode: Int, exclude: KeybindSetting? = null): List<String> {
        if (!KeyBinds.isValid(keyCode) || moduleList.isEmpty()) return emptyList()
        return getSettingPairs().filter { it.second !== exclude && KeyBinds.sameBind(it.second.value.toInt(), keyCode) }
            .map { if (it.second === it.first.bindSetting) it.first.name else "${it.first.name} ${it.second.name}" }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Module> findModuleByClass(cls: Class<T>): T? {
        val cached = modulesByClass[cls]
        if (cached != null) return cached as T
        // Falls back to the first module that is an instance of cls, so a superclass or interface
        // still finds a match.
        return moduleList.firstOrNull { cls.isInstance(it) } as? T
    }

    inline fun <reified T : Module> findModuleOfType(): T? = findModuleByClass(T::class.java)

    private fun getSettingPairs(): List<Pair<Module, KeybindSetting>> {
        if (moduleList.isEmpty()) return emptyList()
        cachedSettingPairs?.let { return it }
        val pairs = moduleList.flatMap { module ->
            (module.settings + listOfNotNull(module.bindSetting)).filterIsInstance<KeybindSetting>().map { module to it }
        }
        cachedSettingPairs = pairs
        return pairs
    }
}
