/*
 * Spawns and animates short-lived hit effects on living entities. A hit on a player splits the
 * model into six tumbling body parts drawn with the chams render type, and also adds sparks,
 * expanding ground strips and a glow flash. spawnHit and spawnSparks append Hit records that own
 * their particles. render runs once per frame: it drops expired hits, steps each particle with
 * gravity, drag and block collision using a smoothed time step, then fills the capsule, quad and
 * glow batches and submits each once. trackedEntities holds the entities whose parts are still
 * flying, which isTracked exposes.
 */
package dev.delicate.render.effect

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.math.Axis
import dev.delicate.render.SmoothValue
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet
import kotlin.math.PI
import kotlin.math.absoluteValue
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

class PlayerHitEffects {
    /**
     * Tuning values read during every render call, so a change also affects hits that are already
     * live. color is packed ARGB with alpha in the top byte, as blendColor reads it.
     */
    class Settings {
        var color: Int = 0xC87744FF.toInt()
        var useGlow: Boolean = false
        var textured: Boolean = false
        /**
         * Lifetime in seconds of a full hit, multiplied by Hit.scale: 2.2 s for spawnHit and 2.2 *
         * 0.45 = 0.99 s for spawnSparks.
         */
        var duration: Float = 2.2f
        /**
         * spawnHit uses this count as is. spawnSparks truncates 35% of it, so 32 gives (32 *
         * 0.35).toInt() = 11.
         */
        var sparkCount: Int = 32
        var trailEnabled: Boolean = true
    }

    val settings = Settings()
    private val hits = ArrayList<Hit>()
    /**
     * Identity-based set of entities whose body pieces are in flight. render rebuilds it each
     * frame from the live hits.
     */
    private val trackedEntities = ReferenceOpenHashSet<LivingEntity>()
    /**
     * Updated once per render call. Its value is the time step handed to moveParticle.
     */
    private val trailBuffer = SmoothValue(SMOOTHING)
    private val capsules = CapsuleRenderer()
    private val quads = QuadRenderer()
    private val glows = GlowSprite()
    /**
     * Packed once per frame into two ints that every body piece's submission shares. Only shading
     * follows settings, through settings.textured.
     */
    private val particleStyle = EffectSettings().apply {
        pattern = EffectSettings.Pattern.GLASS
        opacity = 0.85f
        thickness = 3
        glow = 0.6f
        speed = 1.4f
        spacing = 0.1f
        fade = 0.45f
        visiblePass = false
    }
    /**
     * Scratch objects reused to avoid per-call allocation. scratchMatrix is set in buildBodyPieces
     * and then read by randomPointOn, so randomPointOn depends on that setup.
     */
    private val scratchPos = BlockPos.MutableBlockPos()
    private val scratchRotation = Quaternionf()
    private val scratchMatrix = Matrix4f()
    private val random: RandomSource = RandomSource.create()

    // Lazy-baked skin models so `renderPiece` can reuse the vanilla `ModelPart` boxes.
    private var defaultModel: PlayerModel? = null
    private var slimModel: PlayerModel? = null

    /**
     * Becomes true only after render has removed every expired hit, or after clear.
     */
    val isIdle: Boolean get() = hits.isEmpty()

    /**
     * True while some live hit still carries body pieces for this entity.
     */
    fun isTracked(entity: LivingEntity): Boolean = trackedEntities.contains(entity)

    /**
     * Body pieces are built only for an AbstractClientPlayer and only while
     * ChamsEffect.shouldRender() holds. Any other entity gets sparks, trail and flash with entity
     * left null, using the player skin texture or defaultTexture.
     */
    fun spawnHit(entity: LivingEntity, attackerX: Double, attackerZ: Double) {
        val player = entity as? AbstractClientPlayer
        val texture = player?.skin?.body()?.texturePath() ?: defaultTexture
        // Horizontal push away from the attacker, added to every piece and spark velocity.
        val (pushX, pushZ) = pushDirection(entity, attackerX, attackerZ)
        val pieces = if (player == null || !ChamsEffect.shouldRender()) {
            emptyList()
        } else {
            buildBodyPieces(entity, modelFor(player.skin.model() == PlayerModelType.SLIM), pushX, pushZ)
        }

        // Mirrors the entity field below: an entity is tracked only when it has pieces to draw.
        if (pieces.isNotEmpty()) trackedEntities.add(entity)

        hits += Hit(
            x = entity.x, y = entity.y, z = entity.z,
            height = entity.bbHeight.toDouble(),
            startNanos = System.nanoTime(),
            scale = 1f,
            lift = TRAIL_DISTANCE,
            entity = if (pieces.isEmpty()) null else entity,
            bodyYaw = entity.yBodyRot,
            headYaw = entity.yHeadRot,
            pitch = entity.xRot,
            texture = texture,
            bodyPieces = pieces,
            sparks = buildSparks(entity, settings.sparkCount, SPARK_SPEED, pushX, pushZ),
        )
    }

