package dev.delicate.render.effect

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.math.Axis
import dev.delicate.render.FrameClock
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import net.minecraft.client.Minecraft
import net.minecraft.client.model.geom.ModelLayers
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.model.player.PlayerModel
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.rendertype.RenderType
import net.minecraft.client.renderer.rendertype.RenderTypes
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.resources.Identifier
import net.minecraft.util.Mth
import net.minecraft.util.RandomSource
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.PlayerModelType
import net.minecraft.world.level.Level
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * Glass shatter effect. Each burst steps its pieces with simple physics and
 * draws them every frame until its life runs out.
 *
 * Kinds:
 * - KILL: the victim's player model parts fly apart with its skin, plus glass
 *   shards, a flash and ground rings.
 * - WOUND: a smaller, shorter burst of shards with a flash and a smaller ring,
 *   no model parts.
 */
internal class GlassShatter {

    class Look {
        /** ARGB, alpha included. */
        var color: Int = 0xC87744FF.toInt()

        /** Additive blending instead of alpha. */
        var additive: Boolean = false

        /** Draw the limbs with their skin texture instead of a flat color. */
        var skin: Boolean = false

        /** Seconds of simulation before each burst despawns. */
        var seconds: Float = 2.2f

        /** Glass shards spawned by a kill. */
        var shards: Int = 32

        /** Shockwave rings on the ground. */
        var ring: Boolean = true
    }

    /**
     * Read live each frame, so changes apply to bursts already in flight, including their length.
     */
    val look = Look()

    private open class Piece(
        var x: Double,
        var y: Double,
        var z: Double,
        var vx: Double,
        var vy: Double,
        var vz: Double,
        val radius: Double,
        var spin: Float,
    ) {
        val axis: Vector3f = randomAxis()
        val rotation: Quaternionf = Quaternionf()
    }

    /**
     * A player model part detached from the body. [restX]/[restY]/[restZ] is
     * its centre relative to the entity position when it broke off.
     */
    private class Limb(
        val part: ModelPart,
        val restX: Double,
        val restY: Double,
        val restZ: Double,
        val head: Boolean,
        x: Double,
        y: Double,
        z: Double,
        vx: Double,
        vy: Double,
        vz: Double,
        radius: Double,
        spin: Float,
    ) : Piece(x, y, z, vx, vy, vz, radius, spin)

    private class Shard(
        x: Double,
        y: Double,
        z: Double,
        vx: Double,
        vy: Double,
        vz: Double,
        val half: Float,
        spin: Float,
        /** Burst progress (0..1) after which the shard is gone. */
        val life: Float,
        /** Drawn in a lightened version of the look colour. */
        val white: Boolean,
    ) : Piece(x, y, z, vx, vy, vz, half.toDouble(), spin)

    private class Burst(
        /** Entity position when the burst started. */
        val x: Double,
        val y: Double,
        val z: Double,
        val height: Double,
        val startNanos: Long,
        /** 1.0 for kills, 0.45 for cracks: scales life, ring time and flash size. */
        val scale: Float,
        /** Expansion cap of this burst's ground rings. */
        val ringRadius: Double,
        /** The entity hidden while its parts fly; released when the burst ends. */
        val hidden: LivingEntity?,
        /** Rotations captured when the burst started. */
        val yaw: Float,
        val headYaw: Float,
        val pitch: Float,
        /** The parts' skin, captured when the burst started. */
        val skin: Identifier,
        val limbs: List<Limb>,
        val shards: List<Shard>,
    )

    private val cubes = GlowCubes()
    private val panels = GlowPanels()
    private val sprites = GlowSprites()
    private val clock = FrameClock(maxStep = MAX_STEP)
    private val bursts = ArrayList<Burst>()
    /**
     * Compares by identity and holds one entry per entity, however many bursts hid it.
     */
    private val hidden = ReferenceOpenHashSet<LivingEntity>()
    /**
     * Set by limbs() and read by centre().
     */
    private val pivot = Matrix4f()
    private val spinStep = Quaternionf()
    private val cursor = BlockPos.MutableBlockPos()
    private val random = RandomSource.create()

