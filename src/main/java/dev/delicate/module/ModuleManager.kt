package dev.delicate.module

import dev.delicate.module.modules.client.Notifications
import dev.delicate.module.modules.render.HudModule
import dev.delicate.module.setting.Binds
import dev.delicate.module.setting.KeybindSetting
import dev.delicate.util.ClassScanner
import net.minecraft.client.Minecraft
import org.lwjgl.glfw.GLFW

/**
 * Single source of truth for every discovered [Module].
 *
 * - [init] collects all `dev.delicate.module.modules.*` modules via ClassScanner,
 *   sorted by name, then fires [Module.onRegister] on each.
 * - [onKey]/[onMouse] maintain the hold set and fire toggle and hold binds.
 */
object ModuleManager {
    private val modules = mutableListOf<Module>()
    private val byClass = HashMap<Class<*>, Module>()
    private val held = HashSet<Module>()

    fun getModules(): List<Module> = modules

    fun init() {
        modules += ClassScanner.scan("dev.delicate.module.modules", Module::class.java).sortedBy { it.name }
        // byClass is keyed by exact runtime class; getModule falls back to an isInstance scan for
        // supertypes.
        modules.forEach { byClass[it.javaClass] = it }
        // Runs after byClass is filled, so onRegister can look up other modules.
        modules.forEach { it.onRegister() }
        // HudModule and Notifications start enabled.
        getModule(HudModule::class.java)?.enable()
        getModule(Notifications::class.java)?.enable()
    }

    fun onKey(client: Minecraft, code: Int, action: Int, mods: Int) = onInput(client, code, mouse = false, action, mods)

    fun onMouse(client: Minecraft, button: Int, action: Int, mods: Int) = onInput(client, button, mouse = true, action, mods)

    private fun onInput(client: Minecraft, code: Int, mouse: Boolean, action: Int, mods: Int) {
        when (action) {
            // Release is not blocked by an open GUI, so a hold bind let go inside a screen still
            // ends.
            GLFW.GLFW_RELEASE -> held.removeIf { m ->
                val hit = Binds.matches(m.key, code, mouse)
                if (hit && m.enabled) m.disable()
                hit
            }
            GLFW.GLFW_PRESS -> {
                // While a GUI is open, keys belong to it.
                if (client.gui.screen() != null) return
                // Combo binds: if any bind matches the held modifiers exactly, only
                // those fire; otherwise the bare binds on this key fire.
                val mods = Binds.comboMods(mods)
                // Modifier-exact binds win. With both Ctrl+F and bare F bound, Ctrl+F fires only
                // the Ctrl bind; with only bare F bound, Ctrl+F still fires it.
                val exact = mods != 0 && modules.any { Binds.matches(it.key, code, mouse) && Binds.mods(it.key) == mods }
                val want = if (exact) mods else 0
                modules.forEach { m ->
                    val k = m.key
                    if (Binds.matches(k, code, mouse) && Binds.mods(k) == want) {
                        // Hold mode: enable on press, disabled again on release.
                        if (Binds.isHold(k)) {
                            // An already-enabled module is still added to the hold set, so
                            // releasing the key disables it.
                            if (!m.enabled) m.enable()
                            held.add(m)
                        } else {
                            m.toggle()
                        }
                    }
                }
            }
        }
    }

    /**
     * Once a tick, releases any held module whose bind is no longer down, is no
     * longer a hold bind, or whose module was disabled some other way.
     */
    fun tickHeld(client: Minecraft) {
        if (held.isEmpty()) return
        // A module disabled elsewhere leaves the set without a second disable call.
        held.removeIf { m ->
            val gone = !m.enabled || !Binds.isHold(m.key) || !Binds.isDown(m.key)
            if (gone && m.enabled) m.disable()
            gone
        }
    }

    // Individual bind settings across all modules (module bind + every keybind
    // setting). Built once on first use and cached.
    private var keySettings: List<Pair<Module, KeybindSetting>>? = null

    /**
     * Names of the bound keybind settings, other than [except], that share a
     * trigger with [bind]; a module's own bind is listed by the module name alone.
     */
    fun bindClashes(bind: Int, except: KeybindSetting? = null): List<String> {
        if (!Binds.isValid(bind) || modules.isEmpty()) return emptyList()
        // The modules.isEmpty guard keeps this cache from being filled before init. Settings added
        // later are never picked up.
        val all = keySettings ?: modules.flatMap { m ->
            (m.settings + listOfNotNull(m.bind)).filterIsInstance<KeybindSetting>().map { m to it }
        }.also { keySettings = it }
        return all
            .filter { (_, s) -> s !== except && Binds.sameTrigger(s.value.toInt(), bind) }
            .map { (m, s) -> if (s === m.bind) m.name else "${m.name} ${s.name}" }
    }

    /**
     * Case-insensitive; the first match in name order wins.
     */
    fun getByName(name: String): Module? = modules.firstOrNull { it.name.equals(name, true) }

    @Suppress("UNCHECKED_CAST")
    fun <T : Module> getModule(clazz: Class<T>): T? = (byClass[clazz] ?: modules.firstOrNull { clazz.isInstance(it) }) as T?

    inline fun <reified T : Module> get(): T? = getModule(T::class.java)
}