    /**
     * Smaller variant with no body pieces and no push. At scale 0.45 it lives for 0.99 s with a
     * shorter trail and flash, and its sparks are fewer and slower.
     */
    fun spawnSparks(entity: LivingEntity) {
        hits += Hit(
            x = entity.x, y = entity.y, z = entity.z,
            height = entity.bbHeight.toDouble(),
            startNanos = System.nanoTime(),
            scale = SMALL_SCALE,
            lift = SMALL_TRAIL_DISTANCE,
            entity = null,
            bodyYaw = 0f,
            headYaw = 0f,
            pitch = 0f,
            texture = defaultTexture,
            bodyPieces = emptyList(),
            sparks = buildSparks(entity, (settings.sparkCount * SMALL_SPARK_FRACTION).toInt(), SMALL_SPARK_SPEED, 0.0, 0.0),
        )
    }

    /**
     * Drops all hits and tracked entities at once. render calls this when no level is loaded.
     */
    fun clear() {
        hits.clear()
        trackedEntities.clear()
        trailBuffer.reset()
    }

    fun render(
        collector: SubmitNodeCollector,
        stack: PoseStack,
        cameraX: Double, cameraY: Double, cameraZ: Double,
    ) {
        // Advanced before the level check, so the smoothed step keeps updating even on frames that
        // draw nothing.
        trailBuffer.update()
        val level = Minecraft.getInstance().level ?: run { clear(); return }
        val now = System.nanoTime()

        // Expired hits release their tracked entity unless a live hit still holds it. entity is non-null only when body pieces were
        // built, which mirrors the add in spawnHit.
        hits.removeAll { hit ->
            if (now - hit.startNanos < durationNanos(hit)) return@removeAll false
            hit.entity?.let(trackedEntities::remove)
            true
        }
        // The removal above is unconditional, so an entity shared by an expired hit and a live hit
        // is put back here.
        hits.forEach { it.entity?.let(trackedEntities::add) }
        // Returning before the batches begin means an empty frame submits nothing.
        if (hits.isEmpty()) return

        val delta = trailBuffer.value.toDouble()
        // Each batch takes the camera position as its origin, while particles below are added in
        // world coordinates.
        capsules.beginCapsules(cameraX, cameraY, cameraZ)
        quads.setOrigin(cameraX, cameraY, cameraZ)
        glows.beginSprites(cameraX, cameraY, cameraZ)
        particleStyle.shading = if (settings.textured) EffectSettings.Shading.TEXTURED else EffectSettings.Shading.FLAT
        val particleAppearance = particleStyle.packAppearance()
        val particleLighting = particleStyle.packLighting()

        for (hit in hits) {
            // Age in seconds. progress maps it onto 0..1 over duration * scale, so a full hit at
            // 1.1 s has progress 0.5.
            val age = (now - hit.startNanos) / 1_000_000_000f
            val progress = (age / (settings.duration * hit.scale)).coerceIn(0f, 1f)
            // Whitening flash that starts at 1 and falls quadratically to 0 at 0.35 s. At 0.175 s
            // it is (0.5)^2 = 0.25.
            val grow = ((GROW_TIME - age) / GROW_TIME).coerceIn(0f, 1f).pow(2)
            // Stays at 1 until progress 0.65, then falls linearly. At progress 0.825 it is 0.175 /
            // 0.35 = 0.5.
            val fade = min(1f, (1f - progress) / FADE_RATIO)

            if (hit.bodyPieces.isNotEmpty()) {
                val base = RenderTypes.entityTranslucent(hit.texture)
                // A null type leaves the pieces moving but undrawn, because the draw call is
                // guarded on it.
                val chamsType = ChamsEffect.getRenderType(base, ChamsEffect.DepthMode.VISIBLE, false, settings.useGlow)
                val fill = blendColor(settings.color, grow * GROW_FLASH, fade)
                for (piece in hit.bodyPieces) {
                    // Pieces are stepped even when invisible, so their positions stay continuous
                    // if drawing resumes.
                    moveParticle(piece, level, delta, dragRate = PIECE_DRAG)
                    if (chamsType != null && fill ushr 24 > 0) renderPiece(collector, stack, hit, piece, chamsType, particleAppearance, particleLighting, fill, cameraX, cameraY, cameraZ)
                }
            }
            for (spark in hit.sparks) {
                // lifetime is a fraction of hit progress: a spark with lifetime 0.55 vanishes at
                // 0.55 * 2.2 = 1.21 s on a full hit and stops moving.
                if (progress >= spark.lifetime) continue
                moveParticle(spark, level, delta, dragRate = SPARK_DRAG)
                // Fade measured against the spark's own lifetime. With lifetime 0.8 and progress
                // 0.6: (1 - 0.75) / 0.35 = 0.71.
                val alpha = min(1f, (1f - progress / spark.lifetime) / FADE_RATIO)
                val base = if (spark.glowing) blendTowardWhite(settings.color) else settings.color
                capsules.addCapsule(spark.x, spark.y, spark.z, spark.size, spark.rotation, blendColor(base, grow, alpha))
            }
            if (settings.trailEnabled) addTrail(hit, age)
            // Flash for the first 0.22 s at 55% of the hit's height. At age 0.11, phase is 0.5,
            // size is 2.4 * 0.8 = 1.92 and alpha is 0.25.
            if (age < FLASH_TIME) {
                val phase = age / FLASH_TIME
                val flash = (FLASH_SCALE * hit.scale * (0.6f + 0.4f * phase)).toFloat()
                val alpha = (1f - phase).pow(2)
                glows.addPoint(hit.x, hit.y + hit.height * 0.55, hit.z, flash, blendColor(settings.color, 0.7f * (1f - phase), alpha))
            }
        }
        // Each batch is submitted once per frame, and only when it has content and its renderer
        // reports support.
        if (!capsules.isEmpty && CapsuleRenderer.isAvailable()) capsules.submit(collector, stack, visible = true)
        if (!quads.isEmpty && QuadRenderer.isAvailable()) quads.submit(collector, stack, visible = true, outlineOnly = false)
        if (!glows.isEmpty && GlowSprite.isSupported) glows.submit(collector, stack, additive = true)
    }

