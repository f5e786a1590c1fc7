/*
 * Keeps a list of short-lived ghost pops and draws each one as a translucent model that rises,
 * swells and fades during world rendering. Totem pops are added from PlayerActionEvent with the
 * player's position, body yaw and skin. Crystal pops come from comparing end-crystal snapshots:
 * each MinecraftStopEvent records the crystals now listed for rendering, and any crystal in the
 * previous snapshot but not the new one becomes a pop. The render handler drops expired pops,
 * works out colour, alpha and offset from elapsed time, then passes each pop to renderCrystal or
 * renderPlayer.
 */
package dev.delicate.module.modules.render

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.math.Axis
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.PlayerActionEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.render.RenderPhase
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import net.minecraft.client.model.geom.ModelLayers
import net.minecraft.client.model.`object`.crystal.EndCrystalModel
import net.minecraft.client.model.player.PlayerModel
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.client.renderer.LightTexture
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.rendertype.RenderTypes
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.player.PlayerModelType
import kotlin.math.sqrt

/**
 * Renders totem and end-crystal "pops" — fading ghost models of a player that popped a totem or
 * of an end crystal that disappeared, left briefly in the world where they were.
 */
class PopChamsModule : Module("PopChams", "Ghost pop models for totems and crystals", ModuleCategory.RENDER) {

    val showCrystalPops = boolSetting("Crystals", "Show crystal pops", true)
    val showTotemPops = boolSetting("Totems", "Show totem pops", true)
    val crystalColor = colorSetting("Crystal Color", color = ModColor(255, 60, 60, 120))
    val totemColor = colorSetting("Totem Color", color = ModColor(180, 110, 255, 120))
    /**
     * Used as a 0–1 multiplier (value / 255) on the chosen colour's own alpha, so 255 keeps the
     * colour's alpha unchanged.
     */
    val alpha = floatSetting("Alpha", "Transparency", 60f, 5f, 255f)
    /**
     * Given in seconds and converted to milliseconds at render time; it is both the fade length
     * and the pop's lifetime.
     */
    val fadeTime = floatSetting("Fade Time", "Fade duration", 1.5f, 0.1f, 5f)
    /**
     * The total upward offset in blocks that a pop approaches by the end of its fade, scaled by
     * the eased progress.
     */
    val riseSpeed = floatSetting("Rise Speed", "Upward motion", 0.5f, 0f, 2f)
    /**
     * The base model scale; with Expand on, it is multiplied by up to 1.18 as the fade finishes.
     */
    val ghostScale = floatSetting("Ghost Scale", "Pop size", 1.03f, 0.5f, 2f)
    val wireframe = boolSetting("Wireframe", "Outline overlay", true)
    val glow = boolSetting("Glow", "Soft halo around the ghost", true)
    val flash = boolSetting("Flash", "Start white-hot and cool into the pop colour", true)
    val expand = boolSetting("Expand", "Swell outward while fading", true)

    /**
     * Filled by addTotemPop and updateCrystalSnapshots, and pruned by the render handler once a
     * pop is older than the fade time.
     */
    private val pops = mutableListOf<Pop>()
    /**
     * Crystal snapshot from the previous update, keyed by entity id; freshCrystals is a spare map
     * that is refilled and swapped in on each update.
     */
    private var crystals = Int2ObjectOpenHashMap<CrystalSnapshot>()
    private var freshCrystals = Int2ObjectOpenHashMap<CrystalSnapshot>()

    // Player models are baked lazily and drawn in their default pose for totem ghosts; only the
    // texture and slim-arm flag come from the popped player.
    private var playerModel: PlayerModel? = null
    private var slimPlayerModel: PlayerModel? = null

    /**
     * A new model is baked for each crystal pop so each can spin on its own; the base part is
     * hidden so only the glass shells and cube are drawn.
     */
    private fun createCrystalModel(): EndCrystalModel =
        EndCrystalModel(mc.entityModels.bakeLayer(ModelLayers.END_CRYSTAL)).apply { base.visible = false }