    private var wideModel: PlayerModel? = null
    private var slimModel: PlayerModel? = null

    /** Glass look for the detached parts. */
    private val style = ChamsStyle().apply {
        pattern = ChamsStyle.Pattern.GLASS
        rimStrength = 0.85f
        rimPower = 3
        shineStrength = 0.6f
        shineSpeed = 1.4f
        shineWidth = 0.1f
        core = 0.45f
        // Draw the back faces of the parts too.
        cull = false
    }

    val isEmpty: Boolean get() = bursts.isEmpty()

    /** Whether this entity's model must not submit. */
    fun hides(entity: LivingEntity): Boolean =
        entity in hidden

    /**
     * The kill: model parts, shards, ring and flash. The pieces are pushed
     * away from [awayFromX]/[awayFromZ].
     */
    fun shatter(entity: LivingEntity, awayFromX: Double, awayFromZ: Double) {
        // The skin is captured now so the parts still draw after the entity
        // is gone. Model parts only for players and only when the chams
        // renderer is available; otherwise only shards fly.
        val player = entity as? AbstractClientPlayer
        val skin = player?.skin?.body()?.texturePath() ?: DEFAULT_SKIN
        val (pushX, pushZ) = away(entity, awayFromX, awayFromZ)
        val limbs = if (player != null && ChamsRenderer.available) {
            limbs(entity, model(player.skin.model() == PlayerModelType.SLIM), pushX, pushZ)
        } else {
            emptyList()
        }
        // The entity is hidden only when parts exist, so it never vanishes without pieces taking
        // its place.
        if (limbs.isNotEmpty()) {
            // Hide the real model while its parts fly.
            hidden.add(entity)
        }
        bursts.add(
            Burst(
                entity.x, entity.y, entity.z, entity.bbHeight.toDouble(), System.nanoTime(),
                scale = 1f, ringRadius = RING_RADIUS,
                hidden = if (limbs.isEmpty()) null else entity,
                yaw = entity.yBodyRot, headYaw = entity.yHeadRot, pitch = entity.xRot, skin,
                limbs = limbs,
                shards = shards(entity, look.shards, SHATTER_SPEED, pushX, pushZ),
            )
        )
    }

    /**
     * The wound: fewer and slower shards, a shorter life and a smaller ring,
     * without model parts.
     */
    fun crack(entity: LivingEntity) {
        // Rotations and skin go unread because a crack has no parts, and its shards get no push.
        bursts.add(
            Burst(
                entity.x, entity.y, entity.z, entity.bbHeight.toDouble(), System.nanoTime(),
                scale = 0.45f, ringRadius = CRACK_RING_RADIUS, hidden = null,
                yaw = 0f, headYaw = 0f, pitch = 0f, DEFAULT_SKIN, limbs = emptyList(),
                shards(entity, (look.shards * CRACK_SHARDS).toInt(), CRACK_SPEED, 0.0, 0.0),
            )
        )
    }

    fun clear() {
        hidden.clear()
        bursts.clear()
        clock.reset()
    }