    // Two expanding ground strips per hit, the second delayed and shorter, both fading over the trail lifetime.
    private fun addTrail(hit: Hit, age: Float) {
        // Strip timing scales with the hit: 0.75 s for a full hit, 0.3375 s for a small one.
        val trailLifetime = TRAIL_LIFETIME * hit.scale
        val groundY = hit.y + TRAIL_GROUND_OFFSET
        for (strip in 0 until 2) {
            // The second strip starts 0.12 s late and is skipped until then.
            val stripAge = age - strip * STRIP_OFFSET
            if (stripAge < 0f || stripAge >= trailLifetime) continue
            val fraction = stripAge / trailLifetime
            // Ease-out cubic, so the strip extends fast and then slows: fraction 0.5 gives 0.875.
            val eased = 1.0 - (1.0 - fraction).pow(3.0)
            // For a full hit at fraction 0.5, strip 0 reaches 3.6 * 0.875 = 3.15 and strip 1
            // reaches 62% of that.
            val endDistance = hit.lift * (if (strip == 0) 1.0 else STRIP_EXTENT) * eased
            // Strips still shorter than 0.05 are skipped.
            if (endDistance < 0.05) continue
            val alpha = (1f - fraction).pow(1.5f)
            // Whitening fades from 0.65 to 0.35 as the strip ages. The second strip is drawn at
            // 55% opacity.
            quads.addQuad(hit.x, groundY, hit.z, endDistance, TRAIL_HALF_WIDTH, blendColor(settings.color, TRAIL_SHADE + 0.3f * (1f - fraction), alpha * if (strip == 0) 1f else STRIP_OPACITY))
        }
    }

