package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.events.HudRenderEvent
import dev.delicate.gui.HudEditor
import dev.delicate.gui.ThemeColors
import dev.delicate.hud.HudContext
import dev.delicate.hud.HudElement
import dev.delicate.hud.parts.AlertsHud
import dev.delicate.hud.parts.ArmorHud
import dev.delicate.hud.parts.ArrayListHud
import dev.delicate.hud.parts.CombatHud
import dev.delicate.hud.parts.CompassHud
import dev.delicate.hud.parts.CooldownHud
import dev.delicate.hud.parts.CoordsHud
import dev.delicate.hud.parts.CounterHud
import dev.delicate.hud.parts.DurabilityHud
import dev.delicate.hud.parts.EffectsHud
import dev.delicate.hud.parts.EntityListHud
import dev.delicate.hud.parts.HoleHud
import dev.delicate.hud.parts.InfoHud
import dev.delicate.hud.parts.InventoryHud
import dev.delicate.hud.parts.KeybindsHud
import dev.delicate.hud.parts.KeystrokesHud
import dev.delicate.hud.parts.LagHud
import dev.delicate.hud.parts.PlayerViewPart
import dev.delicate.hud.parts.PopsPart
import dev.delicate.hud.parts.QueuePart
import dev.delicate.hud.parts.RadarPart
import dev.delicate.hud.parts.TextPart
import dev.delicate.hud.parts.Watermark
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIf

/**
 * Registered as visible and enabled by default, so the HUD draws from first launch without a
 * keypress.
 */
class HudModule : Module(
    name = "HUD",
    description = "Draws the module list, the watermark and the on-screen readouts",
    category = ModuleCategory.RENDER,
    hiddenByDefault = false,
    enabledByDefault = true
) {

    val background = boolSetting("Background", "Draw a panel behind each element", true)
    val backgroundColor = colorSetting("Background Color", default = ModColor(10, 10, 20, 170))
    val rounding = intSetting("Rounding", "Corner radius of the element panels", 4, min = 0, max = 10)
    val outline = boolSetting("Outline", "Draw a line one pixel wide around each panel", true).visibleIf { background.value }
    val outlineColor = colorSetting("Outline Color", default = ModColor(255, 255, 255, 28)).visibleIf { background.value && outline.value }
    val labelColor = colorSetting("Label Color", default = ModColor(170, 170, 170, 255))
    val valueColor = colorSetting("Value Color", default = ModColor(255, 255, 255, 255))

    /**
     * Elements render in this list order on every frame, all sharing the same context values.
     */
    private val elements: List<HudElement> = listOf(
        Watermark(this),
        ArrayListHud(this),
        InfoHud(this),
        CoordsHud(this),
        ArmorHud(this),
        CounterHud(this),
        InventoryHud(this),
        EffectsHud(this),
        RadarPart(this),
        KeybindsHud(this),
        LagHud(this),
        QueuePart(this),
        DurabilityHud(this),
        KeystrokesHud(this),
        EntityListHud(this),
        PlayerViewPart(this),
        CombatHud(this),
        PopsPart(this),
        HoleHud(this),
        CooldownHud(this),
        AlertsHud(this),
        CompassHud(this),
        TextPart(this),
    )

    /**
     * One context is reused for every frame. Its fields are overwritten before any element
     * renders, so elements never see stale styling.
     */
    private val hud = HudContext()

    init {
        // A reset in the HUD editor returns every setting of this module to its default value.
        HudEditor.addResetAction { settings.forEach { it.reset() } }
    }

    override fun onEnable() {
        // The handler is tied to this module. Frames with no player, such as the title screen,
        // draw nothing.
        EventBus.register<HudRenderEvent>(this) { event ->
            if (mc.player == null) return@register

            // Settings are copied in on every frame, so edits show up at once without toggling the
            // module.
            hud.background = background.value
            hud.backgroundColor = backgroundColor.computeColor().argb
            hud.rounding = rounding.value
            hud.outline = outline.value
            hud.outlineColor = outlineColor.computeColor().argb
            hud.labelColor = labelColor.computeColor().argb
            hud.valueColor = valueColor.computeColor().argb
            // The accent follows the GUI theme instead of a setting of this module.
            hud.accentColor = ThemeColors.INSTANCE.colorSix.argb

            val font = mc.font
            // Sizes are in GUI-scaled units, so element layout follows the game's GUI scale, not
            // raw pixels.
            val screenWidth = mc.window.guiScaledWidth
            val screenHeight = mc.window.guiScaledHeight

            elements.forEach { it.render(event.graphics, font, screenWidth, screenHeight, hud) }
        }
    }
}
