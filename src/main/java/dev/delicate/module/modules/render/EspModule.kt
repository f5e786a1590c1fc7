/*
 * Picks which entities to highlight and with what tint, then draws them in one of five ways chosen
 * by the Mode setting. Every drawing path first asks getTargetEntry for a tint, and targetColor
 * wraps it with a range check and full alpha for the glow and silhouette hooks that callers query
 * per entity. onEnable registers a HUD handler, which draws the 2D frames and the item names, and
 * a world handler, which draws the 3D boxes through fadingBoxes. The screenPos and boxBounds
 * arrays are shared scratch, so projectBox must run before drawBoxFrame and drawHealthBar for the
 * same entity. getMode returns -1 while the module is disabled, which makes every public colour
 * query return null.
 */
package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.events.HudRenderEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.friend.EnemyRegistry
import dev.delicate.friend.FriendRegistry
import dev.delicate.gui.font.getTextWidth
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.BoxRenderer
import dev.delicate.render.ColorMode
import dev.delicate.render.FadingBoxes
import dev.delicate.render.FrustumHolder
import dev.delicate.render.RoundedRectRenderer
import dev.delicate.render.RenderPhase
import dev.delicate.render.ShapeRenderer
import dev.delicate.render.ViewState
import dev.delicate.render.BoxUtils
import dev.delicate.render.submit
import dev.delicate.render.effect.EffectSettings2
import dev.delicate.render.effect.OutlineTargets
import dev.delicate.render.effect.SilhouetteRenderer
import dev.delicate.render.effect.SilhouetteSettings
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.network.chat.TextColor
import net.minecraft.world.entity.AgeableMob
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.monster.Monster
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