    /** Steps and draws all bursts: parts, shards, flash and rings. */
    fun render(collector: SubmitNodeCollector, poseStack: PoseStack, cameraX: Double, cameraY: Double, cameraZ: Double) {
        clock.tick()
        val level = Minecraft.getInstance().level
        if (level == null) {
            // Without a level nothing can be stepped, so every burst is dropped and every hidden
            // entity is released.
            clear()
            return
        }
        // Drop finished bursts and release the entities they hid.
        val now = System.nanoTime()
        val age = bursts.iterator()
        while (age.hasNext()) {
            val burst = age.next()
            // This is the same span over which t reaches 1 below: 2.2 s for a kill and 0.99 s for
            // a crack at the default look.seconds. Changing look.seconds shortens or lengthens
            // bursts already alive.
            if ((now - burst.startNanos) >= lifeNanos(burst)) {
                // Released before removal; otherwise hides() would keep the entity invisible after
                // its parts are gone.
                burst.hidden?.let { hidden.remove(it) }
                age.remove()
            }
        }
        if (bursts.isEmpty()) return
        val dt = clock.delta

        cubes.reset(cameraX, cameraY, cameraZ)
        panels.reset(cameraX, cameraY, cameraZ)
        sprites.reset(cameraX, cameraY, cameraZ)
        // Picked each frame, so a change to look.skin applies to parts already flying.
        style.base = if (look.skin) ChamsStyle.Base.TEXTURED else ChamsStyle.Base.FLAT
        val typeAb = style.packA()
        val typeC = style.packB()
        for (burst in bursts) {
            // Life, fade and flash follow wall-clock time, while motion follows the capped clock
            // step. After a stall, pieces cover less ground than the elapsed time implies.
            val seconds = (now - burst.startNanos) / 1e9f
            val t = (seconds / (look.seconds * burst.scale)).coerceIn(0f, 1f)
            // The heat falls off as a square: 1 at the start, 0.25 at 0.175 s, and 0 from 0.35 s
            // on.
            val flash = ((HEAT_SECONDS - seconds) / HEAT_SECONDS).coerceIn(0f, 1f).toDouble().pow(2).toFloat()
            // Fade out over the last 35% of the life.
            val fade = min(1f, (1f - t) / FADE_FRACTION)

            // Model parts: step, tumble, submit.
            if (burst.limbs.isNotEmpty()) {
                // Translucent render type with the burst's skin.
                val bodyType0 = ChamsRenderer.typeFor(
                    RenderTypes.entityTranslucent(burst.skin),
                    ChamsRenderer.Depth.VISIBLE, fog = false, additive = look.additive,
                )
                // Parts whiten to 85% of the heat value, while shards take the full value.
                val partColor = tint(look.color, flash * 0.85f, fade)
                burst.limbs.forEach { limb ->
                    step(limb, level, dt, AIR_DRAG_LIMB)
                    // Stepping runs even when nothing is submitted, so parts keep moving while the
                    // render type is null or their alpha is zero.
                    if (bodyType0 != null && (partColor ushr 24) > 0) {
                        submitLimb(collector, poseStack, burst, limb, bodyType0, typeAb, typeC, partColor, cameraX, cameraY, cameraZ)
                    }
                }
            }

            // Shards: velocity and boxes.
            for (shard in burst.shards) {
                // Expired shards stop stepping as well as drawing. A shard with life 0.6 starts
                // fading at t = 0.39 and is gone at t = 0.6.
                if (t >= shard.life) continue
                step(shard, level, dt, AIR_DRAG_SHARD)
                // Each shard fades over the end of its own life.
                val shardFade = min(1f, (1f - t / shard.life) / FADE_FRACTION)
                cubes.cube(shard.x, shard.y, shard.z, shard.half, shard.rotation, tint(if (shard.white) lighten(look.color) else look.color, flash, shardFade))
            }

            if (look.ring) addRings(burst, seconds)
            if (seconds < FLASH_SECONDS) {
                val f = seconds / FLASH_SECONDS
                // The flash grows from 60% to 100% of its size: 1.44 to 2.4 blocks for a kill,
                // 0.65 to 1.08 for a crack.
                val flashRadius = FLASH_RADIUS * burst.scale * (0.6f + 0.4f * f)
                // Drawn at 55% of the body height. Its white and alpha both reach zero at the end
                // of the flash.
                sprites.add(burst.x, burst.y + burst.height * 0.55, burst.z, flashRadius.toFloat(), tint(look.color, 0.7f * (1f - f), (1f - f).toDouble().pow(2).toFloat()))
            }
        }

        // Submit each batch once for the whole frame.
        if (!cubes.isEmpty && GlowCubes.available) cubes.submit(collector, poseStack, front = true)
        if (!panels.isEmpty && GlowPanels.available) panels.submit(collector, poseStack, front = true, glint = false)
        if (!sprites.isEmpty && GlowSprites.available) sprites.submit(collector, poseStack, front = true)
    }