    /**
     * Builds the pose in reverse of vertex order. The vanilla part is first placed by the player
     * model transform (yaw, flipped scale, Y offset), then shifted so its sampled center sits at
     * the origin, rotated by the piece's tumble, and finally moved to the piece's position
     * relative to the camera. With identity rotation at spawn, piece position minus origin equals
     * the entity position, so the part first appears exactly where it was on the player.
     */
    private fun renderPiece(
        collector: SubmitNodeCollector,
        stack: PoseStack,
        hit: Hit,
        piece: BodyPiece,
        type: RenderType,
        particleAppearance: Int,
        particleLighting: Int,
        color: Int,
        originX: Double, originY: Double, originZ: Double,
    ) {
        stack.pushPose()
        stack.translate(piece.x - originX, piece.y - originY, piece.z - originZ)
        stack.rotateAround(piece.rotation, 0f, 0f, 0f)
        stack.translate(-piece.originX, -piece.originY, -piece.originZ)
        stack.rotateAround(Axis.YP.rotationDegrees(180f - hit.bodyYaw), 0f, 0f, 0f)
        stack.scale(-MODEL_SCALE, -MODEL_SCALE, MODEL_SCALE)
        stack.translate(0f, -MODEL_Y_OFFSET, 0f)

        // The head is turned about its own pivot by the neck yaw and pitch captured at hit time,
        // so it leaves in the pose it had. wrapDegrees keeps the yaw difference within -180..180.
        if (piece.head) {
            val part = piece.part
            stack.translate(part.x / 16f, part.y / 16f, part.z / 16f)
            val neck = Mth.DEG_TO_RAD * Mth.wrapDegrees(hit.headYaw - hit.bodyYaw)
            stack.rotateAround(Quaternionf().rotationZYX(0f, neck, Mth.DEG_TO_RAD * hit.pitch), 0f, 0f, 0f)
            stack.translate(-part.x / 16f, -part.y / 16f, -part.z / 16f)
        }

        collector.order(0).submitModelPart(piece.part, stack, type, particleLighting, particleAppearance, null, color)
        stack.popPose()
    }

    // One gib per body part: particle center + random outward (XZ) / upward (Y) velocity.
    private fun buildBodyPieces(
        entity: LivingEntity,
        model: PlayerModel,
        pushX: Double, pushZ: Double,
    ): List<BodyPiece> {
        // Repeats the model transform from renderPiece, so the centers sampled by randomPointOn
        // are block-unit offsets from the entity that line up with the drawn parts.
        scratchMatrix.identity()
            .rotateY(Mth.DEG_TO_RAD * (180f - entity.yBodyRot))
            .scale(-MODEL_SCALE, -MODEL_SCALE, MODEL_SCALE)
            .translate(0f, -MODEL_Y_OFFSET, 0f)
        // Reference point used to aim each part outward horizontally, away from the torso.
        val bodyCenter = randomPointOn(model.body)
        return listOf(model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg).map { part ->
            val center = randomPointOn(part)
            val isHead = part === model.head
            val isBody = part === model.body
            val offsetX = (center.x - bodyCenter.x).toDouble()
            val offsetZ = (center.z - bodyCenter.z).toDouble()
            val offsetLength = sqrt(offsetX * offsetX + offsetZ * offsetZ)
            // If a center lies over the body center, for example when both body samples hit the
            // same point, the part gets a random horizontal direction instead.
            val (directionX, directionZ) = if (offsetLength > 1e-3) {
                offsetX / offsetLength to offsetZ / offsetLength
            } else {
                val angle = Random.nextDouble(PI * 2); cos(angle) to sin(angle)
            }
            // Limbs fly farthest sideways (1.8..3.2), while the head rises highest (4.6..6.0) and
            // the body barely moves.
            val side = when {
                isHead -> Random.nextDouble(0.6, 1.4)
                isBody -> Random.nextDouble(0.2, 0.6)
                else -> Random.nextDouble(1.8, 3.2)
            }
            val upward = if (isHead) {
                Random.nextDouble(4.6, 6.0)
            } else if (isBody) {
                Random.nextDouble(2.0, 3.0)
            } else {
                Random.nextDouble(3.0, 4.8)
            }
            // Velocity is the outward direction times side, plus the push, plus up to ±0.5 jitter
            // on X and Z. The spin rate is 3..9, applied per unit of time step in moveParticle.
            BodyPiece(
                part, center.x.toDouble(), center.y.toDouble(), center.z.toDouble(), isHead,
                entity.x + center.x, entity.y + center.y, entity.z + center.z,
                directionX * side + pushX + Random.nextDouble(-0.5, 0.5), upward,
                directionZ * side + pushZ + Random.nextDouble(-0.5, 0.5),
                if (isHead) PIECE_RADIUS_HEAD else PIECE_RADIUS_LIMB,
                Random.nextDouble(3.0, 9.0).toFloat(),
            )
        }
    }