    /**
     * Bakes at most one model per arm type and reuses it for every later totem pop of that type.
     */
    private fun getPlayerModel(slim: Boolean): PlayerModel =
        if (slim) {
            slimPlayerModel ?: PlayerModel(mc.entityModels.bakeLayer(ModelLayers.PLAYER_SLIM), true)
                .also { slimPlayerModel = it }
        } else {
            playerModel ?: PlayerModel(mc.entityModels.bakeLayer(ModelLayers.PLAYER), false)
                .also { playerModel = it }
        }

    /**
     * A player that is not an AbstractClientPlayer gets a null skin, which renders with the
     * default texture, and the wide-arm model.
     */
    fun addTotemPop(player: Player) {
        if (!showTotemPops.value) return
        val abstractPlayer = player as? AbstractClientPlayer
        pops += Pop(
            player.x, player.y, player.z,
            player.yBodyRot, player.tickCount.toFloat(),
            System.currentTimeMillis(), PopType.TOTEM,
            abstractPlayer?.skin?.body()?.texturePath(),
            abstractPlayer?.skin?.model() == PlayerModelType.SLIM,
            model = null
        )
    }

    /**
     * Clears crystals and pops for any event type; freshCrystals is left alone because every
     * snapshot update clears it before use.
     */
    override fun handleEvent(event: GameEventType) {
        crystals.clear()
        pops.clear()
    }

    override fun onEnable() {
        subscribeLevelRender()
        // Each stop event runs one snapshot comparison, which is the only place crystal pops are
        // created.
        onEvent<MinecraftStopEvent> { event -> updateCrystalSnapshots(this, event) }
        onEvent<PlayerActionEvent> { event -> addTotemPop(event.player) }
    }

    /**
     * Clearing crystals as well as pops stops crystals seen before disabling from turning into
     * pops after re-enabling.
     */
    override fun onDisable() {
        pops.clear()
        crystals.clear()
    }

    // ---- Rendering ----

    private fun subscribeLevelRender() {
        onEvent<WorldRenderEvent> register@{ event ->
            if (event.pipeline != RenderPhase.END_MAIN) return@register
            val ctx = event.context
            val poseStack = ctx.poseStack()
            val collector = ctx.submitNodeCollector()
            val cam = ctx.gameRenderer().mainCamera().position()
            val durationMs = (fadeTime.value * 1000f).toLong()
            val now = System.currentTimeMillis()
            // Pruning first means every pop in the loop has an age below durationMs, so raw stays
            // below 1.
            pops.removeAll { now - it.timestamp >= durationMs }
            for (pop in pops) {
                val age = now - pop.timestamp
                val raw = (age / durationMs.toFloat()).coerceIn(0f, 1f)
                // Ease-out curve: raw 0.5 gives eased 0.75, so most of the rise and swell happens
                // early.
                val eased = 1f - (1f - raw) * (1f - raw)
                val rise = riseSpeed.value * eased
                val popScale = ghostScale.value * if (expand.value) 1f + eased * 0.18f else 1f
                val base = if (pop.popType == PopType.CRYSTAL) crystalColor.computeColor() else totemColor.computeColor()
                // Alpha falls as (1 − raw)^1.5. With colour alpha 120 and setting 60: at raw 0 it
                // is 28, and at raw 0.5 it is 28.2 × 0.5 × 0.707 ≈ 9.
                val finalAlpha = (base.alpha * (alpha.value / 255f) * (1f - raw) * sqrt(1f - raw)).toInt().coerceIn(0, 255)
                // Skips pops whose alpha has rounded down to zero.
                if (finalAlpha <= 0) continue
                // Heat begins at 0.65 and falls with the cube of the remaining time; at raw 0.5 it
                // is 0.125 × 0.65 ≈ 0.08.
                val flashHeat = if (flash.value) { val inv = 1f - raw; inv * inv * inv * 0.65f } else 0f
                // Packs ARGB, moving each channel toward 255 by flashHeat; green 60 at heat 0.65
                // becomes 60 + 195 × 0.65 ≈ 186.
                val body = (finalAlpha shl 24) or
                        ((base.red + (255 - base.red) * flashHeat).toInt() shl 16) or
                        ((base.green + (255 - base.green) * flashHeat).toInt() shl 8) or
                        (base.blue + (255 - base.blue) * flashHeat).toInt()
                // The glow uses 35% of the body alpha and the colour without flash; a glowColor of
                // 0 tells the renderers to skip the glow pass.
                val glowAlpha = (finalAlpha * 0.35f).toInt().coerceIn(0, 255)
                val glowColor = if (!glow.value || glowAlpha <= 0) 0
                    else (glowAlpha shl 24) or (base.red shl 16) or (base.green shl 8) or base.blue
                poseStack.pushPose()
                // The pose stack is camera-relative, so the world position is offset by the camera
                // position before the rise is added.
                poseStack.translate(pop.posX - cam.x, pop.posY - cam.y + rise, pop.posZ - cam.z)
                when (pop.popType) {
                    // Spin angle counts in ticks: the crystal's age when snapshotted plus elapsed
                    // milliseconds / 50, so the spin carries on from where it was; a pop without a
                    // model draws nothing.
                    PopType.CRYSTAL -> pop.model?.let { renderCrystal(poseStack, collector, body, pop.ageTicks + age / 50f, it, popScale, glowColor) }
                    PopType.TOTEM -> renderPlayer(poseStack, collector, body, pop.rotation, pop.skin, pop.slimModel, popScale, glowColor)
                }
                poseStack.popPose()
            }
        }
    }

