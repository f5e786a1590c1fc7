/*
 * Draws fading translucent ghosts where a player popped a totem or where an end crystal
 * disappeared. Totem pops arrive through addPop, while each tick compares the crystals in the
 * world against the previous tick's set and records a pop for every id that vanished. All pops
 * share one list: the render listener drops expired entries, derives rise, scale, alpha and colour
 * from elapsed time, and passes each pop to the crystal or player renderer inside its own pose
 * push/pop. Reset and disable both empty the pop list and the tracked crystal map.
 */
package dev.delicate.module.modules.render

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.math.Axis

import dev.delicate.event.ResetReason
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.event.events.TickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.render.RenderPhase

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap

import net.minecraft.client.model.geom.ModelLayers
import net.minecraft.client.model.`object`.crystal.EndCrystalModel
import net.minecraft.client.model.player.PlayerModel
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.rendertype.RenderTypes
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.player.PlayerModelType

import kotlin.math.sqrt

class PopChams : Module("PopChams", "Ghost pop models for totems and crystals", Category.RENDER, 0) {

    val crystals = bool("Crystals", "Show crystal pops", true)
    val totems = bool("Totems", "Show totem pops", true)
    val crystalColor: ColorSetting = color("Crystal Color", value = ModColor(255, 60, 60, 120))
    val totemColor: ColorSetting = color("Totem Color", value = ModColor(180, 110, 255, 120))
    /**
     * Scales the colour setting's own alpha by value/255, so 255 keeps it unchanged.
     */
    val alpha = float("Alpha", "Transparency", 60f, 5f, 255f)
    /**
     * Seconds; the render listener converts this to milliseconds and drops a pop once it is that
     * old. The 0.1 minimum keeps the divisor at 100 ms or more.
     */
    val fadeTime = float("Fade Time", "Fade duration", 1.5f, 0.1f, 5f)
    val riseSpeed = float("Rise Speed", "Upward motion", 0.5f, 0f, 2f)
    val ghostScale = float("Ghost Scale", "Pop size", 1.03f, 0.5f, 2f)
    val wireframe = bool("Wireframe", "Outline overlay", true)
    val glow = bool("Glow", "Soft halo around the ghost", true)
    val flash = bool("Flash", "Start white-hot and cool into the pop colour", true)

    val expand = bool("Expand", "Swell outward while fading", true)

    private enum class PopType { CRYSTAL, TOTEM }

    /**
     * One ghost. time is wall-clock milliseconds at creation and drives the fade. age is the
     * entity's tick count at pop time, which keeps a crystal's spin going. Only totem pops carry a
     * skin, and only crystal pops carry a model.
     */
    private data class Pop(
        val x: Double,
        val y: Double,
        val z: Double,
        val yaw: Float,
        val age: Float,
        val time: Long,
        val type: PopType,
        val skinTexture: Identifier? = null,
        val slim: Boolean = false,
        val crystalModel: EndCrystalModel? = null
    )

    private data class CrystalSnapshot(val x: Double, val y: Double, val z: Double, val age: Float)

    private val pops = mutableListOf<Pop>()
    /**
     * Holds last tick's crystals by entity id. scratchCrystals is a spare map that the tick
     * handler fills and then swaps in, so no new map is allocated per tick.
     */
    private var trackedCrystals = Int2ObjectOpenHashMap<CrystalSnapshot>()
    private var scratchCrystals = Int2ObjectOpenHashMap<CrystalSnapshot>()

    private var playerModel: PlayerModel? = null
    private var slimModel: PlayerModel? = null

    /**
     * Each crystal pop gets its own model instance, so the rotations set for one pop are not
     * shared with another. The base part is hidden so only the glass and cube draw.
     */
    private fun bakeCrystalModel(): EndCrystalModel =
        EndCrystalModel(mc.entityModels.bakeLayer(ModelLayers.END_CRYSTAL)).apply {
            base.visible = false
        }

    /**
     * Lazily bakes one model per arm type and reuses it for every totem pop; renderPlayerPop
     * resets its pose before each use.
     */
    private fun getPlayerModel(slim: Boolean): PlayerModel {
        if (slim) {
            if (slimModel == null) slimModel = PlayerModel(mc.entityModels.bakeLayer(ModelLayers.PLAYER_SLIM), true)
            return slimModel!!
        }
        if (playerModel == null) playerModel = PlayerModel(mc.entityModels.bakeLayer(ModelLayers.PLAYER), false)
        return playerModel!!
    }