    private fun addRings(burst: Burst, age: Float) {
        // Slightly above the burst's feet.
        val y = burst.y + RING_LIFT
        // A wave lasts 0.75 s for a kill and about 0.34 s for a crack, so rings end well before
        // the burst does.
        val life = RING_SECONDS * burst.scale
        for (wave in 0 until 2) {
            // Wave 1 is the echo. It starts 0.12 s later and is drawn only while its own age is
            // within the wave life.
            val at = age - wave * ECHO_DELAY
            if (at < 0f || at >= life) continue
            val f = at / life
            // Ease-out cubic: halfway through its life a ring already has 87.5% of its radius,
            // which puts a kill's first ring at 3.15 blocks.
            val ease = 1.0 - (1.0 - f).pow(3)
            val radius = burst.ringRadius * (if (wave == 0) 1.0 else ECHO_SCALE) * ease
            // Skips rings too small to show in their first instants.
            if (radius < 0.05) continue
            val dim = (1f - f).toDouble().pow(1.5).toFloat() * (if (wave == 0) 1f else ECHO_STRENGTH)
            panels.ring(burst.x, y, burst.z, radius, RING_SPREAD, tint(look.color, RING_WHITE + 0.3f * (1f - f), dim))
        }
    }

    /**
     * Draws one part at its flying position: its own tumble first, then the
     * body pose it had when it broke off.
     */
    private fun submitLimb(
        collector: SubmitNodeCollector,
        poseStack: PoseStack,
        burst: Burst,
        limb: Limb,
        type: RenderType,
        typeAb: Int,
        typeC: Int,
        color: Int,
        cameraX: Double,
        cameraY: Double,
        cameraZ: Double,
    ) {
        poseStack.pushPose()
        poseStack.translate(limb.x - cameraX, limb.y - cameraY, limb.z - cameraZ)
        // PoseStack applies these steps to each vertex in reverse order. The model transform and
        // the minus-rest shift put the part's centre at the origin, so this tumble spins the part
        // about its own centre before it moves to its flying position.
        poseStack.rotateAround(limb.rotation, 0f, 0f, 0f)
        // Back to the part's place in the body, then the player model transform.
        poseStack.translate(-limb.restX, -limb.restY, -limb.restZ)
        poseStack.rotateAround(Axis.YP.rotationDegrees(180f - burst.yaw), 0f, 0f, 0f)
        // Must match the pivot built in limbs(). The rest offsets were computed through the same
        // yaw, scale and lift, so a mismatch would swing the part off its centre.
        poseStack.scale(-PLAYER_SCALE, -PLAYER_SCALE, PLAYER_SCALE)
        poseStack.translate(0f, -MODEL_LIFT, 0f)
        // Heads keep the look direction they had.
        if (limb.head) {
            // Part offsets are in sixteenths of a block, and the head turns about its own pivot
            // rather than about the burst origin.
            poseStack.translate(limb.part.x / 16f, limb.part.y / 16f, limb.part.z / 16f)
            // Head yaw is taken relative to the body and wrapped to -180..180, so a body at 350
            // and a head at 10 give 20 degrees, not -340.
            val yaw = Mth.wrapDegrees(burst.headYaw - burst.yaw) * Mth.DEG_TO_RAD
            poseStack.rotateAround(Quaternionf().rotationZYX(0f, yaw, burst.pitch * Mth.DEG_TO_RAD), 0f, 0f, 0f)
            poseStack.translate(-limb.part.x / 16f, -limb.part.y / 16f, -limb.part.z / 16f)
        }
        collector.order(0).submitModelPart(limb.part, poseStack, type, typeC, typeAb, null, color)
        poseStack.popPose()
    }