    /**
     * Draws up to three passes with the same model and pose: a glow pass if glowColor is non-zero,
     * the body, and an outline if wireframe is on.
     */
    private fun renderCrystal(poseStack: PoseStack, collector: SubmitNodeCollector, argb: Int, rotationAngle: Float, model: EndCrystalModel, popScale: Float, glowColor: Int) {
        val renderType = RenderTypes.entityTranslucentCull(endCrystalTexture)
        poseStack.pushPose()
        poseStack.scale(popScale, popScale, popScale)
        // This translate comes after the scale, so the downward shift of half a unit is scaled by
        // popScale too.
        poseStack.translate(0.0, -0.5, 0.0)
        // Each part turns at its own rate per tick: outer glass 3°, inner glass −4.5° (the
        // opposite way) and the cube 6°.
        model.outerGlass.yRot = Math.toRadians((rotationAngle * 3f).toDouble()).toFloat()
        model.innerGlass.yRot = Math.toRadians((rotationAngle * 3f * -1.5).toDouble()).toFloat()
        model.cube.yRot = Math.toRadians((rotationAngle * 3f * 2).toDouble()).toFloat()
        if (glowColor != 0) {
            // A slightly enlarged pass behind the main shell for a soft glow.
            poseStack.pushPose()
            poseStack.scale(1.14f, 1.14f, 1.14f)
            collector.order(0).submitModelPart(model.root(), poseStack, renderType, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, null, glowColor)
            poseStack.popPose()
        }
        collector.order(0).submitModelPart(model.root(), poseStack, renderType, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, null, argb)
        // The outline pass uses the body colour, including its flash and fade.
        if (wireframe.value) collector.order(0).submitModelPart(model.root(), poseStack, RenderTypes.outline(endCrystalTexture), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, null, argb)
        poseStack.popPose()
    }

