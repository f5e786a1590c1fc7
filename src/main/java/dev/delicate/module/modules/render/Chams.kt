/*
 * Marks entity render states so they get recoloured, using one of two paths picked by the Render
 * setting. In Shader mode each targeted entity gets an opaque colour on one of two mask layers,
 * and compositeShader() later draws those layers with each layer's own ShaderLook. In Model mode
 * it gets a cached ChamsLook, while refresh() writes the shared ChamsRenderer.style at most once
 * per GpuFrame index. decorate() runs for each entity while its render state is built. Totem pops
 * arrive as events, are held as entity ids, and become ghosts the next time decorate() sees that
 * entity.
 */
package dev.delicate.module.modules.render

import dev.delicate.event.events.TotemPopEvent
import dev.delicate.friend.FriendManager
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.EntityListSetting
import dev.delicate.module.setting.EnumSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.Setting
import dev.delicate.module.setting.visibleWhen
import dev.delicate.render.ColorSource
import dev.delicate.render.effect.ChamsGhost
import dev.delicate.render.effect.ChamsLook
import dev.delicate.render.effect.ChamsRenderer
import dev.delicate.render.effect.ChamsStyle
import dev.delicate.render.effect.EntityMask
import dev.delicate.render.effect.ShaderLook
import dev.delicate.render.effect.SilhouetteRenderer
import dev.delicate.render.effect.SilhouetteStyle
import dev.delicate.render.gpu.GpuFrame

import net.minecraft.client.renderer.entity.state.EntityRenderState
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.animal.Animal
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.entity.monster.Monster
import net.minecraft.world.entity.player.Player