    /**
     * The six player model parts, placed where they sit on the body and flung
     * outward from the torso.
     */
    private fun limbs(entity: LivingEntity, model: PlayerModel, awayX: Double, awayZ: Double): List<Limb> {
        // centre() reads this matrix, so it must be set before the parts below are measured. It
        // uses the same steps, in the same order, as submitLimb.
        pivot.identity()
            .rotateY((180f - entity.yBodyRot) * Mth.DEG_TO_RAD)
            .scale(-PLAYER_SCALE, -PLAYER_SCALE, PLAYER_SCALE)
            .translate(0f, -MODEL_LIFT, 0f)
        val torso = centre(model.body)
        val order = listOf(model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg)
        return order.map { part ->
            val position = centre(part)
            val head = part === model.head
            val (dx, dz) = (position.x - torso.x).toDouble() to (position.z - torso.z).toDouble()
            val length = sqrt(dx * dx + dz * dz)
            // The body sits on the torso centre and gives zero length. Such parts get a random
            // horizontal direction instead of a division by zero.
            val (ox, oz) = if (length > 1e-3) dx / length to dz / length else with(Random.nextDouble(2 * PI)) { cos(this) to sin(this) }
            // The torso moves least, the head flies highest.
            val out = if (head) Random.nextDouble(0.6, 1.4) else if (part === model.body) Random.nextDouble(0.2, 0.6) else Random.nextDouble(1.8, 3.2)
            // With gravity 16, a head leaving at 5 blocks per second rises about 0.78 blocks and
            // peaks after 0.31 s.
            val up = if (head) Random.nextDouble(4.6, 6.0) else if (part === model.body) Random.nextDouble(2.0, 3.0) else Random.nextDouble(3.0, 4.8)
            Limb(
                part, position.x.toDouble(), position.y.toDouble(), position.z.toDouble(), head,
                entity.x + position.x, entity.y + position.y, entity.z + position.z,
                vx = ox * out + awayX + Random.nextDouble(-0.5, 0.5), vy = up,
                vz = oz * out + awayZ + Random.nextDouble(-0.5, 0.5),
                radius = if (head) HEAD_RADIUS else LIMB_RADIUS,
                spin = Random.nextDouble(3.0, 9.0).toFloat(),
            )
        }
    }

    /** Centre of one of the part's cubes, in blocks relative to the entity position. */
    private fun centre(part: ModelPart): Vector3f {
        // Only one cube is measured, and its bounds are in sixteenths of a block relative to the
        // part's pivot.
        val cube = part.getRandomCube(random)
        val position = Vector3f(
            part.x + (cube.minX + cube.maxX) / 2f,
            part.y + (cube.minY + cube.maxY) / 2f,
            part.z + (cube.minZ + cube.maxZ) / 2f,
        )
        // transformPosition writes into the same vector and returns it.
        return pivot.transformPosition(position.div(16f))
    }

    private fun shards(entity: LivingEntity, count: Int, speed: Double, awayX: Double, awayZ: Double): List<Shard> {
        val height = entity.bbHeight
        val reach = entity.bbWidth / 2.0
        // A negative count makes the ArrayList constructor throw, and zero gives no shards.
        return ArrayList<Shard>(count).apply {
            repeat(count) {
                // Random direction around the body.
                val (ox, oz) = with(Random.nextDouble(2 * PI)) { cos(this) to sin(this) }
                // Vertical speed scales with speed relative to a kill: 1 to 4.5 blocks per second
                // for a kill, about 0.67 to 3 for a crack.
                val out = Random.nextDouble(0.4, 1.0) * speed
                add(
                    Shard(
                        entity.x + ox * reach * Random.nextDouble(), entity.y + height * Random.nextDouble(0.25, 0.9), entity.z + oz * reach * Random.nextDouble(),
                        ox * out + awayX, Random.nextDouble(1.0, 4.5) * speed / SHATTER_SPEED, oz * out + awayZ,
                        half = Random.nextDouble(0.035, 0.085).toFloat(),
                        spin = Random.nextDouble(4.0, 14.0).toFloat(),
                        life = Random.nextDouble(0.55, 1.0).toFloat(),
                        white = Random.nextFloat() < 0.3f,
                    )
                )
            }
        }
    }

