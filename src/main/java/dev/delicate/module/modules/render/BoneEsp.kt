package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.friend.EnemyRegistry
import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.render.BoxRenderer
import dev.delicate.render.ColorMode
import dev.delicate.render.RenderPhase
import dev.delicate.render.ShapeBatch
import dev.delicate.render.submit
import dev.delicate.util.combat.LastAttacker
import net.minecraft.client.model.HumanoidModel
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.model.player.PlayerModel
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.client.player.LocalPlayer
import net.minecraft.client.renderer.entity.player.AvatarRenderer
import net.minecraft.client.renderer.entity.state.AvatarRenderState
import net.minecraft.util.Mth
import net.minecraft.world.entity.Pose
import org.joml.Matrix4f
import org.joml.Vector4f

/**
 * Skeleton overlay driven by the actual player model, so a mid-swing arm aims
 * where the rendered arm points.
 *
 *  - A render state is extracted via [AvatarRenderer.extractRenderState] and
 *    [PlayerModel.setupAnim] is run on it.
 *  - The model's 6 parts (head/body/arms/legs) are then walked and joint
 *    positions built from the part origins, with each part's
 *    `xRot`/`yRot`/`zRot` applied for the limb ends.
 */
class BoneEsp : Module(
    name = "BoneESP",
    description = "Renders player skeletons through walls",
    category = ModuleCategory.RENDER,
) {
    private val range = intSetting("Range", "Max distance to draw", 96, 8, 256)
    private val width = floatSetting("Width", "Bone line width", 1.5f, 0.5f, 5f)
    private val colorMode = enumSetting(
        "Color Mode", listOf("Static", "Health"), 0,
        "Health runs green to red as the player's health drops",
    )

    val color = colorSetting("Color", color = ModColor(255, 255, 255, 255))
    private val friendColor = colorSetting("Friend Color", color = ModColor(85, 220, 255, 255), mode = ColorMode.FRIEND)
    private val enemyColor = colorSetting("Enemy Color", color = ModColor(255, 110, 20, 255), mode = ColorMode.ENEMY)
    private val targetColor = colorSetting("Target Color", color = ModColor(255, 60, 60, 255), mode = ColorMode.TARGET)

    /** Render state reused for every drawn player. */
    private var renderState: AvatarRenderState? = null

    /** Mutable ModColor scratch shared across all bones of the current player. */
    private val boneColor = ModColor()

    /** World position of the player currently being drawn */
    private var offsetX = 0.0
    private var offsetY = 0.0
    private var offsetZ = 0.0

    override fun onEnable() {
        EventBus.register<WorldRenderEvent>(this) { event -> onRenderWorld(event) }
    }

    private fun resolveColor(player: AbstractClientPlayer, alphaScale: Float): ModColor {
        val source = when {
            LastAttacker.isLastAttacker(player) -> targetColor
            FriendRegistry.containsFriend(player.uuid) -> friendColor
            EnemyRegistry.containsEnemy(player.uuid) -> enemyColor
            else -> color
        }
        val sourceColor = source.colorAt(player.x + player.z)

        boneColor.red = sourceColor.red
        boneColor.green = sourceColor.green
        boneColor.blue = sourceColor.blue
        if (colorMode.value == 1 && source === color) {
            val hp = ((player.health + player.absorptionAmount) / player.maxHealth).coerceIn(0f, 1f)
            boneColor.red = (255f * (1f - hp) * 2f).toInt().coerceIn(0, 255)
            boneColor.green = (255f * hp * 2f).toInt().coerceIn(0, 255)
            boneColor.blue = 40
        }
        boneColor.alpha = (sourceColor.alpha * alphaScale).toInt().coerceIn(0, 255)
        return boneColor
    }

    private fun drawPlayers(
        level: ClientLevel,
        player: LocalPlayer,
        maxDistanceSq: Double,
        partialTick: Float,
        batch: ShapeBatch,
    ) {
        for (entity in level.players()) {
            if (entity === player || !entity.isAlive) continue
            val distanceSq = entity.distanceToSqr(player)
            if (distanceSq > maxDistanceSq) continue

            @Suppress("UNCHECKED_CAST")
            val entityRenderer = mc.entityRenderDispatcher.getRenderer(entity) as? AvatarRenderer<AbstractClientPlayer> ?: continue
            val state = renderState ?: entityRenderer.createRenderState().also { renderState = it }
            entityRenderer.extractRenderState(entity, state, partialTick)
            if (state.hasPose(Pose.SLEEPING)) continue
            val model = entityRenderer.model as PlayerModel
            model.setupAnim(state)

            val fade = BoxRenderer.getDistanceFade(distanceSq, maxDistanceSq)
            if (fade <= 0.01f) continue
            val bone = resolveColor(entity, fade)
            val interpolated = entity.getPosition(partialTick)
            val renderOffset = entityRenderer.getRenderOffset(state)
            val world = interpolated.add(renderOffset)
            offsetX = world.x
            offsetY = world.y
            offsetZ = world.z
            drawSkeleton(batch, model, buildPoseMatrix(state), bone)
        }
    }

    /**
     * Rebuilds the model pose matrix from the render state: body yaw,
     * elytra / swim tilt, then the model flip, scale and offset.
     */
    private fun buildPoseMatrix(state: AvatarRenderState): Matrix4f {
        val pose = Matrix4f().scale(state.scale)
        pose.rotateY(Math.toRadians(180.0 - state.bodyRot).toFloat())

        if (state.isFallFlying) {
            if (!state.isAutoSpinAttack) {
                val flyTilt = Math.toRadians((state.fallFlyingScale() * (-90.0f - state.xRot)).toDouble()).toFloat()
                pose.rotateX(flyTilt)
            }
            if (state.shouldApplyFlyingYRot) {
                pose.rotateY(state.flyingYRot)
            }
        } else if (state.swimAmount > 0.0f) {
            val swimTilt = if (state.isInWater) -90.0f - state.xRot else -90.0f
            val rotation = Mth.lerp(state.swimAmount, 0.0f, swimTilt)
            pose.rotateX(Math.toRadians(rotation.toDouble()).toFloat())
            if (state.isVisuallySwimming) {
                pose.translate(0.0f, -1.0f, 0.3f)
            }
        }

        return pose
            .scale(-1.0f, -1.0f, 1.0f)
            .scale(MODEL_SCALE)
            .translate(0.0f, -1.501f, 0.0f)
    }

    private fun drawSkeleton(batch: ShapeBatch, model: HumanoidModel<*>, matrix: Matrix4f, color: ModColor) {
        val bodyRoot = transformPart(matrix, model.body, 0f, 0f, 0f, applyRotation = false)
        val bodyTop = transformPart(matrix, model.body, 0f, 12f, 0f)
        val neck = transformPart(matrix, model.head, 0f, 0f, 0f, applyRotation = false)
        val headTop = transformPart(matrix, model.head, 0f, -8f, 0f)
        val rightShoulder = transformPart(matrix, model.rightArm, 0f, 0f, 0f, applyRotation = false)
        val rightHand = transformPart(matrix, model.rightArm, 0f, 10f, 0f)
        val leftShoulder = transformPart(matrix, model.leftArm, 0f, 0f, 0f, applyRotation = false)
        val leftHand = transformPart(matrix, model.leftArm, 0f, 10f, 0f)
        val rightHip = transformPart(matrix, model.rightLeg, 0f, 0f, 0f, applyRotation = false)
        val rightFoot = transformPart(matrix, model.rightLeg, 0f, 12f, 0f)
        val leftHip = transformPart(matrix, model.leftLeg, 0f, 0f, 0f, applyRotation = false)
        val leftFoot = transformPart(matrix, model.leftLeg, 0f, 12f, 0f)

        drawBone(batch, neck, headTop, color)
        drawBone(batch, bodyRoot, bodyTop, color)
        drawBone(batch, rightShoulder, leftShoulder, color)
        drawBone(batch, rightShoulder, rightHand, color)
        drawBone(batch, leftShoulder, leftHand, color)
        drawBone(batch, rightHip, leftHip, color)
        drawBone(batch, rightHip, rightFoot, color)
        drawBone(batch, leftHip, leftFoot, color)
    }

    /**
     * Project a point local to [part] (in model pixel units) through
     * the pose matrix. Pass `applyRotation = false` to sample the part
     * origin without the part's own rotation.
     */
    private fun transformPart(
        matrix: Matrix4f,
        part: ModelPart,
        localX: Float,
        localY: Float,
        localZ: Float,
        applyRotation: Boolean = true,
    ): Vector4f {
        val linked = Matrix4f(matrix)
        linked.translate(part.x / 16.0f, part.y / 16.0f, part.z / 16.0f)
        if (applyRotation) linked.rotateZYX(part.zRot, part.yRot, part.xRot)
        val point = Vector4f(localX / 16.0f, localY / 16.0f, localZ / 16.0f, 1.0f)
        return linked.transform(point)
    }

    /**
     * Translate two model-local points to world coords and draw the line
     * between them into the shared batch.
     */
    private fun drawBone(batch: ShapeBatch, a: Vector4f, b: Vector4f, color: ModColor) {
        batch.line(
            offsetX + a.x, offsetY + a.y, offsetZ + a.z,
            offsetX + b.x, offsetY + b.y, offsetZ + b.z,
            color,
            width.value,
        )
    }

    private fun onRenderWorld(event: WorldRenderEvent) {
        if (event.pipeline != RenderPhase.AFTER_ENTITIES) return
        val level = mc.level ?: return
        val player = mc.player ?: return
        val partialTick = mc.deltaTracker.getGameTimeDeltaPartialTick(true)
        val maxDistSq = range.value.toDouble() * range.value

        event.context.submit { batch ->
            drawPlayers(level, player, maxDistSq, partialTick, batch)
        }
    }

    private companion object {
        /** Scale applied to the player model before drawing. */
        const val MODEL_SCALE = 0.9375f
    }
}