    /**
     * Picks one cube of the part, takes the center of its box offset by the part pivot, and
     * divides by 16 to turn model units into blocks. scratchMatrix then maps that point into
     * entity-relative space, returning a fresh vector.
     */
    private fun randomPointOn(part: ModelPart): Vector3f {
        val cube = part.getRandomCube(random)
        return scratchMatrix.transformPosition(
            Vector3f(
                (part.x + (cube.minX + cube.maxX) / 2f) / 16f,
                (part.y + (cube.minY + cube.maxY) / 2f) / 16f,
                (part.z + (cube.minZ + cube.maxZ) / 2f) / 16f,
            )
        )
    }

    /**
     * Sparks start within a horizontal disc of half the entity width, at 25..90% of its height.
     * Vertical speed is scaled by speed / SPARK_SPEED, so small sparks rise 2.4 / 3.6 = 2/3 as
     * fast. A count of zero gives an empty list.
     */
    private fun buildSparks(
        entity: LivingEntity,
        count: Int,
        speed: Double,
        forceX: Double, forceZ: Double,
    ): List<Spark> {
        val height = entity.bbHeight.toDouble()
        val halfWidth = entity.bbWidth / 2.0
        return List(count) {
            val angle = Random.nextDouble(PI * 2)
            val side = Random.nextDouble(0.4, 1.0) * speed
            Spark(
                x = entity.x + cos(angle) * halfWidth * Random.nextDouble(),
                y = entity.y + height * Random.nextDouble(0.25, 0.9),
                z = entity.z + sin(angle) * halfWidth * Random.nextDouble(),
                vx = cos(angle) * side + forceX,
                vy = Random.nextDouble(1.0, 4.5) * speed / SPARK_SPEED,
                vz = sin(angle) * side + forceZ,
                size = Random.nextDouble(0.035, 0.085).toFloat(),
                spin = Random.nextDouble(4.0, 14.0).toFloat(),
                lifetime = Random.nextDouble(0.55, 1.0).toFloat(),
                glowing = Random.nextFloat() < SPARK_GLOW_CHANCE,
            )
        }
    }

    /**
     * Applies exponential horizontal drag and gravity, then moves one axis at a time (X, Z, Y),
     * probing the leading edge at the particle's radius. On a blocked axis the particle stays put
     * and that velocity reverses at 35%. With drag 0.25 and step 0.05, velocity is multiplied by
     * exp(-0.0125), about 0.988.
     */
    private fun moveParticle(particle: Particle, level: Level, delta: Double, dragRate: Double) {
        // A zero or negative step leaves the particle and its rotation unchanged.
        if (delta <= 0.0) return
        val drag = exp(-dragRate * delta)
        particle.vx *= drag; particle.vz *= drag
        particle.vy -= GRAVITY * delta

        val nextX = particle.x + particle.vx * delta
        if (isSolidAt(level, nextX + sign(particle.vx) * particle.radius, particle.y, particle.z)) particle.vx *= -BOUNCE_RESTITUTION
        else particle.x = nextX
        val nextZ = particle.z + particle.vz * delta
        if (isSolidAt(level, particle.x, particle.y, nextZ + sign(particle.vz) * particle.radius)) particle.vz *= -BOUNCE_RESTITUTION
        else particle.z = nextZ
        val nextY = particle.y + particle.vy * delta
        if (isSolidAt(level, particle.x, nextY + sign(particle.vy) * particle.radius, particle.z)) {
            // A landing faster than SETTLE_SPEED multiplies horizontal velocity and spin by 0.7
            // once. A slow resting contact instead decays them by exp(-5 * delta) each frame.
            if (particle.vy < 0.0) {
                val friction = if (-particle.vy > SETTLE_SPEED) GROUND_FRICTION else exp(-GROUND_DRAG * delta)
                particle.vx *= friction; particle.vz *= friction; particle.spin *= friction.toFloat()
            }
            // Slow vertical contacts settle to zero. Otherwise the particle bounces, so vy -4
            // becomes 1.4.
            particle.vy = if (particle.vy.absoluteValue < SETTLE_SPEED) 0.0 else -particle.vy * BOUNCE_RESTITUTION
        } else {
            particle.y = nextY
        }
        // Spin turns the rotation about the particle's fixed random axis. premul applies the new
        // turn after the accumulated one. Spin decays only through ground contact and stops once
        // it reaches 0.01 or less.
        if (particle.spin > 0.01f) particle.rotation.premul(scratchRotation.fromAxisAngleRad(particle.spinAxis.x, particle.spinAxis.y, particle.spinAxis.z, (particle.spin * delta).toFloat()))
    }