    /** One physics step: drag, gravity, block collision and tumbling. */
    private fun step(piece: Piece, level: Level, dt: Double, airDrag: Double) {
        // A zero or negative step leaves the piece untouched.
        if (dt <= 0.0) return
        // Exponential drag keeps the slowdown independent of frame rate: shard drag leaves 55% of
        // the speed after one second, whether in 20 steps or 60. Only horizontal speed is dragged.
        val drag = exp(-airDrag * dt)
        piece.vx *= drag
        piece.vz *= drag
        piece.vy -= GRAVITY * dt

        val nextX = piece.x + piece.vx * dt
        // Each axis is probed at the leading edge (centre plus radius in the direction of travel),
        // using coordinates already updated for earlier axes. On a hit the piece stays put this
        // step and its speed on that axis reverses at 35%. At zero speed the probe sits at the
        // centre.
        if (solid(level, nextX + piece.vx.sign * piece.radius, piece.y, piece.z)) piece.vx = -piece.vx * BOUNCE else piece.x = nextX
        val nextZ = piece.z + piece.vz * dt
        if (solid(level, piece.x, piece.y, nextZ + piece.vz.sign * piece.radius)) piece.vz = -piece.vz * BOUNCE else piece.z = nextZ
        val nextY = piece.y + piece.vy * dt
        if (solid(level, piece.x, nextY + piece.vy.sign * piece.radius, piece.z)) {
            if (piece.vy < 0.0) {
                // A piece still falling fast at impact slows hard. Below
                // REST_SPEED it is already on the ground: only continuous drag.
                val fraction = if (-piece.vy > REST_SPEED) IMPACT_FRICTION else exp(-GROUND_DRAG * dt)
                // At dt 0.05, ground drag keeps 78% of the speed per step, while a hard landing
                // keeps 70% once.
                piece.vx *= fraction
                piece.vz *= fraction
                piece.spin *= fraction.toFloat()
            }
            // Falling at 6 blocks per second, a piece bounces up at 2.1, then at about 0.74, and
            // the landing after that is below REST_SPEED and stops it. A piece rising into a block
            // is reversed the same way but keeps its horizontal speed.
            piece.vy = if (abs(piece.vy) < REST_SPEED) 0.0 else -piece.vy * BOUNCE
        } else piece.y = nextY
        // premul turns the accumulated orientation about the fixed axis by spin × dt radians. Once
        // friction brings spin to 0.01 or below, the piece stops tumbling.
        if (piece.spin > 0.01f) piece.rotation.premul(spinStep.fromAxisAngleRad(piece.axis.x, piece.axis.y, piece.axis.z, (piece.spin * dt).toFloat()))
    }

    /**
     * Whether a point lies in a block's collision shape. Full cubes answer
     * directly; other shapes are checked against their bounds.
     */
    private fun solid(level: Level, x: Double, y: Double, z: Double): Boolean {
        cursor.set(floor(x).toInt(), floor(y).toInt(), floor(z).toInt())
        val state = level.getBlockState(cursor)
        if (state.isAir) return false
        if (state.isCollisionShapeFullBlock(level, cursor)) return true
        val shape = state.getCollisionShape(level, cursor)
        if (shape.isEmpty) return false
        val lx = x - cursor.x
        val ly = y - cursor.y
        val lz = z - cursor.z
        // Only the shape's overall box is tested, so a point inside that box but outside every
        // sub-box still counts as solid.
        return lx >= shape.min(Direction.Axis.X) && lx <= shape.max(Direction.Axis.X) &&
            ly >= shape.min(Direction.Axis.Y) && ly <= shape.max(Direction.Axis.Y) &&
            lz >= shape.min(Direction.Axis.Z) && lz <= shape.max(Direction.Axis.Z)
    }

    private fun model(slim: Boolean): PlayerModel {
        // One baked model per arm type is reused by every later burst, so limbs of the same type
        // share these ModelPart objects.
        wideModel?.takeIf { !slim }?.let { return it }
        slimModel?.takeIf { slim }?.let { return it }
        val part = Minecraft.getInstance().entityModels.bakeLayer(if (slim) ModelLayers.PLAYER_SLIM else ModelLayers.PLAYER)
        return PlayerModel(part, slim).also { if (slim) slimModel = it else wideModel = it }
    }

    private fun lifeNanos(burst: Burst): Long =
        (look.seconds * burst.scale * 1e9).toLong()

    private fun away(entity: LivingEntity, fromX: Double, fromZ: Double): Pair<Double, Double> {
        val dx = entity.x - fromX
        val dz = entity.z - fromZ
        val length = sqrt(dx * dx + dz * dz)
        // Unit direction away from the point, times PUSH: from 3 east and 4 south it is (0.72,
        // 0.96). Points closer than 1e-3 blocks give no push.
        return if (length < 1e-3) 0.0 to 0.0 else dx / length * PUSH to dz / length * PUSH
    }