class EspModule : Module(
    name = "ESP", description = "Highlights entities through walls",
    category = ModuleCategory.RENDER, 0
) {
    /**
     * Settings are split over four pages; each visibleIfSetting ties a setting to one page, and an
     * optional predicate can hide it further on that page.
     */
    val pages = pageSetting(
        GROUP_TARGETS, GROUP_LOOK, GROUP_COLORS, GROUP_ITEM_NAMES
    )

    // Targets: group picking or an exact list, plus which entity kinds are highlighted.
    private val targetGroup = enumSetting(
        "Targets", TARGET_MODE_NAMES, TARGET_MODE_GROUPS,
        description = "Pick by group, or tick exact entity types in a list"
    ).visibleIfSetting(pages, GROUP_TARGETS)

    /**
     * Hidden in list mode, where the entity list alone decides which types are targets.
     */
    val playersSetting = boolSetting(
        "Players", "Highlight other players", true
    ).visibleIfSetting(pages, GROUP_TARGETS) { !isListMode() }
    /**
     * Shown in both target modes, because getTargetEntry checks the self case before it branches
     * on the mode.
     */
    val selfSetting = boolSetting("Self", "Highlight self", true)
        .visibleIfSetting(pages, GROUP_TARGETS)
    val mobsSetting = boolSetting(
        "Mobs", "Highlight hostile mobs", true
    ).visibleIfSetting(pages, GROUP_TARGETS) { !isListMode() }
    val passiveSetting = boolSetting(
        "Passive", "Highlight passive mobs", false
    ).visibleIfSetting(pages, GROUP_TARGETS) { !isListMode() }
    val itemsSetting = boolSetting(
        "Items", "Highlight dropped items", false
    ).visibleIfSetting(pages, GROUP_TARGETS) { !isListMode() }
    val crystalsSetting = boolSetting(
        "Crystals", "Highlight end crystals", false
    ).visibleIfSetting(pages, GROUP_TARGETS) { !isListMode() }

    /**
     * Read only in list mode, through isEntityAllowed; defaults to players and end crystals.
     */
    private val entitiesSetting = entitiesSetting(
        "Entities", "Entity types to highlight",
        names = setOf("minecraft:player", "minecraft:end_crystal")
    ).visibleIfSetting(pages, GROUP_TARGETS) { isListMode() }

    // Look: how the highlight is drawn: shader silhouettes, world boxes, vanilla glow,
    // boxes plus glow, or a flat box projected onto the screen.
    val modeSetting = enumSetting(
        "Mode", MODE_NAMES, MODE_SHADER,
        description = "Shader silhouettes, box outline, vanilla glow, box and glow, or a flat 2D box on screen"
    ).visibleIfSetting(pages, GROUP_LOOK)
    /**
     * Compared squared against the squared camera distance, so the default of 64 becomes a limit
     * of 4096.
     */
    val rangeSetting = intSetting("Range", "Max distance to highlight", 64, 8, 256)
        .visibleIfSetting(pages, GROUP_LOOK)

    // Silhouette styling, shown only in the shader mode.
    val silhouette = EffectSettings2(
        module = this, parent = pages, page = GROUP_LOOK,
        style = EffectSettings2.Style2(fillOpacity = 45, innerGlow = false, glowRadius = 4f, glowStrength = 0.6f),
        secondaryName = "Secondary Color",
        visibleWhen = { isSilhouetteMode() }
    )
    /**
     * Only Visible Only changes anything: it sets the visible-only flag on the main outline target
     * and turns on animation in renderSilhouettes.
     */
    private val depthSetting = enumSetting(
        "Depth", DEPTH_NAMES, DEPTH_THROUGH_WALLS,
        description = "Through walls, or only the parts you can actually see"
    ).visibleIfSetting(pages, GROUP_LOOK) { isSilhouetteMode() }

    // The first-person hand, outlined in its own colour in the shader mode.
    private val handSetting = boolSetting(
        "Hand", "Your own hand and held item in first person", false
    ).visibleIfSetting(pages, GROUP_LOOK) { isSilhouetteMode() }
    /**
     * getHandColor replaces the stored alpha of this colour with 255.
     */
    private val handColorSetting = colorSetting(
        "Hand Color", default = ModColor(255, 120, 200, 200)
    ).visibleIfSetting(pages, GROUP_LOOK) { isSilhouetteMode() && handSetting.value }

    // Box styling, only shown for the 2D mode.
    private val boxStyleSetting = enumSetting(
        "Box Style", BOX_STYLE_NAMES, STYLE_FULL,
        description = "A full frame, or just its corners"
    ).visibleIfSetting(pages, GROUP_LOOK) { isBoxMode() }
    /**
     * The frame width in GUI pixels; the dark outline behind the frame is drawn at this width plus
     * 2.
     */
    private val boxWidthSetting = floatSetting(
        "Box Width", "Thickness of the frame, in pixels", 1f, 0.5f, 3f
    ).visibleIfSetting(pages, GROUP_LOOK) { isBoxMode() }
    private val boxOutlineSetting = boolSetting(
        "Box Outline", "A dark edge around the frame so it reads on any background", true
    ).visibleIfSetting(pages, GROUP_LOOK) { isBoxMode() }

    /**
     * Becomes the top byte of the fill's ARGB colour; 0 skips the fill rectangle entirely.
     */
    private val boxFillSetting = intSetting(
        "Box Fill", "Opacity of a tint inside the frame", 0, 0, 255
    ).visibleIfSetting(pages, GROUP_LOOK) { isBoxMode() }

    // A thin bar left of the frame, absorption stacked on top in gold.
    private val healthBarSetting = boolSetting(
        "Health Bar", "A bar beside the frame, absorption in gold on top", true
    ).visibleIfSetting(pages, GROUP_LOOK) { isBoxMode() }

    // Colors: the base tint and the friend, enemy and type overrides.
    val playerColor = colorSetting(
        "Player Color", default = ModColor(255, 85, 85, 200)
    ).visibleIfSetting(pages, GROUP_COLORS)
    /**
     * A player who is both a friend and an enemy gets this colour, because friendOrEnemyColor
     * checks friends first.
     */
    val friendColor = colorSetting(
        "Friend Color", default = ModColor(255, 255, 0, 200), mode = ColorMode.FRIEND
    ).visibleIfSetting(pages, GROUP_COLORS)
    val enemyColor = colorSetting(
        "Enemy Color", default = ModColor(255, 110, 20, 200), mode = ColorMode.ENEMY
    ).visibleIfSetting(pages, GROUP_COLORS)
    val mobColor = colorSetting(
        "Mob Color", default = ModColor(255, 170, 0, 200)
    ).visibleIfSetting(pages, GROUP_COLORS)
    val passiveColor = colorSetting(
        "Passive Color", default = ModColor(100, 220, 100, 200)
    ).visibleIfSetting(pages, GROUP_COLORS)
    val itemColor = colorSetting(
        "Item Color", default = ModColor(100, 200, 255, 200)
    ).visibleIfSetting(pages, GROUP_COLORS)
    /**
     * Also shown in list mode, since the list can include crystals even when the Crystals flag is
     * off.
     */
    val crystalColor = colorSetting(
        "Crystal Color", default = ModColor(200, 90, 255, 200)
    ).visibleIfSetting(pages, GROUP_COLORS) { crystalsSetting.value || isListMode() }

    // Item names: dropped items show their name and count above them in their rarity
    // colour, fading with distance.
    private val itemNamesSetting = boolSetting(
        "Item Names", "Name and count over dropped items, in the item's rarity colour", false
    ).visibleIfSetting(pages, GROUP_ITEM_NAMES)

    // Distance past which a name stops drawing.
    private val nameRangeSetting = intSetting(
        "Name Range", "How close an item must be for its name", 24, 4, 128
    ).visibleIfSetting(pages, GROUP_ITEM_NAMES) { itemNamesSetting.value }
    /**
     * Scales the label's pose after it is moved to the projected point, so the text and its plate
     * shrink or grow around that point.
     */
    private val nameScaleSetting = floatSetting("Name Scale", "Item name size", 0.75f, 0.4f, 1.6f)
        .visibleIfSetting(pages, GROUP_ITEM_NAMES) { itemNamesSetting.value }

    // Per-frame scratch for world-to-screen projection, reused so nothing allocates.
    private val screenPos = FloatArray(2)

    private fun isListMode() = targetGroup.value == TARGET_MODE_LIST
    private fun isBoxMode() = modeSetting.value == MODE_2D
    private fun isSilhouetteMode() = modeSetting.value == MODE_SHADER
    /**
     * One reused object that applySilhouetteSettings refills from the silhouette settings before
     * each render.
     */
    private val silhouetteSettings = SilhouetteSettings()
    /**
     * Keyed by entity id; cleared on every enable so boxes from an earlier session do not linger.
     */
    private val fadingBoxes = FadingBoxes()

    /** The tint for [e] when it is a target, or null when it is not. */
    fun getTargetEntry(e: Entity, player: Player, isFirstPerson: Boolean): ModColor? {
        // Drops the local player in both target modes when Self is off or the camera is in first
        // person.
        if (e == player && (!selfSetting.value || isFirstPerson)) return null
        // A position-based seed passed to every colorAt call for this entity, base and override
        // alike.
        val seed = e.x + e.z

        if (isListMode()) {
            // The local player skips the list check, so only Self and the camera decide whether it
            // is drawn.
            if (e != player && !entitiesSetting.isEntityAllowed(e.type)) return null
            // Every entity the list allows that is not a player, monster, item or crystal takes
            // the passive colour, whatever kind it is.
            val base = when (e) {
                is Player -> playerColor.colorAt(seed)
                is Monster -> mobColor.colorAt(seed)
                is ItemEntity -> itemColor.colorAt(seed)
                is EndCrystal -> crystalColor.colorAt(seed)
                else -> passiveColor.colorAt(seed)
            }
            return if (e is Player) friendOrEnemyColor(e, seed) ?: base else base
        }

        val base = when {
            // In group mode the local player also needs Players on: with Self on, a third-person
            // camera and Players off, no branch matches a Player and the result is null.
            e is Player && (e != player || (selfSetting.value && !isFirstPerson)) && playersSetting.value -> playerColor.colorAt(seed)
            e is Monster && mobsSetting.value -> mobColor.colorAt(seed)
            // Only AgeableMob counts as passive here; other entity kinds fall to else and are not
            // targets.
            e is AgeableMob && passiveSetting.value -> passiveColor.colorAt(seed)
            e is ItemEntity && itemsSetting.value -> itemColor.colorAt(seed)
            e is EndCrystal && crystalsSetting.value -> crystalColor.colorAt(seed)
            else -> return null
        }
        // Friend and enemy colours replace the base colour only for players and only when one
        // applies.
        return if (e is Player) friendOrEnemyColor(e, seed) ?: base else base
    }

    // Friend and enemy overrides apply on top of whatever the base type color is.
    private fun friendOrEnemyColor(player: Player, seed: Double): ModColor? = when {
        FriendRegistry.containsFriend(player.getUUID()) -> friendColor.colorAt(seed)
        EnemyRegistry.containsEnemy(player.getUUID()) -> enemyColor.colorAt(seed)
        else -> null
    }

    /** The vanilla glow colour for [entity] in the Glow and Both modes, or null. */
    fun getGlowColor(entity: Entity): Int? {
        // Returns null while disabled as well, because getMode then yields -1.
        val mode = getMode()
        if (mode != MODE_GLOW && mode != MODE_BOTH) return null
        return targetColor(entity)
    }

    /** The silhouette colour for [entity] in the shader mode, or null. */
    fun getSilhouetteColor(entity: Entity): Int? {
        // Where silhouettes are unsupported getMode reports Box, so this returns null rather than
        // a colour.
        if (getMode() != MODE_SHADER) return null
        return targetColor(entity)
    }

    /** Draws the entity silhouettes for the main view. */
    fun renderSilhouettes() {
        // Computed before the mode check, so the main target's visible-only flag is reset to false
        // whenever the shader mode is not active.
        val visibleOnly = getMode() == MODE_SHADER && depthSetting.value == DEPTH_VISIBLE_ONLY
        OutlineTargets.setVisibleOnly(OutlineTargets.MAIN, visibleOnly)
        // Draws only when the outline targets report active; otherwise nothing is rendered.
        if (getMode() == MODE_SHADER && OutlineTargets.isActive()) {
            applySilhouetteSettings()
            // Silhouettes animate only in Visible Only depth.
            silhouetteSettings.animated = visibleOnly
            SilhouetteRenderer.render(silhouetteSettings)
            return
        }
    }

    /** The first-person hand colour in the shader mode, or null when the hand is not outlined. */
    fun getHandColor(): Int? {
        if (getMode() == MODE_SHADER && handSetting.value) {
            // The hand outline is always fully opaque, whatever alpha the colour setting holds.
            return handColorSetting.stored.withAlpha(255)
        }
        return null
    }

    /** Draws the silhouettes into the overlay target, when there is one. */
    fun renderOverlaySilhouettes() {
        // Returns before checking the mode when there is no overlay target, and the overlay pass
        // never animates.
        val target = OutlineTargets.overlayTarget() ?: return
        if (getMode() != MODE_SHADER) return
        applySilhouetteSettings()
        silhouetteSettings.animated = false
        SilhouetteRenderer.render(silhouetteSettings, target)
    }

    private fun applySilhouetteSettings() {
        silhouette.applyTo(silhouetteSettings)
    }

    // The opaque target colour for [entity] when it is within range, or null.
    private fun targetColor(entity: Entity): Int? {
        // Range is measured from the camera position, not the player, so a third-person camera
        // shifts the cutoff.
        val player = mc.player ?: return null
        val camPos = mc.gameRenderer.mainCamera().position()
        val range = rangeSetting.value.toDouble()
        if (entity.distanceToSqr(camPos) > range * range) return null
        val tint = getTargetEntry(entity, player, mc.options.cameraType.isFirstPerson) ?: return null
        // The tint's own alpha is discarded; glow and silhouettes receive an opaque colour.
        return tint.withAlpha(255)
    }

    /** Names over nearby dropped items, drawn in the 2D HUD. */
    fun handleRenderHud(graphics: GuiGraphicsExtractor) {
        // Independent of the Mode setting and of the Items target flag; only Item Names and a
        // ready view state gate it.
        if (!itemNamesSetting.value || !ViewState.isReady) return
        val level = mc.level ?: return

        val camPos = ViewState.cameraPos
        val partialTick = mc.deltaTracker.getGameTimeDeltaPartialTick(true)
        val font = mc.font
        val sw = mc.window.guiScaledWidth
        val sh = mc.window.guiScaledHeight
        // Squared once per frame: the default name range of 24 gives 576.
        val rangeSq = nameRangeSetting.value * nameRangeSetting.value.toDouble()

        for (entity in level.entitiesForRendering()) {
            if (entity !is ItemEntity) continue
            val distSq = entity.distanceToSqr(camPos)
            if (distSq > rangeSq) continue
            // Shifts the tick-time box by the interpolated offset, so the label follows the entity
            // as it is drawn between ticks.
            val box = entity.boundingBox
                .move(entity.getPosition(partialTick).subtract(entity.position()))
            if (!FrustumHolder.isBoxVisible(box)) continue

            val cx = box.center.x
            // Anchors the label a quarter block above the top of the item's box.
            val cy = box.maxY + 0.25
            val cz = box.center.z
            if (!ViewState.project(
                    (cx - camPos.x).toFloat(),
                    (cy - camPos.y).toFloat(),
                    (cz - camPos.z).toFloat(), sw, sh, screenPos
                )) continue

            // Name plus count.
            val stack = entity.item
            // A count suffix appears only for stacks of more than one, for example "Apple x3".
            val text = if (stack.count > 1) "${stack.hoverName.string} x${stack.count}" else stack.hoverName.string

            // Fade with distance.
            val fade = BoxRenderer.getDistanceFade(distSq, rangeSq)
            // An item at the edge of the name range fades towards 0; labels with alpha under 8 are
            // skipped as effectively invisible.
            val alpha = (fade * 255).roundToInt().coerceIn(0, 255)
            if (alpha < 8) continue

            // Falls back to white when the rarity's formatting has no colour.
            val color = TextColor.fromLegacyFormat(stack.rarity.color())?.value ?: 0xFFFFFF
            val width = getTextWidth(font, text)
            val matrices = graphics.pose()

            matrices.pushMatrix()
            matrices.translate(screenPos[0], screenPos[1])
            matrices.scale(nameScaleSetting.value, nameScaleSetting.value)

            // A faint rounded plate behind the text.
            ShapeRenderer.drawRoundedRect(
                graphics,
                -width / 2 - 3, -font.lineHeight - 2,
                width / 2 + 3, 1, 3,
                (alpha * 0.5f).roundToInt() shl 24
            )
            // Centres the text on the anchor using integer half-width and places its baseline band
            // just above the anchor; the plate behind it uses half this alpha.
            dev.delicate.gui.font.drawGuiText(
                graphics, font, text, -width / 2, -font.lineHeight, (alpha shl 24) or color
            )
            // Restores the pose so the next label's translate and scale start from the unscaled
            // HUD pose.
            matrices.popMatrix()
        }
    }

    /** The 2D mode: boxes, outlines and health bars projected onto the screen. */
    fun handleRenderHudTargets(graphics: GuiGraphicsExtractor) {
        // Draws only in 2D mode, and while the module is disabled getMode's -1 also stops it.
        if (getMode() != MODE_2D || !ViewState.isReady) return
        val level = mc.level ?: return
        val player = mc.player ?: return
        val camPos = ViewState.cameraPos
        val partialTick = mc.deltaTracker.getGameTimeDeltaPartialTick(true)
        val sw = mc.window.guiScaledWidth
        val sh = mc.window.guiScaledHeight
        val rangeSq = rangeSetting.value * rangeSetting.value.toDouble()
        val isFirstPerson = mc.options.cameraType.isFirstPerson

        // All frames of one pass are drawn as a single batch.
        RoundedRectRenderer.beginBatch()
        // The finally block ends the batch even if drawing an entity throws, so the renderer is
        // never left mid-batch.
        try {
            for (entity in level.entitiesForRendering()) {
                if (entity.distanceToSqr(camPos) > rangeSq) continue
                // The cheap distance test runs before the target lookup and the box work.
                val tint = getTargetEntry(entity, player, isFirstPerson) ?: continue
                val box = entity.boundingBox
                    .move(entity.getPosition(partialTick).subtract(entity.position()))
                if (!FrustumHolder.isBoxVisible(box)) continue
                // Fills boxBounds, which drawBoxFrame and drawHealthBar then read for this entity.
                if (!projectBox(box, camPos, sw, sh)) continue

                // The tint's alpha reaches drawBoxFrame, but the frame forces it opaque and the
                // fill keeps only the RGB part.
                val color = tint.argb
                drawBoxFrame(graphics, color)
                if (healthBarSetting.value && entity is LivingEntity) {
                    drawHealthBar(graphics, entity)
                }
            }
        } finally {
            RoundedRectRenderer.endBatch()
        }
    }

    // Scratch for the projected box.
    private val boxBounds = FloatArray(4) // minX, minY, maxX, maxY

    // Projects the eight corners of [box] into screen space. False when any corner fails to
    // project or the box lies wholly off-screen.
    private fun projectBox(box: AABB, camPos: Vec3, sw: Int, sh: Int): Boolean {
        // Bounds start inverted so the first projected corner sets both the minimum and the
        // maximum.
        boxBounds[0] = Float.MAX_VALUE; boxBounds[1] = Float.MAX_VALUE
        boxBounds[2] = -Float.MAX_VALUE; boxBounds[3] = -Float.MAX_VALUE
        for (c in 0 until 8) {
            // Bits 0, 1 and 2 of the corner index choose max or min per axis: index 5 gives maxX,
            // minY, maxZ.
            val cx = (if (c and 1 == 0) box.minX else box.maxX) - camPos.x
            val cy = (if (c and 2 == 0) box.minY else box.maxY) - camPos.y
            val cz = (if (c and 4 == 0) box.minZ else box.maxZ) - camPos.z
            // Every corner has to project, not just one of them.
            if (!ViewState.project(cx.toFloat(), cy.toFloat(), cz.toFloat(), sw, sh, screenPos)) return false
            boxBounds[0] = min(boxBounds[0], screenPos[0])
            boxBounds[1] = min(boxBounds[1], screenPos[1])
            boxBounds[2] = max(boxBounds[2], screenPos[0])
            boxBounds[3] = max(boxBounds[3], screenPos[1])
        }
        // Accepts any box overlapping the screen, including one only partly on it, so a frame may
        // extend past the edges.
        return boxBounds[2] > 0 && boxBounds[3] > 0 && boxBounds[0] < sw && boxBounds[1] < sh
    }

    private fun drawBoxFrame(graphics: GuiGraphicsExtractor, rgb: Int) {
        val l = boxBounds[0]
        val t = boxBounds[1]
        val r = boxBounds[2]
        val b = boxBounds[3]
        val w = boxWidthSetting.value
        val fill = boxFillSetting.value
        // Keeps the tint's RGB and puts the fill opacity in the alpha byte: a fill of 64 gives
        // alpha 0x40.
        if (fill > 0) ShapeRenderer.fillRectFloat(graphics, l, t, r, b, (fill shl 24) or (rgb and 0x00FFFFFF))
        if (boxOutlineSetting.value) {
            // The outline is drawn first and 1 pixel larger on every side at width w+2, so it
            // shows as a 1-pixel dark edge inside and outside the coloured frame.
            drawFrame(graphics, l - 1f, t - 1f, r + 1f, b + 1f, w + 2f, BOX_OUTLINE_COLOR)
        }
        // OR with 0xFF000000 forces the frame to full alpha.
        drawFrame(graphics, l, t, r, b, w, 0xFF000000.toInt() or rgb)
    }

    // A frame as either four full strips or eight corner pieces.
    private fun drawFrame(graphics: GuiGraphicsExtractor, l: Float, t: Float, r: Float, b: Float, w: Float, color: Int) {
        // Any style other than Full draws corners.
        if (boxStyleSetting.value == STYLE_FULL) {
            // The top and bottom strips span the full width; the side strips fill only the gap
            // between them, so no area is painted twice.
            ShapeRenderer.fillRectFloat(graphics, l, t, r, t + w, color)
            ShapeRenderer.fillRectFloat(graphics, l, b - w, r, b, color)
            ShapeRenderer.fillRectFloat(graphics, l, t + w, l + w, b - w, color)
            ShapeRenderer.fillRectFloat(graphics, r - w, t + w, r, b - w, color)
            return
        }
        // A corner arm is a quarter of the side but never shorter than twice the width: a
        // 40-pixel-wide frame with width 1 gets 10-pixel arms, an 8-pixel one gets 2.
        val cw = max(w * 2f, (r - l) * BOX_CORNER_RATIO)
        val ch = max(w * 2f, (b - t) * BOX_CORNER_RATIO)
        // Four horizontal arms along the top and bottom edges, then four vertical arms that start
        // below or end above the horizontal thickness.
        ShapeRenderer.fillRectFloat(graphics, l, t, l + cw, t + w, color)
        ShapeRenderer.fillRectFloat(graphics, r - cw, t, r, t + w, color)
        ShapeRenderer.fillRectFloat(graphics, l, b - w, l + cw, b, color)
        ShapeRenderer.fillRectFloat(graphics, r - cw, b - w, r, b, color)
        ShapeRenderer.fillRectFloat(graphics, l, t + w, l + w, t + ch, color)
        ShapeRenderer.fillRectFloat(graphics, r - w, t + w, r, t + ch, color)
        ShapeRenderer.fillRectFloat(graphics, l, b - ch, l + w, b - w, color)
        ShapeRenderer.fillRectFloat(graphics, r - w, b - ch, r, b - w, color)
    }

    private fun drawHealthBar(graphics: GuiGraphicsExtractor, entity: LivingEntity) {
        val maxHealth = entity.maxHealth
        // Guards the health and absorption divisions below.
        if (maxHealth <= 0f) return
        val pad = 3f
        val bar = 2f
        // A 2-pixel bar set 3 pixels left of the frame, spanning the frame's full height.
        val l = boxBounds[0] - pad - bar
        val r = l + bar
        val t = boxBounds[1]
        val b = boxBounds[3]
        val height = b - t
        val healthFraction = (entity.health / maxHealth).coerceIn(0f, 1f)
        // Absorption is capped to the space health leaves: 15 of 20 health gives 0.75, and 8
        // absorption gives 0.4, capped to 0.25.
        val absorbFraction = (entity.absorptionAmount / maxHealth).coerceIn(0f, 1f - healthFraction)

        ShapeRenderer.fillRectFloat(graphics, l - 1f, t - 1f, r + 1f, b + 1f, BOX_OUTLINE_COLOR)
        // Health fills upward from the bottom edge, in a colour blended between the two health
        // colours by the health fraction.
        val fillTop = b - height * healthFraction
        ShapeRenderer.fillRectFloat(
            graphics, l, fillTop, r, b,
            ShapeRenderer.lerpColor(HEALTH_TOP_COLOR, HEALTH_BOTTOM_COLOR, healthFraction)
        )
        if (absorbFraction > 0f) {
            // Absorption stacks directly above the health fill, so together they never exceed the
            // bar.
            ShapeRenderer.fillRectFloat(graphics, l, fillTop - height * absorbFraction, r, fillTop, ABSORPTION_COLOR)
        }
    }

    override fun onEnable() {
        fadingBoxes.clear()

        // 2D frames are drawn before item names, so names sit on top of the frames.
        EventBus.register(this, HudRenderEvent::class, 0) { event ->
            handleRenderHudTargets(event.graphics)
            handleRenderHud(event.graphics)
        }
        // Runs only for the END_MAIN phase of world rendering.
        EventBus.register(this, WorldRenderEvent::class, 0) { event ->
            if (event.pipeline != RenderPhase.END_MAIN) return@register
            // Only the world box modes draw here; 2D draws from the HUD event.
            val m = getMode()
            if (m != MODE_BOX && m != MODE_BOTH) return@register

            val level = mc.level ?: return@register
            val player = mc.player ?: return@register
            val camera = event.context.gameRenderer().mainCamera()
            val camPos = camera.position()
            val partialTick = Minecraft.getInstance().deltaTracker.getGameTimeDeltaPartialTick(true)
            val isFirstPerson = mc.options.cameraType.isFirstPerson
            val rangeSq = rangeSetting.value * rangeSetting.value.toDouble()

            event.context.submit { batch ->
                fadingBoxes.advanceTick()
                for (entity in level.entitiesForRendering()) {
                    if (entity.distanceToSqr(camPos) > rangeSq) continue
                    val tint = getTargetEntry(entity, player, isFirstPerson) ?: continue
                    val box = entity.boundingBox
                        .move(entity.getPosition(partialTick).subtract(entity.position()))
                    if (!FrustumHolder.isBoxVisible(box)) continue

                    val baseAlpha = tint.alpha / 255f
                    val id = entity.id
                    // The value returned for each box both scales the drawn box and multiplies its
                    // alpha.
                    val guard = fadingBoxes.updateBox(id.toLong(), box, tint.rgb, baseAlpha)
                    BoxRenderer.renderBox(
                        batch, BoxUtils.scaleBox(box, guard), tint.rgb,
                        animFactor = baseAlpha * guard
                    )
                }
                // After the live entities, draws every box fadingBoxes still reports as visible,
                // each with its own box, colour and alpha.
                fadingBoxes.forEachVisible { frozen, c, a ->
                    BoxRenderer.renderBox(batch, frozen, c, animFactor = a)
                }
            }
        }
    }

    /**
     * The active mode, or -1 while the module is disabled. Shader falls back to Box where
     * silhouettes are not supported.
     */
    private fun getMode(): Int {
        // -1 matches no mode constant, so every mode comparison fails while the module is off.
        if (!isEnabled) return -1
        val m = modeSetting.value
        return if (m == MODE_SHADER && !SilhouetteRenderer.isSupported()) MODE_BOX else m
    }

    companion object {
        /**
         * Page names used both as the page setting's choices and as each setting's page key.
         */
        const val GROUP_TARGETS = "Targets"
        const val GROUP_LOOK = "Look"
        const val GROUP_COLORS = "Colors"
        const val GROUP_ITEM_NAMES = "Item Names"

        private val MODE_NAMES = listOf("Shader", "Box", "Glow", "Both", "2D")
        /**
         * Mode indices follow the order of MODE_NAMES.
         */
        private const val MODE_SHADER = 0
        private const val MODE_BOX = 1

        private const val MODE_GLOW = 2
        private const val MODE_BOTH = 3
        private const val MODE_2D = 4

        private val BOX_STYLE_NAMES = listOf("Full", "Corners")
        /**
         * The only named style; drawFrame treats any other value as Corners.
         */
        private const val STYLE_FULL = 0
        private const val BOX_CORNER_RATIO = 0.25f
        private const val BOX_OUTLINE_WIDTH = 2f
        private const val BOX_WIDTH_MAX = 3f
        /**
         * Black at alpha 0xB4, used for the frame outline and behind the health bar.
         */
        private const val BOX_OUTLINE_COLOR = 0xB4000000.toInt()
        private const val HEALTH_TOP_COLOR = 0xFFFF4040.toInt()
        private const val HEALTH_BOTTOM_COLOR = 0xFF40FF60.toInt()
        private const val ABSORPTION_COLOR = 0xFFFFC832.toInt()

        private val TARGET_MODE_NAMES = listOf("Groups", "List")
        /**
         * Target mode indices follow the order of TARGET_MODE_NAMES.
         */
        private const val TARGET_MODE_GROUPS = 0
        private const val TARGET_MODE_LIST = 1

        private val DEPTH_NAMES = listOf("Through Walls", "Visible Only")
        /**
         * Depth indices follow the order of DEPTH_NAMES.
         */
        private const val DEPTH_THROUGH_WALLS = 0
        private const val DEPTH_VISIBLE_ONLY = 1
    }
}