    private fun renderPlayer(poseStack: PoseStack, collector: SubmitNodeCollector, argb: Int, rotation: Float, skin: Identifier?, slimModel: Boolean, popScale: Float, glowColor: Int) {
        // The cached model is shared by all totem pops of the same arm type.
        val playerModel = getPlayerModel(slimModel)
        val texture = skin ?: steveTexture
        val renderType = RenderTypes.entityTranslucentCull(texture)
        poseStack.pushPose()
        // The negative y scale that follows makes model y point downward, and this 1.501 lift
        // places the flipped model above the pop position.
        poseStack.translate(0.0, 1.501, 0.0)
        poseStack.scale(popScale, -popScale, -popScale)
        // Flip into model space and face the popped player's body yaw; limbs stay in the
        // model's default standing pose.
        poseStack.rotateAround(Axis.YP.rotationDegrees(180f - rotation), 0f, 0f, 0f)
        // Because the model is shared, resetPose puts its parts back to the default before each
        // submit.
        playerModel.resetPose()
        if (glowColor != 0) {
            // See renderCrystal: a slightly enlarged pass behind the main model for a soft glow.
            poseStack.pushPose()
            // 8% larger, compared with 14% for the crystal glow.
            poseStack.scale(1.08f, 1.08f, 1.08f)
            collector.order(0).submitModelPart(playerModel.root(), poseStack, renderType, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, null, glowColor)
            poseStack.popPose()
        }
        collector.order(0).submitModelPart(playerModel.root(), poseStack, renderType, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, null, argb)
        if (wireframe.value) collector.order(0).submitModelPart(playerModel.root(), poseStack, RenderTypes.outline(texture), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, null, argb)
        poseStack.popPose()
    }

    /**
     * A single record for both pop kinds: skin and slimModel are set only for totems, and model
     * only for crystals, whose rotation is always 0.
     */
    private data class Pop(
        val posX: Double, val posY: Double, val posZ: Double, val rotation: Float, val ageTicks: Float,
        val timestamp: Long, val popType: PopType,
        val skin: Identifier? = null, val slimModel: Boolean = false,
        val model: EndCrystalModel? = null
    )

    /**
     * Position and tick age of one end crystal when it was last seen; the age becomes the starting
     * spin of its pop.
     */
    private data class CrystalSnapshot(
        val xPosition: Double, val yPosition: Double, val zPosition: Double,
        val ageTicks: Float
    )

    private enum class PopType { CRYSTAL, TOTEM }

    private companion object {
        /**
         * Shared by all three crystal passes; the player texture below is used when a totem pop
         * has no skin.
         */
        val endCrystalTexture = Identifier.fromNamespaceAndPath("minecraft", "textures/entity/end_crystal/end_crystal.png")
        val steveTexture = Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png")

        // Crystals seen last time but gone now become crystal pops; the two maps are swapped each run.
        private fun updateCrystalSnapshots(module: PopChamsModule, event: MinecraftStopEvent) {
            // With no level, it returns before the swap, so the previous snapshot stays to be
            // compared on the next update.
            val level = event.client.level ?: return
            val latest = module.freshCrystals
            // The spare map may still hold the snapshot from two updates ago, so it is emptied
            // before being refilled.
            latest.clear()
            for (entity in level.entitiesForRendering()) {
                if (entity is EndCrystal) latest[entity.id] = CrystalSnapshot(entity.x, entity.y, entity.z, entity.tickCount.toFloat())
            }
            // Snapshots are still taken and swapped with crystal pops turned off, so turning them
            // on later does not create pops for crystals that vanished in the meantime.
            if (module.showCrystalPops.value) {
                val now = System.currentTimeMillis()
                for (entry in module.crystals.int2ObjectEntrySet().fastIterator()) {
                    // Any crystal no longer listed for rendering creates a pop here, at its last
                    // recorded position.
                    if (entry.intKey !in latest) {
                        val value = entry.value
                        module.pops += Pop(
                            value.xPosition, value.yPosition, value.zPosition, 0f,
                            value.ageTicks, now, PopType.CRYSTAL, null, false, module.createCrystalModel()
                        )
                    }
                }
            }
            // Swapping the maps makes the new snapshot the baseline for the next update and reuses
            // the old map as next update's buffer instead of allocating a new one.
            module.freshCrystals = module.crystals
            module.crystals = latest
        }
    }

}