    private companion object {
        /** Vanilla player model scale. */
        const val PLAYER_SCALE = 0.9375f
        /** Vertical offset of the player model, as in the entity renderer. */
        const val MODEL_LIFT = 1.501f
        /** Longest physics step per frame, in seconds. */
        const val MAX_STEP = 0.05f
        /** Blocks per second squared. */
        const val GRAVITY = 16.0

        /**
         * Share of speed kept, reversed, when a piece hits a block.
         */
        const val BOUNCE = 0.35
        /** Below this vertical speed a landing piece stops bouncing. */
        const val REST_SPEED = 0.8
        /** Horizontal speed kept on a hard landing. */
        const val IMPACT_FRICTION = 0.7
        /** Drag while resting on the ground. */
        const val GROUND_DRAG = 5.0
        /** Air drag of model parts. */
        const val AIR_DRAG_LIMB = 0.25
        /** Air drag of glass shards. */
        const val AIR_DRAG_SHARD = 0.6

        /** Horizontal speed of the push away from the given point. */
        const val PUSH = 1.2
        /** Collision radii of the head and the other parts. */
        const val HEAD_RADIUS = 0.24
        const val LIMB_RADIUS = 0.13
        /** Shard speed of a kill. */
        const val SHATTER_SPEED = 3.6
        /** Shard speed of a crack. */
        const val CRACK_SPEED = 2.4

        const val CRACK_LIFE = 0.45f
        /**
         * Share of look.shards used by a crack: 32 gives 11.
         */
        const val CRACK_SHARDS = 0.35f
        const val CRACK_RING_RADIUS = 1.6

        /** Share of shards drawn in the lightened colour. */
        const val WHITE_SHARDS = 0.3f
        /** Seconds over which the initial white heat fades. */
        const val HEAT_SECONDS = 0.35f
        /** Peak white of the heat on the parts. */
        const val HEAT_WHITE = 0.85f
        /** Fraction of the life over which pieces fade out. */
        const val FADE_FRACTION = 0.35f
        const val FLASH_SECONDS = 0.22f
        const val FLASH_RADIUS = 2.4
        /** Ring radius of a kill, before the echo factor. */
        const val RING_RADIUS = 3.6
        /** Life of one wave at scale 1: the second echoes behind it. */
        const val RING_SECONDS = 0.75f
        const val RING_SPREAD = 0.18f
        /** White mixed into the ring colour. */
        const val RING_WHITE = 0.35f
        const val RING_LIFT = 0.03
        /** Delay of the echo and its factors for radius and strength. */
        const val ECHO_DELAY = 0.12f
        const val ECHO_SCALE = 0.62
        const val ECHO_STRENGTH = 0.55f

        val DEFAULT_SKIN: Identifier =
            Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png")

        /**
         * A near-zero random vector cannot be normalised, so it falls back to straight up.
         */
        fun randomAxis(): Vector3f =
            Vector3f(Random.nextFloat() * 2f - 1f, Random.nextFloat() * 2f - 1f, Random.nextFloat() * 2f - 1f)
                .apply { if (lengthSquared() < 1e-4f) set(0f, 1f, 0f) else normalize() }

        /** Adds white to the RGB channels of an ARGB colour and scales alpha. */
        fun tint(argb: Int, white: Float, alpha: Float): Int {
            // ushr keeps the alpha byte unsigned, so alpha 200 at 0.5 becomes 100.
            val a = (((argb ushr 24) * alpha.coerceIn(0f, 1f)).toInt())
            val r = (argb shr 16) and 0xff
            val g = (argb shr 8) and 0xff
            val b = argb and 0xff
            val w = white.coerceIn(0f, 1f)
            // Each channel moves toward 255 by the white share, so 100 with white 0.5 becomes 177.
            return (a shl 24) or
                (((r + (0xff - r) * w).toInt() shl 16)) or
                (((g + (0xff - g) * w).toInt() shl 8)) or
                (b + (0xff - b) * w).toInt()
        }

        fun lighten(argb: Int): Int = tint(argb, 0.55f, 1f)
    }
}