    /**
     * Point test in the block containing the coordinates. Air is never solid and a full cube
     * always is. Any other shape counts by its overall min/max extents, so a stair step counts as
     * its whole bounding box.
     */
    private fun isSolidAt(level: Level, x: Double, y: Double, z: Double): Boolean {
        scratchPos.set(floor(x).toInt(), floor(y).toInt(), floor(z).toInt())
        val state = level.getBlockState(scratchPos)
        if (state.isAir) return false
        if (state.isCollisionShapeFullBlock(level, scratchPos)) return true
        val box = state.getCollisionShape(level, scratchPos)
        return !box.isEmpty &&
            x - scratchPos.x >= box.min(Direction.Axis.X) && x - scratchPos.x <= box.max(Direction.Axis.X) &&
            y - scratchPos.y >= box.min(Direction.Axis.Y) && y - scratchPos.y <= box.max(Direction.Axis.Y) &&
            z - scratchPos.z >= box.min(Direction.Axis.Z) && z - scratchPos.z <= box.max(Direction.Axis.Z)
    }

    /**
     * Bakes the wide or slim player layer on first use and caches one model per variant.
     */
    private fun modelFor(slim: Boolean): PlayerModel = (if (slim) slimModel else defaultModel) ?: run {
        val baked = Minecraft.getInstance().entityModels.bakeLayer(if (slim) ModelLayers.PLAYER_SLIM else ModelLayers.PLAYER)
        PlayerModel(baked, slim).also { if (slim) slimModel = it else defaultModel = it }
    }

    /**
     * Matches the progress calculation in render, so a hit is removed once progress reaches 1: 2.2
     * * 1 * 1e9 = 2.2e9 ns for a full hit.
     */
    private fun durationNanos(hit: Hit): Long = (settings.duration * hit.scale * 1e9).toLong()

    /**
     * Unit vector from attacker to entity times PUSH_SPEED. An attacker 3 blocks away along -X
     * gives (1.2, 0). Within 1e-3 horizontally it returns no push.
     */
    private fun pushDirection(entity: LivingEntity, attackerX: Double, attackerZ: Double): Pair<Double, Double> {
        val dx = entity.x - attackerX
        val dz = entity.z - attackerZ
        val length = sqrt(dx * dx + dz * dz)
        if (length < 1e-3) return 0.0 to 0.0
        return (dx / length * PUSH_SPEED) to (dz / length * PUSH_SPEED)
    }

    // Shared physics state for body pieces and sparks.
    private open class Particle(
        var x: Double,
        var y: Double,
        var z: Double,
        var vx: Double,
        var vy: Double,
        var vz: Double,
        val radius: Double,
        var spin: Float,
    ) {
        /**
         * Each particle spins about its own random axis, and its rotation starts at identity
         * before spin accumulates into it.
         */
        val spinAxis: Vector3f = randomDirection()
        val rotation: Quaternionf = Quaternionf()
    }

    /**
     * originX/Y/Z is the sampled part center relative to the entity at spawn, which renderPiece
     * uses as the tumble pivot. head selects the neck pose.
     */
    private class BodyPiece(
        val part: ModelPart,
        val originX: Double, val originY: Double, val originZ: Double,
        val head: Boolean,
        x: Double, y: Double, z: Double,
        vx: Double, vy: Double, vz: Double,
        radius: Double, spin: Float,
    ) : Particle(x, y, z, vx, vy, vz, radius, spin)

