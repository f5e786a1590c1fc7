/*
 * Draws coloured overlays on entities in one of two ways, picked by the Render setting. applyChams
 * tags each entity's render state: the Shader mode stores an opaque ARGB colour under a
 * RenderEffects key, and the Model mode stores a ChamsColors look under ChamsEffect's key.
 * updateEffects then runs the shader silhouettes once the states are tagged. The Model looks are
 * rebuilt from the settings at most once per frame tick by updateSettings, which also copies the
 * effect options into ChamsEffect's settings. Player ids from PlayerActionEvent wait in popIds and
 * become fading ghost instances the next time that player's state is tagged.
 */
package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.events.PlayerActionEvent
import dev.delicate.friend.EnemyRegistry
import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.Setting
import dev.delicate.module.setting.visibleIf
import dev.delicate.render.ColorMode
import dev.delicate.render.effect.ChamsColors
import dev.delicate.render.effect.ChamsEffect
import dev.delicate.render.effect.EffectInstance
import dev.delicate.render.effect.EffectSettings
import dev.delicate.render.effect.EffectSettings2
import dev.delicate.render.effect.RenderEffects
import dev.delicate.render.effect.SilhouetteRenderer
import dev.delicate.render.effect.SilhouetteSettings
import dev.delicate.render.gpu.FrameTicker
import net.minecraft.client.renderer.entity.state.EntityRenderState
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.animal.Animal
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.entity.monster.Monster
import net.minecraft.world.entity.player.Player
import kotlin.math.sqrt

/**
 * Every setting belongs to one page of the page selector through withVisibility. Some settings
 * also show only in one render mode, because the two modes read different settings: the Shader
 * path uses lookEffect, crystalEffect, the modes, ranges and colours, and the Model path uses the
 * rest.
 */
