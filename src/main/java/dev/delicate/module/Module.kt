package dev.delicate.module

import dev.delicate.DelicateMod
import dev.delicate.config.ConfigManager
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.ModuleToggleEvent
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.KeybindSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.RegistryFilterSetting
import dev.delicate.module.setting.Setting
import dev.delicate.module.setting.StringSetting
import dev.delicate.module.setting.TargetType
import dev.delicate.module.setting.onChange
import dev.delicate.module.setting.visibleIf
import dev.delicate.render.ColorMode
import dev.delicate.util.ActionScheduler
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.Minecraft

abstract class Module(
    val name: String,
    val description: String,
    val category: ModuleCategory,
    keyCode: Int = 0,
    private val bindable: Boolean = true,
    hiddenByDefault: Boolean = false,
    /** Switched on at a first start, before any config has been saved. */
    val enabledByDefault: Boolean = false
) {
    val isBindable: Boolean get() = bindable
    val mc: Minecraft get() = DelicateMod.mc

    val settings = mutableListOf<Setting<*>>()
    /**
     * Bind and Hide are kept out of the settings list, so resetSettings leaves them alone and
     * settings does not contain them.
     */
    val bindSetting: KeybindSetting? =
        if (bindable) KeybindSetting("Bind", "Toggles $name. Click, then press a key or a mouse side button; hold Ctrl, Shift or Alt for a combo. Right-click clears it, middle-click switches between toggle and hold", keyCode, true)
        else null
    val hideSetting = BooleanSetting("Hide", "Leave $name out of the HUD's module list while it is on", hiddenByDefault)

    /**
     * Reads 0 for a module that is not bindable; setKeyCode is then a no-op.
     */
    val keyCode: Int
        get() = bindSetting?.value ?: 0

    fun setKeyCode(keyCode: Int) {
        bindSetting?.value = keyCode
    }

    val visibleSettings: List<Setting<*>>
        get() {
            // Hide and Bind are always appended last and ignore their own visibility flag.
            val list = settings.filter { it.isVisible }.toMutableList<Setting<*>>()
            list.add(hideSetting)
            bindSetting?.let { list.add(it) }
            return list
        }

    var isEnabled: Boolean = false
        private set

    /** Whether this module may appear in the HUD's module list. */
    val isVisibleInHud: Boolean get() = !hideSetting.value
    fun setVisibleInHud(visible: Boolean) { hideSetting.value = !visible }

    /**
     * Current selection of this module's "Mode" setting, or null when the module has none.
     */
    open val modeInfo: String?
        get() = (settings.firstOrNull { it is OptionSetting && it.name == "Mode" } as OptionSetting?)
            ?.selected

    open fun onLoad() {}
    open fun onEnable() {}
    open fun onDisable() {}

    open fun handleEvent(event: GameEventType) {}

    fun toggle() {
        if (isEnabled) disable() else enable()
    }

    /**
     * isEnabled is set before onEnable runs so that onEnable can call disable() to back out, and
     * so that a nested enable() returns at once.
     */
    fun enable() {
        if (isEnabled) return
        isEnabled = true
        try {
            onEnable()
        } catch (t: Throwable) {
            // undo whatever onEnable registered before it failed
            isEnabled = false
            EventBus.unregister(this)
            releaseHeldRequests()
            FaultHandler.handleModuleFailure(this, t)
            return
        }
        // When onEnable called disable(), that call already unregistered listeners and posted the
        // "off" event, so nothing more is done here.
        if (!isEnabled) return // onEnable bailed out through disable(); already cleaned up
        ConfigManager.markDirty()
        EventBus.post(ModuleToggleEvent(this, true))
    }

    fun disable() {
        if (!isEnabled) return
        // Cleared before onDisable so that a disable() called from inside onDisable returns early
        // instead of running the cleanup twice.
        isEnabled = false
        try {
            onDisable()
        } catch (t: Throwable) {
            // the cleanup below still runs when onDisable throws
            FaultHandler.handle(this, t)
        }
        // Drops every listener registered through onEvent; listeners from onEventPersistent have a
        // null owner and stay.
        EventBus.unregister(this)
        releaseHeldRequests()
        ConfigManager.markDirty()
        EventBus.post(ModuleToggleEvent(this, false))
    }

    fun resetSettings() {
        settings.forEach { it.reset() }
        ConfigManager.markDirty()
    }

    /**
     * Drops the scheduled actions, rotation target and hotbar requests this module still holds.
     */
    private fun releaseHeldRequests() {
        ActionScheduler.cancel(this)
        RotationManager.removeTarget(this)
        HotbarSwitcher.removeRequest(this)
        HotbarSwitcher.releaseSlot(this)
    }

    /**
     * Registers an event listener not owned by this module, so disabling the module
     * does not unregister it.
     */
    protected inline fun <reified T : Any> onEventPersistent(priority: Int = 0, crossinline function: (T) -> Unit) {
        // A null owner means EventBus.unregister(this) never removes this listener.
        EventBus.register(null, T::class, priority) { function(it) }
    }

    /**
     * Registers an event listener owned by this module; it is unregistered
     * when the module is disabled.
     */
    protected inline fun <reified T : Any> onEvent(priority: Int = 0, crossinline function: (T) -> Unit) {
        EventBus.register(this, T::class, priority) { function(it) }
    }

    /** Re-evaluates visibility of dependent settings when any of the given triggers change. */
    protected fun bindVisibility(vararg triggers: Setting<*>, update: () -> Unit) {
        // update is not run now, only when a trigger changes, so callers must set the initial
        // visibility themselves.
        triggers.forEach { it.onChange(update) }
    }

    /**
     * Each builder appends to settings in call order, so declaration order is the order the
     * settings are listed in.
     */
    protected fun boolSetting(name: String, description: String = "", default: Boolean = false): BooleanSetting {
        val s = BooleanSetting(name, description, default); settings.add(s); return s
    }
    protected fun boolSetting(name: String, defaultValue: Boolean, description: String = "") = boolSetting(name, description, defaultValue)

    protected fun intSetting(name: String, description: String = "", default: Int, min: Int, max: Int): IntSetting {
        val s = IntSetting(name, description, default, min, max); settings.add(s); return s
    }
    protected fun intSetting(name: String, defaultValue: Int, min: Int, max: Int, description: String = "") = intSetting(name, description, defaultValue, min, max)

    protected fun floatSetting(name: String, description: String = "", default: Float, min: Float, max: Float): FloatSetting {
        val s = FloatSetting(name, description, default, min, max); settings.add(s); return s
    }
    protected fun floatSetting(name: String, defaultValue: Float, min: Float, max: Float, description: String = "") = floatSetting(name, description, defaultValue, min, max)

    protected fun colorSetting(name: String, description: String? = "", default: ModColor = ModColor(), mode: ColorMode = ColorMode.CUSTOM): ColorSetting {
        val s = ColorSetting(name, description.orEmpty(), default, mode); settings.add(s); return s
    }
    protected fun colorSetting(name: String, color: ModColor, mode: ColorMode = ColorMode.CUSTOM, description: String = "") = colorSetting(name, description, color, mode)

    /** Free-text setting. */
    protected fun textSetting(name: String, description: String = "", default: String = "", maxLength: Int = 128, masked: Boolean = false): StringSetting {
        val s = StringSetting(name, description, default, maxLength, masked); settings.add(s); return s
    }

    protected fun enumSetting(name: String, options: List<String>, default: Int = 0, description: String = ""): OptionSetting {
        val s = OptionSetting(name, description, options.toTypedArray(), default); settings.add(s); return s
    }

    /**
     * The "Page" setting that picks which group of this module's settings is shown.
     * Pass the pages in their display order.
     */
    protected fun pageSetting(vararg pages: String): OptionSetting =
        enumSetting("Page", pages.toList(), description = "Which group of settings to show")

    /** Set of entity ids. */
    protected fun entitiesSetting(name: String, description: String = "", names: Set<String> = emptySet()): RegistryFilterSetting {
        val s = RegistryFilterSetting(name, description, names); settings.add(s); return s
    }

    /** Set of block ids. */
    protected fun blocksSetting(name: String, description: String = "", names: Set<String> = emptySet()): RegistryFilterSetting {
        val s = RegistryFilterSetting(name, description, names, TargetType.BLOCKS); settings.add(s); return s
    }

    /** Set of item ids. */
    protected fun itemsSetting(name: String, description: String = "", names: Set<String> = emptySet()): RegistryFilterSetting {
        val s = RegistryFilterSetting(name, description, names, TargetType.ITEMS); settings.add(s); return s
    }

    /**
     * Master "Auto Disable" switch backed by one sub-toggle per trigger (see [RemoveReason]).
     * The master shows while [condition] holds; the per-trigger checkboxes show only while
     * [condition] holds and the master is on.
     */
    protected fun leaveDetector(
        default: Boolean = false,
        defaults: Set<RemoveReason> = setOf(RemoveReason.LEAVE, RemoveReason.DEATH),
        condition: () -> Boolean = { true }
    ): LeaveDetector {
        val master = boolSetting("Auto Disable", "Switch off by itself when one of the conditions below happens", default).visibleIf(condition)
        // One checkbox per RemoveReason entry, added right after the master in entries order;
        // with the defaults only LEAVE and DEATH start checked.
        val subs = RemoveReason.entries.associateWith { trigger ->
            boolSetting(trigger.label, trigger.description, trigger in defaults)
                .visibleIf { condition() && master.value }
        }
        return LeaveDetector(master, subs)
    }

    protected fun keybindSetting(name: String, description: String = "", code: Int = 0): KeybindSetting {
        // A description of "Jump key" becomes "Jump key; right-click clears it".
        val s = KeybindSetting(name, if (description.isEmpty()) "Right-click clears it" else "$description; right-click clears it", code); settings.add(s); return s
    }

    /**
     * The plain name is returned, so string templates and logs show it without the category.
     */
    override fun toString() = name
}
