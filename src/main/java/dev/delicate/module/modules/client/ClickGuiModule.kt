package dev.delicate.module.modules.client

import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.gui.Animator
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.KeybindSetting
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.Setting
import dev.delicate.module.setting.visibleIfSetting
import kotlin.math.roundToInt

/**
 * The ClickGUI's own settings: its size, density, particles and behaviour.
 *
 * Everything is grouped into two pages, "Layout" and "Particles".
 */
class ClickGuiModule : Module(
    "ClickGUI",
    "Size, density, particles and behaviour of the ClickGUI",
    ModuleCategory.CLIENT,
    0,
    false
) {

    /**
     * Declared first because every setting below passes tabs into visibleIfSetting. Kotlin
     * initialises properties in order, so moving this lower would hand them an uninitialised page
     * setting.
     */
    val tabs: OptionSetting = pageSetting(LAYOUT_TAB, PARTICLES_TAB)
    val openKey: KeybindSetting = visibleIfSetting(
        keybindSetting("Open Key", "The key that opens and closes the GUI; cleared, it is Right Shift", 229),
        tabs, LAYOUT_TAB
    )

    /** "Classic" is the original look: filled headers, no icons. "Modern" is the flat look. */
    val look: OptionSetting = visibleIfSetting(
        enumSetting(
            "Look", listOf(CLASSIC_LOOK, MODERN_LOOK), 0,
            "Classic is the original look, with filled headers and no icons. Modern is the flat look with icons"
        ),
        tabs, LAYOUT_TAB
    )
    /**
     * Private, and read through guiScale. Changes go through roundScale to stay at two decimals.
     */
    private val scale: FloatSetting = visibleIfSetting(
        floatSetting("Scale", "Size of the whole GUI, on top of Minecraft's GUI scale; held down to what fits the screen, and with Fit To Screen to what fits every column while text stays readable", 1.0f, 0.5f, 1.5f),
        tabs, LAYOUT_TAB
    )
    val columnWidth: IntSetting = visibleIfSetting(intSetting("Width", "Width of each category column", 110, 90, 180), tabs, LAYOUT_TAB)
    val rowHeight: IntSetting = visibleIfSetting(intSetting("Row Height", "Height of module and setting rows", 16, 12, 22), tabs, LAYOUT_TAB)
    /**
     * A percentage of the screen height, 25 to 100, not a pixel count.
     */
    val maxHeight: IntSetting = visibleIfSetting(intSetting("Max Height", "How far down a column reaches before it scrolls, as a percentage of the screen", 70, 25, 100), tabs, LAYOUT_TAB)

    /** Corner radius of the windows and columns. */
    val rounding: IntSetting = visibleIfSetting(intSetting("Rounding", "Corner radius of the columns and windows", 4, 0, 12), tabs, LAYOUT_TAB)

    /** How dark the world behind the GUI goes. */
    val dim: IntSetting = visibleIfSetting(intSetting("Dim", "How much the world behind the GUI is darkened", 144, 0, 255), tabs, LAYOUT_TAB)

    /**
     * Shrink the GUI until every column fits side by side. Text may not go below a size that stays
     * readable, so past that the columns overlap and the one you click comes to the front.
     */
    val fitToScreen: BooleanSetting = visibleIfSetting(
        boolSetting(
            "Fit To Screen", "Shrink the GUI until every column fits side by side, down to a size text stays readable at; past that the columns overlap, and the one you click comes to the front",
            true
        ), tabs, LAYOUT_TAB
    )

    /** "Accent" fills the column header with the accent; "Minimal" keeps it quiet, with an accent icon. */
    val header: OptionSetting = visibleIfSetting(
        enumSetting("Header", listOf(MINIMAL_HEADER, ACCENT_HEADER), 0, "Quiet column headers with an accent icon, or headers filled with the accent"),
        tabs, LAYOUT_TAB
    ) { isHeaderVisible(this) }

    /** An icon beside each category and tab. */
    val icons: BooleanSetting = visibleIfSetting(boolSetting("Icons", "An icon beside each category and tab", true), tabs, LAYOUT_TAB
    ) { isIconsVisible(this) }

    /** Ease the GUI up into place when it opens. */
    val openAnimation: BooleanSetting = visibleIfSetting(boolSetting("Open Animation", "Ease the GUI up into place when it opens", true), tabs, LAYOUT_TAB)

    /** Show a module's description when hovering it. */
    val tooltips: BooleanSetting = visibleIfSetting(boolSetting("Tooltips", "Show a module's description when hovering it", true), tabs, LAYOUT_TAB)

    /** Show each module's key on its row. */
    val showBinds: BooleanSetting = visibleIfSetting(boolSetting("Show Binds", "Show each module's key on its row", true), tabs, LAYOUT_TAB)

    /**
     * Master switch for the Particles page. Every other particle setting hides while this is off.
     */
    val particles: BooleanSetting = visibleIfSetting(boolSetting("Particles", "Particles drifting behind the panels", true), tabs, PARTICLES_TAB)
    /**
     * The order of this list fixes the indices that the visibility checks compare against: Dots is
     * 0, Triangles is 1 and Network is 2. Reordering or inserting an entry changes which settings
     * show for each style.
     */
    val particleStyle: OptionSetting = visibleIfSetting(
        enumSetting("Style", listOf("Dots", "Triangles", "Network"), 0, "Shape particles are drawn as"), tabs, PARTICLES_TAB
    ) { isParticleStyleVisible(this) }

    /** How many particles drift. */
    val particleCount: IntSetting = visibleIfSetting(intSetting("Count", "How many particles", 15, 1, 60), tabs, PARTICLES_TAB
    ) { isParticleCountVisible(this) }

    /** Size of each particle in pixels. */
    val particleSize: IntSetting = visibleIfSetting(intSetting("Size", "Size of each particle in pixels", 3, 1, 6), tabs, PARTICLES_TAB
    ) { isParticleSizeVisible(this) }

    /** How fast particles travel, in pixels per second. */
    val particleSpeed: IntSetting = visibleIfSetting(intSetting("Speed", "How fast particles travel, in pixels per second", 400, 50, 900), tabs, PARTICLES_TAB
    ) { isParticleSpeedVisible(this) }

    /** A fading line behind each dot. */
    val trails: BooleanSetting = visibleIfSetting(boolSetting("Trails", "A fading line behind each particle", true), tabs, PARTICLES_TAB
    ) { isTrailsVisible(this) }
    /**
     * The default is already the maximum of 24, so trails start out as long as they can be.
     */
    val trailLength: IntSetting = visibleIfSetting(intSetting("Trail Length", "How long the trails are", 24, 4, 24), tabs, PARTICLES_TAB
    ) { isTrailLengthVisible(this) }

    /** Particles that fly at the cursor circle it before moving on. */
    val cursorOrbit: BooleanSetting = visibleIfSetting(boolSetting(
        "Cursor Orbit", "Particles that fly at the cursor circle it before moving on",
        true
    ), tabs, PARTICLES_TAB) { isCursorOrbitVisible(this) }

    /** How long each triangle lasts before fading and respawning. */
    val particleLife: IntSetting = visibleIfSetting(intSetting("Life", "How long each triangle lasts before fading and respawning, in milliseconds", 2500, 500, 8000), tabs, PARTICLES_TAB) { isParticleLifeVisible(this) }
    val connectDistance: IntSetting = visibleIfSetting(intSetting("Connect Distance", "How close two particles must be before a line is drawn between them", 90, 30, 250), tabs, PARTICLES_TAB) { isConnectDistanceVisible(this) }

    /**
     * A press of the Open Key (queued by the registry while no screen is open) toggles the module.
     * While on, the GUI is shown from the next tick, after the chat screen a `.toggle` came from
     * has closed; turned off, the GUI closes.
     */
    override fun onLoad() {
        onEventPersistent<MinecraftTickEvent> {
            if (openKey.consumePresses()) toggle()
            if (isEnabled && mc.gui.screen() !is Animator) mc.gui.setScreen(Animator())
        }
    }

    override fun onDisable() {
        (mc.gui.screen() as? Animator)?.takeUnless { it.removing }?.onClose()
    }

    /** The GUI's size multiplier, on top of Minecraft's GUI scale. */
    val guiScale: Float
        get() = scale.value

    /** Whether the setting changes the size of the columns. */
    fun isLayoutSetting(setting: Setting<*>): Boolean = setting === scale || setting === columnWidth || setting === rowHeight || setting === maxHeight

    /**
     * Compares by identity, so only this exact instance matches, not another setting with the same
     * name.
     */
    fun isScaleSetting(setting: Setting<*>): Boolean = setting === scale

    /** Round the scale to two decimals. */
    fun roundScale() {
        // Rounds to two decimals by scaling to hundredths, for example 1.2345 becomes 123.45,
        // rounds to 123, then comes back as 1.23. The 0.5 to 1.5 range keeps the product far from
        // Int overflow.
        scale.value = (scale.value * 100).roundToInt() / 100f
    }

    /** The two "looks": the original filled columns, and the flat ones. */
    fun getClassic(): Boolean = look.selected == CLASSIC_LOOK
    /**
     * Classic never shows icons, whatever the Icons toggle holds, so both checks must pass.
     */
    fun showIcons(): Boolean = !getClassic() && icons.value
    /**
     * True only for Accent. Minimal is the default (index 0), so headers start out quiet.
     */
    fun getHeader(): Boolean = header.selected == ACCENT_HEADER

    /**
     * The option lists above are built from these same labels, and selected is compared against
     * them. Renaming one here changes the label and the comparison together.
     */
    companion object {
        const val LAYOUT_TAB = "Layout"
        const val PARTICLES_TAB = "Particles"
        const val CLASSIC_LOOK = "Classic"
        const val MODERN_LOOK = "Modern"
        const val ACCENT_HEADER = "Accent"
        const val MINIMAL_HEADER = "Minimal"

        /**
         * Nullable. Callers must handle the case where the registry returns no instance.
         */
        fun getInstance(): ClickGuiModule? = ModuleRegistry.findModuleByClass(ClickGuiModule::class.java)

        /**
         * Header and Icons only show for the Modern look, in line with showIcons ignoring the
         * toggle under Classic.
         */
        private fun isHeaderVisible(c: ClickGuiModule): Boolean = !c.getClassic()

        private fun isIconsVisible(c: ClickGuiModule): Boolean = !c.getClassic()

        private fun isParticleStyleVisible(c: ClickGuiModule): Boolean = c.particles.value

        private fun isParticleCountVisible(c: ClickGuiModule): Boolean = c.particles.value

        private fun isParticleSizeVisible(c: ClickGuiModule): Boolean = c.particles.value

        private fun isParticleSpeedVisible(c: ClickGuiModule): Boolean = c.particles.value

        /**
         * Trails and Cursor Orbit only show for Dots (index 0).
         */
        private fun isTrailsVisible(c: ClickGuiModule): Boolean = c.particles.value && c.particleStyle.value == 0

        /**
         * Trail Length needs Trails on as well, so it hides whenever Trails would hide.
         */
        private fun isTrailLengthVisible(c: ClickGuiModule): Boolean = c.particles.value && c.trails.value && c.particleStyle.value == 0

        private fun isCursorOrbitVisible(c: ClickGuiModule): Boolean = c.particles.value && c.particleStyle.value == 0

        /**
         * Life only applies to Triangles (index 1).
         */
        private fun isParticleLifeVisible(c: ClickGuiModule): Boolean = c.particles.value && c.particleStyle.value == 1

        /**
         * Connect Distance only applies to Network (index 2).
         */
        private fun isConnectDistanceVisible(c: ClickGuiModule): Boolean = c.particles.value && c.particleStyle.value == 2
    }
}