class ChamsModule : Module(
    name = "Chams",
    description = "Recolours players, crystals and mobs, filled or outlined, through walls if you like",
    category = ModuleCategory.RENDER,
    0
) {
    /**
     * Property initialisers run in declaration order, so this must stay above lookEffect and
     * crystalEffect, which receive it when they are built. withVisibility compares its selected
     * name with the page constants.
     */
    val pageSetting = enumSetting("Page", pageNames, 0, "Which group of settings to show")
    val renderMode = enumSetting(
        "Render", renderModeNames, 0,
        "Shader: a glowing outline and tint around the model on screen. " +
                "Model: recolours the model itself"
    ).withVisibility(lookGroup)

    /**
     * Its applyTo fills entityState in updateEffects, so its options reach only the Shader path.
     */
    val lookEffect = EffectSettings2(
        this, pageSetting, lookGroup,
        visibleWhen = { isShaderMode() }
    )

    /**
     * Its index picks EffectSettings.Shading.entries directly in updateSettings, so the names here
     * must follow the order of those entries.
     */
    val modelMode = enumSetting(
        "Mode", shadeModeNames, shadedIndex,
        "Flat colour, colour with the model's shading, or the real texture tinted"
    ).withVisibility(lookGroup) { !isShaderMode() }
    /**
     * Off clears hiddenPass and Custom switches makeLook to Hidden Color. In Shader mode, Off is
     * also the only value that sets animate in updateEffects.
     */
    val hiddenMode = enumSetting(
        "Hidden", hiddenModeNames, hiddenSameIndex,
        "What shows through walls: nothing, the same colours, or the hidden colour. " +
                "Shader: Off shows only what you can see"
    ).withVisibility(lookGroup)
    /**
     * Copied into visiblePass in updateSettings.
     */
    val culling = boolSetting(
        "Culling",
        "Skip back faces, so a model's far side doesn't show through its front", true
    ).withVisibility(lookGroup) { !isShaderMode() }
    /**
     * Copied into sorted in updateSettings.
     */
    val blend = boolSetting(
        "Blend",
        "Add light instead of covering what is behind: a glowing look", false
    ).withVisibility(lookGroup) { !isShaderMode() }
    /**
     * toArgb scales every Model colour's alpha by this out of 255; the Shader colours ignore it.
     */
    val opacity = intSetting("Opacity", "Opacity of the chams", 140, 20, 255)
        .withVisibility(lookGroup) { !isShaderMode() }
    /**
     * Copied into steps in updateSettings.
     */
    val lineWidth = intSetting("Line Width", "Width of Line chams, in pixels", 1, 1, 4)
        .withVisibility(lookGroup) { !isShaderMode() }
    val fade = boolSetting(
        "Fade",
        "Thin the chams out as things come close to you, so they don't cover what you are fighting",
        false
    ).withVisibility(lookGroup) { !isShaderMode() }
    /**
     * Example: Players Range 128 at 50 percent starts the fade 64 blocks out; see getLook.
     */
    val fadeRadius = intSetting(
        "Fade Radius", "Fading starts this far out, as a share of the range, in percent", 50, 5, 100
    ).withVisibility(lookGroup) { !isShaderMode() && fade.value }

    // Effects
    val rim = boolSetting("Rim", "Light the edges that turn away from you", true)
        .withVisibility(effectsGroup) { !isShaderMode() }
    /**
     * The rim, shine, pulse and rainbow settings below feed differently named ChamsEffect fields
     * in updateSettings; a disabled strength is sent as zero, not skipped.
     */
    val rimStrength = floatSetting("Rim Strength", "How bright the rim gets", 0.6f, 0.05f, 1f)
        .withVisibility(effectsGroup) { !isShaderMode() && rim.value }
    val rimSharpness = intSetting(
        "Rim Sharpness", "Higher keeps the rim to the very edge", 2, 1, 16
    ).withVisibility(effectsGroup) { !isShaderMode() && rim.value }
    val shine = boolSetting("Shine", "A band of light sweeping across", true)
        .withVisibility(effectsGroup) { !isShaderMode() }
    val shineStrength = floatSetting("Shine Strength", "Brightness of the band", 0.45f, 0.05f, 1f)
        .withVisibility(effectsGroup) { !isShaderMode() && shine.value }
    val shineSpeed = floatSetting("Shine Speed", "Sweeps per second", 0.5f, 0.1f, 3f)
        .withVisibility(effectsGroup) { !isShaderMode() && shine.value }
    val shineWidth = floatSetting("Shine Width", "Width of the band", 0.08f, 0.02f, 0.6f)
        .withVisibility(effectsGroup) { !isShaderMode() && shine.value }
    /**
     * Like Mode, its index picks EffectSettings.Pattern.entries directly, so the names must follow
     * the entries' order.
     */
    val pattern = enumSetting(
        "Pattern", patternNames, 0,
        "Overlay pattern. Glass clears each face's middle and lights its edges, so every " +
                "part of the model reads as a lit glass block; best with Both, where the " +
                "lines turn a lighter tint with a soft halo"
    ).withVisibility(effectsGroup) { !isShaderMode() }
    val hologram = boolSetting("Hologram", "See-through middle, solid edges", false)
        .withVisibility(effectsGroup) { !isShaderMode() }
    /**
     * Sent as fade when Hologram is on; with Hologram off, 1 is sent instead.
     */
    val core = floatSetting("Core", "How solid the middle stays", 0.35f, 0f, 1f)
        .withVisibility(effectsGroup) { !isShaderMode() && hologram.value }
    val pulse = boolSetting("Pulse", "Breathe the rim and opacity", true)
        .withVisibility(effectsGroup) { !isShaderMode() }
    val pulseSpeed = floatSetting("Pulse Speed", "Breaths per second", 1.2f, 0.5f, 7.5f)
        .withVisibility(effectsGroup) { !isShaderMode() && pulse.value }
    val rainbow = boolSetting("Rainbow", "Cycle the colour over time and height", false)
        .withVisibility(effectsGroup) { !isShaderMode() }
    val rainbowSpeed = floatSetting("Rainbow Speed", "Cycles per second", 0.3f, 0.1f, 1.5f)
        .withVisibility(effectsGroup) { !isShaderMode() && rainbow.value }

    // Shader look for end crystals
    val crystalEffect = EffectSettings2(
        this, pageSetting, crystalsGroup,
        prefix = "Crystal ",
        style = EffectSettings2.Style2(60, 10f, 0.7f, innerStrength = 0.5f),
        visibleWhen = { isShaderMode() }
    )

    /**
     * In List mode both lookups first drop any type that entityTypes doesn't allow. Every other
     * allowed entity that isn't a player or crystal then takes the Hostiles branch.
     */
    val targets = enumSetting(
        "Targets", targetModeNames, groupsIndex,
        "Pick by group, or tick exact entity types in a list"
    ).withVisibility(targetsGroup)

    // How each group is drawn: off, fill, line or both
    val playersMode = enumSetting("Players", drawModeNames, drawFillIndex, "How other players are drawn")
        .withVisibility(targetsGroup)
    /**
     * The self check comes before the List filter in both lookups, so Self is drawn even when the
     * list leaves players out.
     */
    val selfMode = enumSetting(
        "Self", drawModeNames, drawFillIndex,
        "How you are drawn in third person; HandChams covers first person"
    ).withVisibility(targetsGroup)
    val crystalsMode = enumSetting("Crystals", drawModeNames, drawFillIndex, "How end crystals are drawn")
        .withVisibility(targetsGroup)
    /**
     * In Groups mode this covers Monster only. Entities that are neither Monster nor Animal get no
     * chams in that mode.
     */
    val hostilesMode = enumSetting(
        "Hostiles", drawModeNames, drawOffIndex,
        "How hostile mobs are drawn; in List mode, everything that isn't a player or crystal"
    ).withVisibility(targetsGroup)
    /**
     * Hidden in List mode, since that mode never reaches the Animal branch.
     */
    val animalsMode = enumSetting("Animals", drawModeNames, drawOffIndex, "How animals are drawn")
        .withVisibility(targetsGroup) { !isListTargets() }
    /**
     * Read only through isEntityAllowed, and only while Targets is List.
     */
    private val entityTypes = entitiesSetting(
        "Entities",
        "Entity types to apply chams to; anything not a player or crystal is drawn as Hostiles",
        setOf("minecraft:player", "minecraft:end_crystal")
    ).withVisibility(targetsGroup) { isListTargets() }

    // Pop ghost: a player's pose left behind where they popped a totem
    val popMode = enumSetting(
        "Pop", drawModeNames, drawOffIndex,
        "When a player pops a totem, leave their pose behind rising and fading, drawn this way"
    ).withVisibility(targetsGroup)
    /**
     * applyChams turns seconds into milliseconds for the fade, so 1.5 becomes 1500.
     */
    val popTime = floatSetting("Pop Time", "Seconds a pop ghost lasts", 1.5f, 0.3f, 4f)
        .withVisibility(targetsGroup) { popMode.value != drawOffIndex }

    // Distance cut-offs, per group
    val playersRange = intSetting("Players Range", "Max distance for players", 128, 8, 512)
        .withVisibility(rangesGroup)
    /**
     * Each range is compared squared against the squared camera distance; 128 gives 16384.
     */
    val crystalsRange = intSetting("Crystals Range", "Max distance for end crystals", 128, 8, 512)
        .withVisibility(rangesGroup)
    val othersRange = intSetting("Others Range", "Max distance for everything else", 64, 8, 512)
        .withVisibility(rangesGroup)

    // Player colours
    val friends = boolSetting("Friends", "Draw friends in Friend Color", true)
        .withVisibility(colorsGroup)
    val playerColor = colorSetting("Player Color", color = ModColor(0xFF, 0x50, 0x50, 0xFF))
        .withVisibility(colorsGroup)
    val selfColor = colorSetting("Self Color", color = ModColor(0xFF, 0x78, 0xC8, 0xFF))
        .withVisibility(colorsGroup) { selfMode.value != drawOffIndex }
    val friendColor = colorSetting(
        "Friend Color", color = ModColor(0x50, 0xFF, 0x78, 0xFF), mode = ColorMode.FRIEND
    ).withVisibility(colorsGroup) { friends.value }
    val enemies = boolSetting("Enemies", "Draw enemies in Enemy Color", true)
        .withVisibility(colorsGroup)
    val enemyColor = colorSetting(
        "Enemy Color", color = ModColor(0xFF, 0x6E, 0x14, 0xFF), mode = ColorMode.ENEMY
    ).withVisibility(colorsGroup) { enemies.value }

    // Everything else
    val crystalColor = colorSetting("Crystal Color", color = ModColor(0x50, 0xDC, 0xFF, 0xFF))
        .withVisibility(colorsGroup)
    val mobColor = colorSetting("Mob Color", color = ModColor(0xFF, 0xAA, 0x00, 0xFF))
        .withVisibility(colorsGroup)
    val animalColor = colorSetting("Animal Color", color = ModColor(0x78, 0xFF, 0xC8, 0xFF))
        .withVisibility(colorsGroup)
    val lineColor = colorSetting("Line Color", "Colour of Line chams", ModColor(0xFF, 0xFF, 0xFF, 0xFF))
        .withVisibility(colorsGroup) { !isShaderMode() }
    val ownLineColors = boolSetting(
        "Own Line Colors", "Draw lines in each target's own colour rather than Line Color", false
    ).withVisibility(colorsGroup) { !isShaderMode() }
    /**
     * Used for both the hidden fill and the hidden line when Hidden is Custom.
     */
    val hiddenColor = colorSetting(
        "Hidden Color", "Colour of everything behind walls", ModColor(0xAA, 0x5A, 0xFF, 0xFF)
    ).withVisibility(colorsGroup) { !isShaderMode() && hiddenMode.value == hiddenCustomIndex }
    val rimColor = colorSetting("Rim Color", color = ModColor(0xFF, 0xFF, 0xFF, 0xFF))
        .withVisibility(colorsGroup) { !isShaderMode() && rim.value }
    /**
     * Its alpha is scaled by Opacity in toArgb like every other Model colour.
     */
    val popFill = colorSetting("Pop Fill", color = ModColor(0xFF, 0xFF, 0xFF, 0x78))
        .withVisibility(colorsGroup) { popMode.value != drawOffIndex }
    val popLine = colorSetting("Pop Line", color = ModColor(0xFF, 0xFF, 0xFF, 0xFF))
        .withVisibility(colorsGroup) { popMode.value != drawOffIndex }

    /**
     * Reused every frame: updateEffects overwrites them through applyTo before each silhouette
     * pass.
     */
    private val entityState = SilhouetteSettings()
    private val crystalState = SilhouetteSettings()
    /**
     * Starts at -1, so the first updateSettings call rebuilds unless the tick count itself is -1.
     */
    private var lastFrame = -1L
    /**
     * Placeholders until the first updateSettings call; getBaseLook reads them after that call has
     * refreshed them.
     */
    private var playerLook = ChamsColors(0, 0)
    private var selfLook = ChamsColors(0, 0)
    private var friendLook = ChamsColors(0, 0)
    private var enemyLook = ChamsColors(0, 0)
    private var crystalLook = ChamsColors(0, 0)
    private var hostileLook = ChamsColors(0, 0)
    private var animalLook = ChamsColors(0, 0)

    // Ids of players that popped a totem, picked up at render time
    private val popIds = HashSet<Int>()

    /**
     * Only the id is stored here; the ghost is built later in applyChams, where the render state
     * exists.
     */
    override fun onEnable() {
        EventBus.register<PlayerActionEvent>(this) { event ->
            if (popMode.value != 0) popIds.add(event.player.id)
        }
    }

    /**
     * Clearing the instances removes any ghosts still fading, and clearing the ids stops stale
     * ghosts from appearing after the next enable.
     */
    override fun onDisable() {
        popIds.clear()
        ChamsEffect.instances.clear()
    }

    /** Tags the entity's render state with its chams look for this frame. */
    fun applyChams(entity: Entity, state: EntityRenderState) {
        // Returns early, so a disabled module tags nothing and adds no ghosts.
        if (!isEnabled) return

        // Without silhouette support the Shader setting falls through to the Model path, if
        // ChamsEffect allows it.
        if (isShaderMode() && SilhouetteRenderer.isSupported()) {
            // End crystals are keyed apart so they get the separate Crystal look from
            // crystalEffect.
            val kind = if (entity is EndCrystal) RenderEffects.CRYSTALS else RenderEffects.CHAMS
            // A null colour means out of range or switched off, so no data is set.
            getEntityColor(entity)?.let { state.setData(kind.key(), it) }
        } else if (ChamsEffect.shouldRender()) {
            // getLook refreshes the cached looks first, so this path always draws with the current
            // frame's settings.
            getLook(entity)?.let { state.setData(ChamsEffect.dataKey, it) }
        }

        // Leave a ghost of the pose for players that just popped a totem
        if (ChamsEffect.shouldRender() && popIds.remove(entity.id)) {
            // Set again for every ghost, so changing Pop Time also changes ghosts already fading.
            ChamsEffect.setFadeDuration((popTime.value * 1000f).toLong())
            // The ghost holds this frame's render state with the Pop look, stamped with the
            // current wall-clock time.
            ChamsEffect.instances.add(EffectInstance(state, System.currentTimeMillis(), makePopLook()))
        }
    }

    /** Per-entity colour from the Targets/Colors groups, in the shader's ARGB form. */
    private fun getEntityColor(entity: Entity): Int? {
        // The range test comes before the when, so anything out of range is skipped whatever its
        // group.
        if (!isInRange(entity)) return null
        // The order of branches decides the colour: self first, then the List filter, then
        // players, crystals, hostiles and animals. Friends win over enemies when a player is in
        // both registries.
        val color = when {
            // A group set to Off maps to null through takeIf, and the elvis below then returns
            // null.
            entity == mc.player -> selfColor.computeColor().takeIf { selfMode.value != drawOffIndex }
            // Lets the List filter drop a type before any group branch can match it.
            isListTargets() && !entityTypes.isEntityAllowed(entity.type) -> null
            entity is Player -> when {
                playersMode.value == drawOffIndex -> null
                friends.value && FriendRegistry.containsFriend(entity.uuid) -> friendColor.computeColor()
                enemies.value && EnemyRegistry.containsEnemy(entity.uuid) -> enemyColor.computeColor()
                else -> playerColor.computeColor()
            }
            // Listed before the hostile branch, so crystals keep their own colour in List mode.
            entity is EndCrystal -> crystalColor.computeColor().takeIf { crystalsMode.value != drawOffIndex }
            // In List mode, everything that isn't a player or crystal is drawn as a hostile
            isListTargets() || entity is Monster ->
                mobColor.computeColor().takeIf { hostilesMode.value != drawOffIndex }
            entity is Animal -> animalColor.computeColor().takeIf { animalsMode.value != drawOffIndex }
            else -> null
        } ?: return null
        // The alpha byte is forced to FF whatever alpha the colour has, so shader colours are
        // always opaque.
        return opaqueAlpha or color.argb
    }

    /**
     * It uses the same per-group ranges as getLook, measured from the camera position instead of
     * the player.
     */
    private fun isInRange(entity: Entity): Boolean {
        val range = when (entity) {
            is Player -> playersRange.value.toDouble()
            is EndCrystal -> crystalsRange.value.toDouble()
            else -> othersRange.value.toDouble()
        }
        return entity.distanceToSqr(mc.gameRenderer.mainCamera().position()) <= range * range
    }

    /** The silhouettes only run while the shader mode is in use. */
    fun updateEffects() {
        // Both RenderEffects kinds are switched off whenever the module is off, in Model mode, or
        // when Hidden isn't Off.
        val animate = isEnabled && isShaderMode() && hiddenMode.value == hiddenOffIndex
        RenderEffects.setEnabled(RenderEffects.CHAMS, animate)
        RenderEffects.setEnabled(RenderEffects.CRYSTALS, animate)
        // The disable above still runs before this return, so leaving Shader mode turns the
        // effects off.
        if (!isEnabled || !isShaderMode()) return

        // Settings are copied before rendering, and the same animate flag goes into both states.
        entityState.apply {
            lookEffect.applyTo(this)
            animated = animate
        }
        SilhouetteRenderer.renderFromContext(entityState, RenderEffects.CHAMS)

        crystalState.apply {
            crystalEffect.applyTo(this)
            animated = animate
        }
        SilhouetteRenderer.renderFromContext(crystalState, RenderEffects.CRYSTALS)
    }

    /** The look for this entity this frame, or null if nothing should be drawn. */
    private fun getLook(entity: Entity): ChamsColors? {
        // Called for every entity, but updateSettings returns early after the first call in a
        // frame.
        updateSettings()
        val distance = entity.distanceToSqr(mc.gameRenderer.mainCamera().position())
        val range = when (entity) {
            is Player -> playersRange.value.toDouble()
            is EndCrystal -> crystalsRange.value.toDouble()
            else -> othersRange.value.toDouble()
        }
        // Out of range returns null before any lookup.
        if (distance > range * range) return null
        val look = getBaseLook(entity) ?: return null
        // With Fade off the cached look is returned unchanged, with no copy made.
        if (!fade.value) return look
        // Fade from a small floor outwards, only inside `fadeRadius` of the range;
        // beyond that the look is left exactly as it was configured.
        val near = range * fadeRadius.value / 100.0
        // The square root is taken only here, since the range test above works on squared values.
        val dist = sqrt(distance)
        if (dist >= near) return look
        // The share is distance over the fade start, kept at least minFadeShare. With near 64, 32
        // blocks gives 0.5, and 5 blocks gives about 0.08, which is raised to 0.15.
        return fadeLook(look, (dist / near).toFloat().coerceAtLeast(minFadeShare))
    }

    /**
     * It follows the same branch order as getEntityColor but returns cached looks. Friends and
     * enemies share the Players mode, since their looks are built from playersMode.
     */
    private fun getBaseLook(entity: Entity): ChamsColors? {
        val look = when {
            entity == mc.player -> selfLook
            isListTargets() && !entityTypes.isEntityAllowed(entity.type) -> return null
            entity is Player -> when {
                friends.value && FriendRegistry.containsFriend(entity.uuid) -> friendLook
                enemies.value && EnemyRegistry.containsEnemy(entity.uuid) -> enemyLook
                else -> playerLook
            }
            entity is EndCrystal -> crystalLook
            // In List mode, everything else the list matched draws as a hostile
            isListTargets() -> hostileLook
            entity is Monster -> hostileLook
            entity is Animal -> animalLook
            else -> return null
        }
        // Nothing to draw when the group is off
        return look.takeIf { it.hasFill || it.hasLine }
    }

    /**
     * Both helpers compare raw indices with the companion constants, which follow the order of the
     * name lists.
     */
    private fun isShaderMode() = renderMode.value == shaderIndex
    private fun isListTargets() = targets.value == listIndex

    /** Copies the module's settings into the effect's own settings, once per frame. */
    private fun updateSettings() {
        // Skips the rebuild when the tick count hasn't moved, so settings changed mid-frame apply
        // on the next tick.
        val frame = FrameTicker.getTickCount()
        if (frame == lastFrame) return
        lastFrame = frame

        // Copies the Model settings into ChamsEffect's shared settings object, which is used for
        // every Model-path entity.
        ChamsEffect.getSettings().apply {
            // Raw indices are used, so an index past the end of entries would throw here.
            shading = EffectSettings.Shading.entries[modelMode.value]
            hiddenPass = hiddenMode.value != hiddenOffIndex
            visiblePass = culling.value
            sorted = blend.value
            steps = lineWidth.value

            // Rim: light on the edges that turn away from the camera
            opacity = if (rim.value) rimStrength.value else 0f
            thickness = rimSharpness.value
            // Qualified with this@ChamsModule because the apply receiver has its own color field.
            color = this@ChamsModule.rimColor.computeColor().rgb

            // Shine: a band of light sweeping across
            glow = if (shine.value) shineStrength.value else 0f
            speed = shineSpeed.value
            spacing = shineWidth.value

            // Pattern: an overlay composed over the shading
            pattern = EffectSettings.Pattern.entries[this@ChamsModule.pattern.value]

            // Hologram: how solid the middle stays
            fade = if (hologram.value) core.value else 1f

            // Pulse: breathing rim and opacity
            animated = pulse.value
            scale = pulseSpeed.value

            // Rainbow: cycle the colour over time and height
            flicker = rainbow.value
            offset = rainbowSpeed.value
        }

        // Rebuilt every frame so that changes to colours, Opacity, Hidden or line settings show up
        // without extra hooks.
        playerLook = makeLook(playerColor.computeColor(), playersMode.value)
        selfLook = makeLook(selfColor.computeColor(), selfMode.value)
        friendLook = makeLook(friendColor.computeColor(), playersMode.value)
        enemyLook = makeLook(enemyColor.computeColor(), playersMode.value)
        crystalLook = makeLook(crystalColor.computeColor(), crystalsMode.value)
        hostileLook = makeLook(mobColor.computeColor(), hostilesMode.value)
        animalLook = makeLook(animalColor.computeColor(), animalsMode.value)
    }

    /** The look for one group, from its colour and draw mode. */
    private fun makeLook(color: ModColor, group: Int): ChamsColors {
        // Each channel passes through toArgb, so Opacity applies to the fill, line and hidden
        // colours alike.
        val fill = toArgb(color)
        val hidden = if (hiddenMode.value == hiddenCustomIndex) toArgb(hiddenColor.computeColor()) else fill
        // Own Line Colors reuses the group colour; otherwise all groups share Line Color.
        val line = if (ownLineColors.value) toArgb(color) else toArgb(lineColor.computeColor())
        // Custom gives the line and fill the same hidden colour; otherwise the hidden line matches
        // the visible line.
        val hiddenLine = if (hiddenMode.value == hiddenCustomIndex) toArgb(hiddenColor.computeColor()) else line
        return ChamsColors(
            fillArgb = fill, hiddenFillArgb = hidden,
            lineArgb = line, hiddenLineArgb = hiddenLine,
            hasFill = group == drawFillIndex || group == drawBothIndex,
            hasLine = group == drawLineIndex || group == drawBothIndex
        )
    }

    /** The look of a pop ghost, from the Pop colours and mode. */
    private fun makePopLook(): ChamsColors {
        // The hidden colours repeat the visible ones, so Hidden and Hidden Color don't affect
        // ghosts.
        val group = popMode.value
        val fill = toArgb(popFill.computeColor())
        val line = toArgb(popLine.computeColor())
        return ChamsColors(
            fillArgb = fill, hiddenFillArgb = fill,
            lineArgb = line, hiddenLineArgb = line,
            hasFill = group == drawFillIndex || group == drawBothIndex,
            hasLine = group == drawLineIndex || group == drawBothIndex
        )
    }

    /** The same look with every alpha scaled by [alpha]. */
    private fun fadeLook(look: ChamsColors, alpha: Float) = ChamsColors(
        fillArgb = scaleAlpha(look.fillArgb, alpha),
        hiddenFillArgb = scaleAlpha(look.hiddenFillArgb, alpha),
        lineArgb = scaleAlpha(look.lineArgb, alpha),
        hiddenLineArgb = scaleAlpha(look.hiddenLineArgb, alpha),
        hasFill = look.hasFill,
        hasLine = look.hasLine,
    )

    /**
     * Only the alpha byte is scaled and the low 24 bits are kept. Example: alpha 140 with share
     * 0.5 gives 70. ushr keeps the top byte unsigned.
     */
    private fun scaleAlpha(argb: Int, alpha: Float): Int =
        (argb ushr 24).times(alpha).toInt() shl 24 or (argb and 0xFFFFFF)

    /** The colour's channels at the look's opacity, in the effect's ARGB form. */
    private fun toArgb(color: ModColor): Int =
        color.alpha * opacity.value / 255 shl 24 or color.rgb

    /** Shows a setting only on its group's tab of the page selector, and only when [extra] holds. */
    private fun <S : Setting<*>> S.withVisibility(
        group: String,
        extra: () -> Boolean = { true }
    ): S = visibleIf { pageSetting.selected == group && extra() }

    /**
     * The index constants must match the position of their names in the lists below, since
     * settings store indices.
     */
    companion object {
        private const val lookGroup = "Look"
        private const val effectsGroup = "Effects"
        private const val targetsGroup = "Targets"
        private const val rangesGroup = "Ranges"
        private const val colorsGroup = "Colors"
        private const val crystalsGroup = "Crystals"
        /**
         * The list order is the tab order, and index 0, Look, is the default page.
         */
        private val pageNames = listOf(lookGroup, effectsGroup, crystalsGroup, targetsGroup, rangesGroup, colorsGroup)

        private const val shaderIndex = 0
        private const val drawOffIndex = 0
        private const val drawFillIndex = 1
        private const val drawLineIndex = 2
        private const val drawBothIndex = 3
        private const val shadedIndex = 1
        private const val hiddenOffIndex = 0
        private const val hiddenSameIndex = 1
        private const val hiddenCustomIndex = 2
        private const val groupsIndex = 0
        private const val listIndex = 1
        /**
         * Built from a Long because the value doesn't fit a positive Int; toInt keeps the bit
         * pattern.
         */
        private const val opaqueAlpha = 0xFF000000.toInt()

        // Lowest share of opacity the fade goes down to, so it thins out instead of vanishing entirely
        private const val minFadeShare = 0.15f
        private val renderModeNames = listOf("Shader", "Model")
        private val drawModeNames = listOf("Off", "Fill", "Line", "Both")
        private val shadeModeNames = listOf("Flat", "Shaded", "Textured")
        private val hiddenModeNames = listOf("Off", "Same", "Custom")
        private val patternNames = listOf("None", "Scanlines", "Grid", "Sparkle", "Glass")
        private val targetModeNames = listOf("Groups", "List")
    }
}