    /**
     * The collision radius equals the drawn size, and lifetime is the fraction of hit progress
     * after which the spark disappears.
     */
    private class Spark(
        x: Double, y: Double, z: Double,
        vx: Double, vy: Double, vz: Double,
        val size: Float, spin: Float,
        val lifetime: Float,
        val glowing: Boolean,
    ) : Particle(x, y, z, vx, vy, vz, size.toDouble(), spin)

    // One spawned effect: body pieces, sparks, ground trails and a flash, alive for duration * scale.
    private class Hit(
        val x: Double, val y: Double, val z: Double,
        val height: Double,
        val startNanos: Long,
        val scale: Float,
        val lift: Double,
        val entity: LivingEntity?,
        val bodyYaw: Float,
        val headYaw: Float,
        val pitch: Float,
        val texture: Identifier,
        val bodyPieces: List<BodyPiece>,
        val sparks: List<Spark>,
    )

    private companion object {
        /**
         * buildBodyPieces and renderPiece share these two values, so the sampled centers and the
         * drawn parts line up.
         */
        const val MODEL_SCALE = 0.9375f
        const val MODEL_Y_OFFSET = 1.501f
        const val SMOOTHING = 0.05f
        /**
         * Velocities are in blocks per unit of time step, and gravity reduces vy by 16 per unit.
         */
        const val GRAVITY = 16.0
        const val BOUNCE_RESTITUTION = 0.35
        const val SETTLE_SPEED = 0.8
        const val GROUND_FRICTION = 0.7
        const val GROUND_DRAG = 5.0
        const val PIECE_DRAG = 0.25
        const val SPARK_DRAG = 0.6
        const val PUSH_SPEED = 1.2
        const val PIECE_RADIUS_HEAD = 0.24
        const val PIECE_RADIUS_LIMB = 0.13
        const val SPARK_SPEED = 3.6
        const val SMALL_SPARK_SPEED = 2.4
        const val SMALL_SCALE = 0.45f
        const val SMALL_SPARK_FRACTION = 0.35f
        const val SPARK_GLOW_CHANCE = 0.3f
        const val GROW_TIME = 0.35f
        const val GROW_FLASH = 0.85f
        const val FADE_RATIO = 0.35f
        const val FLASH_TIME = 0.22f
        const val FLASH_SCALE = 2.4
        const val TRAIL_DISTANCE = 3.6
        const val SMALL_TRAIL_DISTANCE = 1.6
        const val TRAIL_LIFETIME = 0.75f
        const val TRAIL_HALF_WIDTH = 0.18f
        const val TRAIL_SHADE = 0.35f
        const val TRAIL_GROUND_OFFSET = 0.03
        const val STRIP_OFFSET = 0.12f
        const val STRIP_EXTENT = 0.62
        const val STRIP_OPACITY = 0.55f

        val defaultTexture: Identifier = Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png")

        /**
         * Normalizes a random point in the unit cube. A near-zero vector falls back to straight
         * up, which avoids normalizing zero.
         */
        fun randomDirection(): Vector3f = Vector3f(Random.nextFloat() * 2f - 1f, Random.nextFloat() * 2f - 1f, Random.nextFloat() * 2f - 1f).let { if (it.lengthSquared() < 1e-4f) it.set(0f, 1f, 0f) else it.normalize() }

        // Scales the alpha channel by [alpha] and mixes the RGB channels toward white by [whiten].
        fun blendColor(color: Int, whiten: Float, alpha: Float): Int {
            // Both factors are clamped to 0..1. With source alpha 200 and alpha 0.5 the result is
            // 100. A red value of 100 with whiten 0.5 becomes 100 + 155 * 0.5 = 177.
            val newAlpha = ((color ushr 24) * alpha.coerceIn(0f, 1f)).toInt()
            val red = color shr 16 and 0xFF
            val green = color shr 8 and 0xFF
            val blue = color and 0xFF
            val mix = whiten.coerceIn(0f, 1f)
            return (newAlpha shl 24) or
                ((red + (255 - red) * mix).toInt() shl 16) or
                ((green + (255 - green) * mix).toInt() shl 8) or
                (blue + (255 - blue) * mix).toInt()
        }

        /**
         * Lighter tint for glowing sparks: 55% toward white with alpha unchanged.
         */
        fun blendTowardWhite(color: Int): Int = blendColor(color, 0.55f, 1f)
    }
}