    /**
     * Captures position, body yaw and tick count at the moment of the pop. A player that is not an
     * AbstractClientPlayer gives a null texture, and the default skin is used at render time.
     */
    fun addPop(player: Player) {
        if (!totems.value) return
        val skin = player as? AbstractClientPlayer
        val texture = skin?.skin?.body()?.texturePath()
        val slim = skin?.skin?.model() == PlayerModelType.SLIM
        pops += Pop(
            player.x, player.y, player.z, player.yBodyRot, player.tickCount.toFloat(),
            System.currentTimeMillis(), PopType.TOTEM, texture, slim
        )
    }

    override fun onReset(reason: ResetReason) {
        trackedCrystals.clear()
        pops.clear()
    }

    override fun onEnable() {
        registerRenderListener()
        onEvent<TickEvent> { event ->
            val world = event.mc.level ?: return@onEvent
            // Refills the spare map with every EndCrystal currently in the render list.
            val current = scratchCrystals
            current.clear()
            for (entity in world.entitiesForRendering()) {
                if (entity is EndCrystal) {
                    current[entity.id] = CrystalSnapshot(entity.x, entity.y, entity.z, entity.tickCount.toFloat())
                }
            }
            // The snapshot is swapped in even when crystal pops are off, so turning them back on
            // only compares against the last tick and does not flood pops.
            if (crystals.value) {
                val now = System.currentTimeMillis()
                val iterator = trackedCrystals.int2ObjectEntrySet().fastIterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    // Any crystal present last tick but absent now produces a pop at its last
                    // recorded position, whatever the reason it vanished.
                    if (entry.intKey !in current) {
                        val snap = entry.value
                        pops += Pop(
                            snap.x, snap.y, snap.z, 0f, snap.age, now,
                            PopType.CRYSTAL, crystalModel = bakeCrystalModel()
                        )
                    }
                }
            }
            // Swap the two maps: the old tracked map becomes next tick's scratch buffer.
            scratchCrystals = trackedCrystals
            trackedCrystals = current
        }
    }

    private fun registerRenderListener() {
        onEvent<RenderWorldEvent> { event ->
            if (event.phase != RenderPhase.END_MAIN) return@onEvent
            val matrices = event.ctx.poseStack()
            val collector = event.ctx.submitNodeCollector()
            val cam = event.ctx.gameRenderer().mainCamera().position()
            val fadeMs = (fadeTime.value * 1000f).toLong()
            val now = System.currentTimeMillis()
            // Pruning first means every remaining pop has t below 1.
            pops.removeAll { now - it.time >= fadeMs }

            for (pop in pops) {
                val elapsed = now - pop.time
                val t = (elapsed.toFloat() / fadeMs).coerceIn(0f, 1f)
                // Fast at first, slowing toward the end; for example t = 0.5 gives eased = 0.75.
                val eased = 1f - (1f - t) * (1f - t) // ease-out quad
                val rise = riseSpeed.value * eased
                // With expand on, the ghost grows to 1.18 times ghostScale by the end; at t = 0.5,
                // 1.03 × 1.135 ≈ 1.169.
                val scale = ghostScale.value * (if (expand.value) 1f + 0.18f * eased else 1f)
                val c = if (pop.type == PopType.CRYSTAL) crystalColor.value else totemColor.value
                // alpha falls off as (1 - t)^1.5
                val a = (c.a * (alpha.value / 255f) * (1f - t) * sqrt((1f - t).toDouble()).toFloat())
                    .toInt().coerceIn(0, 255)
                // Ghosts that have faded to zero alpha are skipped without touching the pose
                // stack.
                if (a <= 0) continue
                // white-hot bloom at birth, settling to the plain pop colour
                val heat = if (flash.value) (1f - t) * (1f - t) * (1f - t) * 0.65f else 0f
                val r = (c.r + (255 - c.r) * heat).toInt()
                val g = (c.g + (255 - c.g) * heat).toInt()
                val b = (c.b + (255 - c.b) * heat).toInt()
                // Packed as ARGB, the format submitModelPart takes for its tint.
                val color = (a shl 24) or (r shl 16) or (g shl 8) or b
                val haloAlpha = (a * 0.35f).toInt().coerceIn(0, 255)
                // The halo uses the base colour without the white-hot heat, at 35% of the ghost's
                // alpha. A value of 0 tells both renderers to skip the halo.
                val haloColor = if (glow.value && haloAlpha > 0) (haloAlpha shl 24) or (c.r shl 16) or (c.g shl 8) or c.b else 0

                matrices.pushPose()
                matrices.translate(pop.x - cam.x, pop.y - cam.y + rise, pop.z - cam.z)
                when (pop.type) {
                    PopType.CRYSTAL -> pop.crystalModel?.let {
                        // Adds one age unit per 50 ms of elapsed time, matching a game tick, so
                        // the crystal keeps spinning from where it was.
                        renderCrystalPop(matrices, collector, color, pop.age + (elapsed / 50f), it, scale, haloColor)
                    }
                    PopType.TOTEM -> renderPlayerPop(matrices, collector, color, pop.yaw, pop.skinTexture, pop.slim, scale, haloColor)
                }
                matrices.popPose()
            }
        }
    }

    private fun renderCrystalPop(
        matrices: PoseStack,
        collector: SubmitNodeCollector,
        color: Int,
        age: Float,
        model: EndCrystalModel,
        scale: Float,
        haloColor: Int
    ) {
        val layer = RenderTypes.entityTranslucentCull(CRYSTAL_TEXTURE)
        matrices.pushPose()
        matrices.scale(scale, scale, scale)
        matrices.translate(0.0, -0.5, 0.0)
        // Degrees per age unit. The inner glass turns the opposite way at 1.5 times the speed, and
        // the cube turns at double speed.
        val spin = age * 3.0f
        model.outerGlass.yRot = Math.toRadians(spin.toDouble()).toFloat()
        model.innerGlass.yRot = Math.toRadians(spin * -1.5).toFloat()
        model.cube.yRot = Math.toRadians(spin.toDouble() * 2).toFloat()
        if (haloColor != 0) {
            // 14% larger shell drawn as a halo
            matrices.pushPose()
            matrices.scale(1.14f, 1.14f, 1.14f)
            // 0xF000F0 is the packed full-bright light value, so ghosts ignore world lighting.
            collector.order(0).submitModelPart(model.root(), matrices, layer, 0xF000F0, OverlayTexture.NO_OVERLAY, null, haloColor)
            matrices.popPose()
        }
        // The main body is submitted after the halo with the faded, heat-tinted colour.
        collector.order(0).submitModelPart(model.root(), matrices, layer, 0xF000F0, OverlayTexture.NO_OVERLAY, null, color)
        if (wireframe.value) {
            collector.order(0).submitModelPart(model.root(), matrices, RenderTypes.outline(CRYSTAL_TEXTURE), 0xF000F0, OverlayTexture.NO_OVERLAY, null, color)
        }
        matrices.popPose()
    }

    private fun renderPlayerPop(
        matrices: PoseStack,
        collector: SubmitNodeCollector,
        color: Int,
        yaw: Float,
        texture: Identifier?,
        slim: Boolean,
        scale: Float,
        haloColor: Int
    ) {
        val model = getPlayerModel(slim)
        val skin = texture ?: DEFAULT_SKIN
        val layer = RenderTypes.entityTranslucentCull(skin)
        matrices.pushPose()
        // Lifts by 1.501 and then negates Y and Z, so the y-down player model stands upright with
        // its feet at the pop's y.
        matrices.translate(0.0, 1.501, 0.0)
        matrices.scale(scale, -scale, -scale)
        // Turns the model to face along the captured body yaw.
        matrices.rotateAround(Axis.YP.rotationDegrees(180f - yaw), 0f, 0f, 0f)
        // Clears any part rotations left on the shared cached model.
        model.resetPose()
        if (haloColor != 0) {
            matrices.pushPose()
            matrices.scale(1.08f, 1.08f, 1.08f)
            collector.order(0).submitModelPart(model.root(), matrices, layer, 0xF000F0, OverlayTexture.NO_OVERLAY, null, haloColor)
            matrices.popPose()
        }
        collector.order(0).submitModelPart(model.root(), matrices, layer, 0xF000F0, OverlayTexture.NO_OVERLAY, null, color)
        if (wireframe.value) {
            // The outline pass reuses the same skin so its shape matches the translucent body.
            collector.order(0).submitModelPart(model.root(), matrices, RenderTypes.outline(skin), 0xF000F0, OverlayTexture.NO_OVERLAY, null, color)
        }
        matrices.popPose()
    }

    override fun onDisable() {
        pops.clear()
        trackedCrystals.clear()
    }

    private companion object {
        /**
         * Crystal pops always use the vanilla end crystal texture; player pops fall back to
         * DEFAULT_SKIN when they have no skin.
         */
        val CRYSTAL_TEXTURE: Identifier =
            Identifier.fromNamespaceAndPath("minecraft", "textures/entity/end_crystal/end_crystal.png")
        val DEFAULT_SKIN: Identifier =
            Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png")
    }
}