class Chams : Module(
    "Chams",
    "Recolours players, crystals and mobs, filled or outlined, through walls if you like",
    Category.RENDER,
    0,
) {
    /**
     * Each integer constant is an index into the list just above it, and is compared with the
     * value of the enum setting built from that list; for example STYLES index 3, "Both", is
     * STYLE_BOTH.
     */
    companion object {
        // Page names
        private const val PAGE_LOOK = "Look"
        private const val PAGE_EFFECTS = "Effects"
        private const val PAGE_TARGETS = "Targets"
        private const val PAGE_RANGES = "Ranges"
        private const val PAGE_COLORS = "Colors"
        private const val PAGE_CRYSTALS = "Crystals"

        /**
         * This order sets the order of the Page choices; index 0, Look, is the default page.
         */
        private val PAGES = listOf(PAGE_LOOK, PAGE_EFFECTS, PAGE_CRYSTALS, PAGE_TARGETS, PAGE_RANGES, PAGE_COLORS)

        private val RENDERS = listOf("Shader", "Model")
        private const val RENDER_SHADER = 0
        /**
         * Only the top byte is set, so OR-ing it into a colour forces alpha to 255 and keeps the
         * RGB bits.
         */
        private const val OPAQUE = 0xFF000000.toInt()

        private val STYLES = listOf("Off", "Fill", "Line", "Both")
        private const val STYLE_OFF = 0
        private const val STYLE_FILL = 1
        private const val STYLE_LINE = 2
        private const val STYLE_BOTH = 3

        private val MODES = listOf("Flat", "Shaded", "Textured")
        /**
         * refresh() uses the Mode value directly as an index into ChamsStyle.Base.entries, so
         * MODES must keep the same order as those entries.
         */
        private const val BASE_SHADED = 1

        private val HIDDEN_MODES = listOf("Off", "Same", "Custom")
        private const val HIDDEN_OFF = 0
        private const val HIDDEN_SAME = 1
        private const val HIDDEN_CUSTOM = 2

        /**
         * Read as an index into ChamsStyle.Pattern.entries in refresh(), so this order must match
         * that enum's order.
         */
        private val PATTERNS = listOf("None", "Scanlines", "Grid", "Sparkle", "Glass")

        private val TARGETS = listOf("Groups", "List")
        private const val TARGETS_GROUPS = 0
        private const val TARGETS_LIST = 1
        /**
         * The lowest share of alpha that fading leaves: an entity right at the camera keeps 15% of
         * its alpha rather than vanishing.
         */
        private const val FADE_FLOOR = 0.15f
    }

    val page = enum_("Page", PAGES, 0, "Which group of settings to show")
    /**
     * Every setting below is shown only while the Page setting is on its section and its extra
     * condition holds; extra defaults to always true.
     */
    private fun <S : Setting<*>> S.on(section: String, extra: () -> Boolean = { true }) =
        visibleWhen(this) { page.current == section && extra() }

    val render = enum_("Render", RENDERS, RENDER_SHADER, "Shader: a glowing outline and tint around the model on screen. Model: recolours the model itself").on(PAGE_LOOK)
    /**
     * Render index 0 is Shader; most Look and Effects settings hide in that mode because only the
     * Model path reads them.
     */
    private fun isShader() = render.value == RENDER_SHADER

    // The shader's own look, hidden on Model.
    val shaderLook = ShaderLook(this, page, PAGE_LOOK, visible = { isShader() })

    // Look
    val mode = enum_("Mode", MODES, BASE_SHADED, "Flat colour, colour with the model's shading, or the real texture tinted").on(PAGE_LOOK) { !isShader() }
    /**
     * Read on both paths: in Shader mode only Off matters, turning on visibleOnly; in Model mode
     * it drives throughWalls and, with Custom, the hidden colours.
     */
    val hidden = enum_("Hidden", HIDDEN_MODES, HIDDEN_SAME, "What shows through walls: nothing, the same colours, or the hidden colour. Shader: Off shows only what you can see").on(PAGE_LOOK)
    val culling = bool("Culling", "Skip back faces, so a model's far side doesn't show through its front", true).on(PAGE_LOOK) { !isShader() }
    val blend = bool("Blend", "Add light instead of covering what is behind: a glowing look", false).on(PAGE_LOOK) { !isShader() }
    val opacity = int_("Opacity", "Opacity of the chams", 140, 20, 255).on(PAGE_LOOK) { !isShader() }
    val lineWidth = int_("Line Width", "Width of Line chams, in pixels", 1, 1, 4).on(PAGE_LOOK) { !isShader() }

    val fade = bool("Fade", "Thin the chams out as things come close to you, so they don't cover what you are fighting", false).on(PAGE_LOOK) { !isShader() }
    /**
     * A share of the range for the entity's kind: with a 128-block range and 50%, fading starts at
     * 64 blocks.
     */
    val fadeRadius = int_("Fade Radius", "Fading starts this far out, as a share of the range, in percent", 50, 5, 100).on(PAGE_LOOK) { !isShader() && fade.value }

    // Effects
    val rim = bool("Rim", "Light the edges that turn away from you", true).on(PAGE_EFFECTS) { !isShader() }
    /**
     * refresh() mutes Rim and Shine by sending a strength of 0 when their toggle is off, so these
     * values are kept but unused.
     */
    val rimStrength = float_("Rim Strength", "How bright the rim gets", 0.6f, 0.05f, 1.0f)
        .on(PAGE_EFFECTS) { !isShader() && rim.value }
    val rimSharpness = int_("Rim Sharpness", "Higher keeps the rim to the very edge", 2, 1, 16)
        .on(PAGE_EFFECTS) { !isShader() && rim.value }

    val shine = bool("Shine", "A band of light sweeping across", true).on(PAGE_EFFECTS) { !isShader() }
    val shineStrength = float_("Shine Strength", "Brightness of the band", 0.45f, 0.05f, 1.0f)
        .on(PAGE_EFFECTS) { !isShader() && shine.value }
    val shineSpeed = float_("Shine Speed", "Sweeps per second", 0.5f, 0.1f, 3.0f)
        .on(PAGE_EFFECTS) { !isShader() && shine.value }
    val shineWidth = float_("Shine Width", "Width of the band", 0.08f, 0.02f, 0.6f)
        .on(PAGE_EFFECTS) { !isShader() && shine.value }

    val pattern = enum_("Pattern", PATTERNS, 0, "Overlay pattern. Glass clears each face's middle and lights its edges, so every part of the model reads as a lit glass block; best with Both, where the lines turn a lighter tint with a soft halo").on(PAGE_EFFECTS) { !isShader() }
    val hologram = bool("Hologram", "See-through middle, solid edges", false).on(PAGE_EFFECTS) { !isShader() }
    val core = float_("Core", "How solid the middle stays", 0.35f, 0.0f, 1.0f)
        .on(PAGE_EFFECTS) { !isShader() && hologram.value }

    val pulse = bool("Pulse", "Breathe the rim and opacity", true).on(PAGE_EFFECTS) { !isShader() }
    val pulseSpeed = float_("Pulse Speed", "Breaths per second", 1.2f, 0.5f, 7.5f)
        .on(PAGE_EFFECTS) { !isShader() && pulse.value }

    val rainbow = bool("Rainbow", "Cycle the colour over time and height", false).on(PAGE_EFFECTS) { !isShader() }
    val rainbowSpeed = float_("Rainbow Speed", "Cycles per second", 0.3f, 0.1f, 1.5f)
        .on(PAGE_EFFECTS) { !isShader() && rainbow.value }

    // End crystals get a shader look of their own, on their own page.
    val crystalShaderLook = ShaderLook(this, page, PAGE_CRYSTALS, prefix = "Crystal ",
        defaults = ShaderLook.Defaults(ovalInset = 60, wobble = 10.0f,
            fill = 0.7f, holoAlpha = 0.5f),
        visible = { isShader() })

    // Targets
    private val targets = enum_("Targets", TARGETS, TARGETS_GROUPS, "Pick by group, or tick exact entity types in a list").on(PAGE_TARGETS)
    /**
     * List mode hides Animals, and routes every listed type that is not a player or crystal into
     * Hostiles.
     */
    private fun isList() = targets.value == TARGETS_LIST

    val players = enum_("Players", STYLES, STYLE_FILL, "How other players are drawn").on(PAGE_TARGETS)
    val self = enum_("Self", STYLES, STYLE_FILL, "How you are drawn in third person; HandChams covers first person").on(PAGE_TARGETS)
    val crystals = enum_("Crystals", STYLES, STYLE_FILL, "How end crystals are drawn").on(PAGE_TARGETS)
    val hostiles = enum_("Hostiles", STYLES, STYLE_OFF, "How hostile mobs are drawn; in List mode, everything that isn't a player or crystal").on(PAGE_TARGETS)
    val animals = enum_("Animals", STYLES, STYLE_OFF, "How animals are drawn").on(PAGE_TARGETS) { !isList() }
    /**
     * Only read in List mode, where types missing from this set are skipped; the local player is
     * checked before this filter and is never skipped by it.
     */
    private val entityList = entities(
        "Entities",
        "Entity types to apply chams to; anything not a player or crystal is drawn as Hostiles",
        setOf("minecraft:player", "minecraft:end_crystal")
    ).on(PAGE_TARGETS) { isList() }
    val pop = enum_("Pop", STYLES, STYLE_OFF, "When a player pops a totem, leave their pose behind rising and fading, drawn this way").on(PAGE_TARGETS)
    /**
     * Stored in milliseconds on ChamsRenderer when a ghost is made; for example 1.5 s becomes
     * 1500.
     */
    val popTime = float_("Pop Time", "Seconds a pop ghost lasts", 1.5f, 0.3f, 4.0f)
        .on(PAGE_TARGETS) { pop.value != STYLE_OFF }

    // Ranges
    val playerRange = int_("Players Range", "Max distance for players", 128, 8, 512).on(PAGE_RANGES)
    val crystalRange = int_("Crystals Range", "Max distance for end crystals", 128, 8, 512).on(PAGE_RANGES)
    val otherRange = int_("Others Range", "Max distance for everything else", 64, 8, 512).on(PAGE_RANGES)

    // Colors
    val friends = bool("Friends", "Draw friends in Friend Color", true).on(PAGE_COLORS)
    /**
     * In Model mode each colour's own alpha is scaled by Opacity; in Shader mode alpha is forced
     * to 255.
     */
    val playerColor = color("Player Color", default = ModColor(255, 80, 80, 255)).on(PAGE_COLORS)
    val selfColor = color("Self Color", default = ModColor(255, 120, 200, 255)).on(PAGE_COLORS) { self.value != STYLE_OFF }
    val friendColor = color("Friend Color", default = ModColor(80, 255, 120, 255), source = ColorSource.FRIEND)
        .on(PAGE_COLORS) { friends.value }
    val crystalColor = color("Crystal Color", default = ModColor(80, 220, 255, 255)).on(PAGE_COLORS)
    val mobColor = color("Mob Color", default = ModColor(255, 170, 0, 255)).on(PAGE_COLORS)
    val animalColor = color("Animal Color", default = ModColor(120, 255, 200, 255)).on(PAGE_COLORS)
    val lineColor = color("Line Color", "Colour of Line chams", ModColor(255, 255, 255, 255)).on(PAGE_COLORS) { !isShader() }
    /**
     * Hidden set to Custom still wins for lines behind walls.
     */
    val ownLineColors = bool("Own Line Colors", "Draw lines in each target's own colour rather than Line Color", false).on(PAGE_COLORS) { !isShader() }
    val hiddenColor = color("Hidden Color", "Colour of everything behind walls", ModColor(170, 90, 255, 255))
        .on(PAGE_COLORS) { !isShader() && hidden.value == HIDDEN_CUSTOM }
    val rimColor = color("Rim Color", default = ModColor(255, 255, 255, 255)).on(PAGE_COLORS) { !isShader() && rim.value }
    val popFill = color("Pop Fill", default = ModColor(255, 255, 255, 120)).on(PAGE_COLORS) { pop.value != STYLE_OFF }
    val popLine = color("Pop Line", default = ModColor(255, 255, 255, 255)).on(PAGE_COLORS) { pop.value != STYLE_OFF }

    // Reused every frame rather than built fresh each time.
    private val shaderStyle = SilhouetteStyle()
    private val crystalStyle = SilhouetteStyle()

    // The cached look for each target so decorate() is a lookup, not math per
    // entity. Rebuilt once per frame.
    private var refreshedFrame = -1L
    /**
     * These hold ChamsLook(0, 0) until refresh() first runs; lookFor() always calls refresh()
     * before reading them.
     */
    private var playerLook = ChamsLook(0, 0)
    private var selfLook = ChamsLook(0, 0)
    private var friendLook = ChamsLook(0, 0)
    private var crystalLook = ChamsLook(0, 0)
    private var mobLook = ChamsLook(0, 0)
    private var animalLook = ChamsLook(0, 0)

    // Ids of players that popped a totem, turned into ghosts the next time their
    // render state is built.
    private val pendingPops = HashSet<Int>()

    override fun onEnable() {
        // The Pop setting is checked when the pop happens; with Pop Off, the pop is not recorded
        // at all.
        onEvent<TotemPopEvent> { event ->
            if (pop.value != STYLE_OFF) pendingPops += event.player.id
        }
    }

    /**
     * Drops pending pops and every live ghost, so enabling again starts with none.
     */
    override fun onDisable() {
        pendingPops.clear()
        ChamsRenderer.ghosts.clear()
    }

    // Marks an entity's render state while it is built: the silhouette colour in
    // Shader mode, the cached look in Model mode. Pending totem pops become ghosts
    // here as well.
    fun decorate(entity: Entity, state: EntityRenderState) {
        // While disabled, nothing is marked and pending pops stay queued.
        if (!enabled) return

        // In Shader mode without SilhouetteRenderer, this falls through to the Model look whenever
        // ChamsRenderer is available.
        if (isShader() && SilhouetteRenderer.available) {
            // Crystals get their own layer so compositeShader() can draw them with the crystal
            // look.
            val layer = if (entity is EndCrystal) EntityMask.CRYSTALS else EntityMask.CHAMS
            shaderColorFor(entity)?.let { state.setData(layer.key, it) }
        } else if (ChamsRenderer.available) {
            lookFor(entity)?.let { state.setData(ChamsRenderer.LOOK, it) }
        }

        // Ghosts need ChamsRenderer on either path; if it is unavailable, pop ids stay in
        // pendingPops.
        if (!ChamsRenderer.available) return
        // remove() is true only when the id was queued, so each recorded pop turns into one ghost.
        if (pendingPops.remove(entity.id)) {
            // Ghosts last for Pop Time.
            ChamsRenderer.ghostMs = (popTime.value * 1000f).toLong()
            // The render state itself is kept as the ghost's pose, drawn with the pop colours.
            ChamsRenderer.ghosts += ChamsGhost(
                baked = state, startedAt = System.currentTimeMillis(), look = popLook()
            )
        }
    }

    // The silhouette colour for one entity, or null to leave it unmasked. Mirrors
    // lookFor(), but returns a single opaque ARGB int rather than a per-layer look.
    private fun shaderColorFor(entity: Entity): Int? {
        // Out-of-range entities stay unmasked even in Shader mode.
        if (!inRange(entity)) return null
        val color = when {
            // The local player is tested first, so neither the List filter nor the friend check
            // touches it.
            entity == mc.player -> selfColor.value.takeIf { self.value != STYLE_OFF }
            // In List mode, unlisted types drop out before any type check.
            isList() && !entityList.has(entity.type) -> null
            entity is Player -> when (players.value) {
                // Any style other than Off just colours the silhouette; Shader mode does not tell
                // Fill, Line and Both apart.
                STYLE_OFF -> null
                else -> if (friends.value && FriendManager.isFriend(entity.uuid)) {
                    friendColor.value
                } else playerColor.value
            }
            entity is EndCrystal -> crystalColor.value.takeIf { crystals.value != STYLE_OFF }
            // In List mode every listed entity left here, animals included, uses Mob Color and the
            // Hostiles style; in Groups mode only Monster does.
            isList() || entity is Monster -> mobColor.value.takeIf { hostiles.value != STYLE_OFF }
            entity is Animal -> animalColor.value.takeIf { animals.value != STYLE_OFF }
            else -> null
        } ?: return null
        // Alpha is dropped: a colour with alpha 120 comes out at 255.
        return color.argb or OPAQUE
    }

    private fun inRange(entity: Entity): Boolean {
        val max = when {
            entity is Player -> playerRange.value.toDouble()
            entity is EndCrystal -> crystalRange.value.toDouble()
            else -> otherRange.value.toDouble()
        }
        // Squared distances avoid a square root: a 64-block range compares against 4096.
        return entity.distanceToSqr(mc.gameRenderer.mainCamera().position()) <= max * max
    }

    // Draws the shader silhouettes for both layers. With Hidden Off, EntityMask is
    // asked for terrain depth so only what is in view gets drawn.
    fun compositeShader() {
        // Computed before the early return, so disabling or switching to Model sends false and
        // withdraws the terrain-depth request for both layers.
        val visibleOnly = enabled && isShader() && hidden.value == HIDDEN_OFF
        EntityMask.wantTerrainDepth(EntityMask.CHAMS, visibleOnly)
        EntityMask.wantTerrainDepth(EntityMask.CRYSTALS, visibleOnly)
        if (!enabled || !isShader()) return

        val style = shaderStyle
        // applyTo() sets the style from the settings, then visibleOnly is set after it, so the
        // Hidden setting decides that field.
        shaderLook.applyTo(style)
        style.visibleOnly = visibleOnly
        SilhouetteRenderer.composite(style, EntityMask.CHAMS)

        val crystal = crystalStyle
        crystalShaderLook.applyTo(crystal)
        crystal.visibleOnly = visibleOnly
        SilhouetteRenderer.composite(crystal, EntityMask.CRYSTALS)
    }

    private fun lookFor(entity: Entity): ChamsLook? {
        // Runs first so the cached looks and the shared style match this frame's settings.
        refresh()
        val camera = mc.gameRenderer.mainCamera().position()
        val distanceSq = entity.distanceToSqr(camera)
        val max = when {
            entity is Player -> playerRange.value.toDouble()
            entity is EndCrystal -> crystalRange.value.toDouble()
            else -> otherRange.value.toDouble()
        }
        // Same range rule as inRange(), kept inline because distanceSq is reused for fading.
        if (distanceSq > max * max) return null

        val look = baseLook(entity) ?: return null
        if (!fade.value) return look
        // With max 128 and radius 50, start is 64: an entity at 32 blocks keeps 0.5 of its alpha,
        // and one at 8 blocks gets 0.125, raised to the 0.15 floor.
        val start = max * fadeRadius.value / 100.0
        val distance = kotlin.math.sqrt(distanceSq)
        // At or beyond the start distance, the look is returned unscaled.
        if (distance >= start) return look
        return look.faded((distance / start).toFloat().coerceAtLeast(FADE_FLOOR))
    }

    // Which cached look covers an entity, or null to leave it alone.
    private fun baseLook(entity: Entity): ChamsLook? {
        val look = when {
            entity == mc.player -> selfLook
            // This return leaves the function, so unlisted types get no look.
            isList() && !entityList.has(entity.type) -> return null
            entity is Player -> if (friends.value && FriendManager.isFriend(entity.uuid)) friendLook else playerLook
            entity is EndCrystal -> crystalLook
            // In List mode every listed type that is not a player or crystal uses the hostile
            // look, whatever its class.
            isList() -> mobLook
            entity is Monster -> mobLook
            entity is Animal -> animalLook
            else -> return null
        }
        // A target set to Off has neither fill nor line, so it gets null and is left alone.
        return look.takeIf { it.fill || it.line }
    }

    private fun refresh() {
        val frame = GpuFrame.index
        if (frame == refreshedFrame) return
        refreshedFrame = frame

        // One style object is shared by every look, so per-target settings can only differ through
        // ChamsLook.
        val style = ChamsRenderer.style
        style.base = ChamsStyle.Base.entries[mode.value]
        style.throughWalls = hidden.value != HIDDEN_OFF
        style.cull = culling.value
        style.additive = blend.value
        style.lineWidth = lineWidth.value
        style.rimStrength = if (rim.value) rimStrength.value else 0.0f
        style.rimPower = rimSharpness.value
        style.rimColor = rimColor.value.rgb
        style.shineStrength = if (shine.value) shineStrength.value else 0.0f
        style.shineSpeed = shineSpeed.value
        style.shineWidth = shineWidth.value
        style.pattern = ChamsStyle.Pattern.entries[pattern.value]
        // With Hologram off, core is 1.0, the fully solid middle.
        style.core = if (hologram.value) core.value else 1.0f
        style.pulse = pulse.value
        style.pulseSpeed = pulseSpeed.value
        style.rainbow = rainbow.value
        style.rainbowSpeed = rainbowSpeed.value

        playerLook = look(playerColor.value, players.value)
        selfLook = look(selfColor.value, self.value)
        // Friends follow the Players style and differ only in colour.
        friendLook = look(friendColor.value, players.value)
        crystalLook = look(crystalColor.value, crystals.value)
        mobLook = look(mobColor.value, hostiles.value)
        animalLook = look(animalColor.value, animals.value)
    }

    /**
     * Fill and line come from the style index. A Custom hidden mode replaces both hidden colours;
     * otherwise hidden fill copies the visible colour, and hidden lines follow the line colour
     * choice.
     */
    private fun look(color: ModColor, style: Int) = ChamsLook(
        visible = argb(color),
        hidden = if (hidden.value == HIDDEN_CUSTOM) argb(hiddenColor.value) else argb(color),
        lineVisible = if (ownLineColors.value) argb(color) else argb(lineColor.value),
        lineHidden = if (hidden.value == HIDDEN_CUSTOM) argb(hiddenColor.value)
            else if (ownLineColors.value) argb(color) else argb(lineColor.value),
        fill = style == STYLE_FILL || style == STYLE_BOTH,
        line = style == STYLE_LINE || style == STYLE_BOTH,
    )

    /**
     * Pop ghosts ignore Hidden and Own Line Colors, using one fill and one line colour both in
     * view and behind walls, but Opacity still scales their alpha.
     */
    private fun popLook() = ChamsLook(
        visible = argb(popFill.value), hidden = argb(popFill.value),
        lineVisible = argb(popLine.value), lineHidden = argb(popLine.value),
        fill = pop.value == STYLE_FILL || pop.value == STYLE_BOTH,
        line = pop.value == STYLE_LINE || pop.value == STYLE_BOTH,
    )

    /**
     * Only alpha is scaled, so faded chams keep their hue.
     */
    private fun ChamsLook.faded(left: Float) = ChamsLook(
        visible = scale(visible, left), hidden = scale(hidden, left),
        lineVisible = scale(lineVisible, left), lineHidden = scale(lineHidden, left),
        fill = fill, line = line,
    )

    private fun scale(argb: Int, left: Float): Int {
        // ushr reads alpha as 0 to 255 without sign: alpha 140 at 0.5 gives 70, with the fraction
        // dropped by toInt().
        val a = ((argb ushr 24).toFloat() * left).toInt()
        return (a shl 24) or (argb and 0xFFFFFF)
    }

    private fun argb(color: ModColor): Int {
        // The colour carries its own opacity; the Opacity setting scales it
        // rather than replacing it.
        val a = color.a * opacity.value / 255
        return (a shl 24) or color.rgb
    }
}
