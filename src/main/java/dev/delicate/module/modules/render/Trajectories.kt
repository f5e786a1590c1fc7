/*
 * Predicts and draws projectile flight paths: the local player's held launcher, launches by other
 * nearby players, and projectiles already in the air. On each MinecraftStopEvent,
 * computeTrajectories resets a pooled list of Path buffers. It fills them by stepping
 * gravity-and-drag physics with block ray clips and optional entity hits, and records how each
 * path ended. On the END_MAIN world render pass, drawAll turns the stored points into line
 * segments plus a box on the hit entity or landed face. Both handlers share paths, pathCount and
 * usingOffhand, so each frame draws whatever the last computation left.
 */
package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.visibleIf
import dev.delicate.render.RenderPhase
import dev.delicate.render.ShapeBatch
import dev.delicate.render.submit
import dev.delicate.util.entity.ProjectileSync
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.component.DataComponents
import net.minecraft.tags.FluidTags
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.HumanoidArm
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.entity.projectile.arrow.AbstractArrow
import net.minecraft.world.entity.projectile.arrow.ThrownTrident
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownExperienceBottle
import net.minecraft.world.item.BowItem
import net.minecraft.world.item.CrossbowItem
import net.minecraft.world.item.EggItem
import net.minecraft.world.item.EnderpearlItem
import net.minecraft.world.item.ExperienceBottleItem
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.SnowballItem
import net.minecraft.world.item.ThrowablePotionItem
import net.minecraft.world.item.TridentItem
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class Trajectories : Module(
    name = "Trajectories",
    description = "Shows where bows, pearls and potions will land, yours, other players' and those already flying",
    category = ModuleCategory.RENDER
) {
    /**
     * gravity is subtracted from vertical velocity each step and the drags are multipliers;
     * gravityEnabled chooses whether tracePath applies drag and gravity before the move (true) or
     * after it (false).
     */
    private class Physics(val gravity: Double, val airDrag: Double, val waterDrag: Double, val gravityEnabled: Boolean)

    /**
     * speed is the length of the launch velocity before the shooter's own motion is added;
     * pitchOffset tilts only the vertical component in simulateLaunch.
     */
    private class Launch(val speed: Double, val physics: Physics, val pitchOffset: Float = 0f)
    /**
     * Used for the local player's own path and its landing face box.
     */
    val colorSetting: ColorSetting = colorSetting("Color", ModColor(255, 255, 255, 200))

    private val widthSetting: FloatSetting = floatSetting("Width", "Line width", 1.5f, 0.5f, 4.0f)

    private val offhandSetting: BooleanSetting =
        boolSetting("Offhand", "Also show the path for what is in your off hand", true)

    private val entitiesSetting: BooleanSetting =
        boolSetting("Entities", "Stop at, and outline, the first creature in the way", true)

    /**
     * Outline colour for the entity a path ends on.
     */
    private val hitColorSetting: ColorSetting =
        colorSetting("Hit Color", ModColor(255, 80, 80, 255)).visibleIf { entitiesSetting.value }

    private val landingSetting: BooleanSetting =
        boolSetting("Landing", "Mark the face the projectile lands on", true)

    /**
     * Stored as an index: 0 draws nothing in flight, 1 only ender pearls, 2 every supported
     * projectile; the MODE constants use the same numbers.
     */
    private val airborneSetting: OptionSetting = enumSetting(
        "Airborne", listOf("Off", "Pearls", "All"), MODE_PEARLS,
        "Also predict projectiles already in flight"
    )

    /**
     * Used for paths tagged MODE_ALL, which come from projectiles already in flight.
     */
    private val airborneColorSetting: ColorSetting =
        colorSetting("Airborne Color", ModColor(170, 90, 255, 220)).visibleIf { airborneSetting.value != MODE_OFF }

    private val othersSetting: BooleanSetting = boolSetting(
        "Others", "Show where other players' drawn bows and held pearls would land", false
    )

    /**
     * Used for paths tagged MODE_PEARLS, which come from other players' launches.
     */
    private val othersColorSetting: ColorSetting =
        colorSetting("Others Color", ModColor(255, 170, 60, 200)).visibleIf { othersSetting.value }

    /**
     * Compared squared against entity distances, so the default 64 becomes 4096.
     */
    private val rangeSetting: IntSetting = intSetting(
        "Range", "Only predict for players and projectiles this close", 64, 8, 256
    ).visibleIf { othersSetting.value || airborneSetting.value != MODE_OFF }
    private class Path {
        /**
         * Flat x, y, z triples; tracePath adds the origin plus at most one point per step, so at
         * most MAX_STEPS + 1 points, within the MAX_STEPS + 2 capacity.
         */
        val points: DoubleArray = DoubleArray((MAX_STEPS + 2) * 3)

        var pointCount: Int = 0

        var hitResult: BlockHitResult? = null

        /**
         * At most one of hitResult and hitEntity is set by tracePath, since it returns right after
         * setting either.
         */
        var hitEntity: Entity? = null

        /**
         * Tags the path's source: MODE_OFF for the local player, MODE_PEARLS for other players,
         * MODE_ALL for airborne projectiles; it picks the colour and whether the start is anchored
         * to the hand.
         */
        var mode: Int = MODE_OFF
        /**
         * No bounds check; relies on the capacity sized from MAX_STEPS.
         */
        fun addPoint(vec: Vec3) {
            val i = pointCount * 3
            points[i] = vec.x
            points[i + 1] = vec.y
            points[i + 2] = vec.z
            pointCount++
        }
    }

    /**
     * A pool that only grows; entries are reused across computations and only the first pathCount
     * are live.
     */
    private val paths = ArrayList<Path>()
    private var pathCount = 0
    /**
     * True whenever the main hand gave no launch; it picks which arm the first-person start is
     * pulled toward.
     */
    private var usingOffhand = false
    /**
     * Written by updateEyeOffset and read in the same renderPath call.
     */
    private val eyeOffset = DoubleArray(3)
    override fun onEnable() {
        pathCount = 0
        EventBus.register<MinecraftStopEvent>(this) { event -> onUpdate(event) }
        EventBus.register<WorldRenderEvent>(this) { event -> onRenderPass(event) }
    }

    /**
     * Zeroing the count makes onRenderPass draw nothing from the last computation.
     */
    override fun onDisable() {
        pathCount = 0
    }

    private fun onUpdate(@Suppress("UNUSED_PARAMETER") event: MinecraftStopEvent) {
        computeTrajectories()
    }

    private fun onRenderPass(event: WorldRenderEvent) {
        // Drawing happens once per frame, in the END_MAIN phase only.
        if (event.pipeline != RenderPhase.END_MAIN || pathCount == 0) {
            return
        }
        submit(event.context) { batch -> drawAll(batch) }
    }

    private fun drawAll(batch: ShapeBatch) {
        for (i in 0 until pathCount) {
            val path = paths.get(i)
            `renderPath`(batch, path)
        }
    }

    private fun renderPath(batch: ShapeBatch, path: Path) {
        // A path holding only its origin has no segment to draw.
        if (path.pointCount < 2) {
            return
        }
        val color: ModColor
        when (path.mode) {
            MODE_PEARLS -> color = othersColorSetting.computeColor()
            MODE_ALL -> color = airborneColorSetting.computeColor()
            else -> color = colorSetting.computeColor()
        }
        val width = widthSetting.value.toFloat()
        val pts = path.points
        // Only the local player's path is anchored, and only when updateEyeOffset wrote an offset.
        val anchor = (path.mode == MODE_OFF) && updateEyeOffset(path)
        // Cumulative length along the stored, unshifted points, used to fade the anchor offset.
        var arc = 0.0
        var px = 0.0
        var py = 0.0
        var pz = 0.0
        for (i in 0 until path.pointCount) {
            val o = i * 3
            var x = pts[o]
            var y = pts[o + 1]
            var z = pts[o + 2]
            if (i > 0) {
                val dx = x - pts[o - 3]
                val dy = y - pts[o - 2]
                val dz = z - pts[o - 1]
                arc += sqrt(dx * dx + dy * dy + dz * dz)
            }
            if (anchor && arc < SMOOTH_DISTANCE) {
                val t = arc / SMOOTH_DISTANCE
                // Smoothstep fade: arc 0 gives weight 1, so the line starts at the hand spot; arc
                // 1.25 gives t 0.5 and weight 1 - 0.25 * 2 = 0.5; from 2.5 on the points are drawn
                // unshifted.
                val weight = 1 - t * t * (3 - 2 * t)
                x += eyeOffset[0] * weight
                y += eyeOffset[1] * weight
                z += eyeOffset[2] * weight
            }
            // The previous point is kept after shifting so consecutive segments join.
            if (i > 0) {
                batch.line(px, py, pz, x, y, z, color, width)
            }
            px = x
            py = y
            pz = z
        }

        val entity = path.hitEntity
        val hit = path.hitResult
        // An entity hit wins over a block face; the face box is drawn only when Landing is on.
        if (entity != null) {
            val box = entity.getBoundingBox()
            batch.`outlineBox`(box, hitColorSetting.`computeColor`(), width)
        } else if (hit != null && landingSetting.value) {
            val pos = hit.getBlockPos()
            val face = hit.getDirection()
            batch.outlineBox(blockFaceBox(pos, face), color, width)
        }
    }

    /**
     * Writes the offset from the path's first point to the spot in front of the
     * first-person camera where the held item sits.
     *
     * @return whether the offsets were written
     */
    private fun updateEyeOffset(path: Path): Boolean {
        val camera = mc.gameRenderer.mainCamera()
        // In third person or with a detached camera the path starts at the real launch point
        // instead.
        if (!mc.options.cameraType.isFirstPerson() || camera.isDetached) {
            return false
        }

        val player = mc.player ?: return false
        // The offhand item is held in the arm opposite the main arm.
        var arm = if (usingOffhand) player.mainArm!!.`opposite` else player.mainArm!!
        // Subtracting left times side moves the spot right for a right arm and left for a left
        // arm.
        val side = if (arm == HumanoidArm.RIGHT) ARM_OFFSET else -ARM_OFFSET

        val eye = camera.position()
        val forward = camera.forwardVector()
        val left = camera.leftVector()
        val up = camera.upVector()
        // Each component is the target spot, 0.7 forward, 0.5 sideways and 0.25 down from the
        // camera, minus the path's first point.
        eyeOffset[0] =
            eye.x + forward.x() * EYE_FORWARD - left.x() * side - up.x() * EYE_DOWN - path.points[0]
        eyeOffset[1] =
            eye.y + forward.y() * EYE_FORWARD - left.y() * side - up.y() * EYE_DOWN - path.points[1]
        eyeOffset[2] =
            eye.z + forward.z() * EYE_FORWARD - left.z() * side - up.z() * EYE_DOWN - path.points[2]
        return true
    }

    /**
     * The full unit cube on one face plane, pushed a hair outward: flat against the
     * surface it covers.
     */
    private fun blockFaceBox(pos: BlockPos, face: Direction): AABB {
        // Example: the UP face of a block at y 64 spans 65 to 65.02.
        val o = 0.02
        val x = pos.getX().toDouble()
        val y = pos.getY().toDouble()
        val z = pos.getZ().toDouble()
        return when (face) {
            Direction.UP -> AABB(x, y + 1, z, x + 1, y + 1 + o, z + 1)
            Direction.DOWN -> AABB(x, y - o, z, x + 1, y, z + 1)
            Direction.NORTH -> AABB(x, y, z - o, x + 1, y + 1, z)
            Direction.SOUTH -> AABB(x, y, z + 1, x + 1, y + 1, z + 1 + o)
            Direction.WEST -> AABB(x - o, y, z, x, y + 1, z + 1)
            Direction.EAST -> AABB(x + 1, y, z, x + 1 + o, y + 1, z + 1)
        }
    }

    /**
     * Clears the reused entry's previous results; callers check MAX_PATHS before calling.
     */
    private fun acquirePath(mode: Int): Path {
        if (pathCount == paths.size) {
            paths.add(Path())
        }
        val path = paths.get(pathCount++)
        path.pointCount = 0
        path.hitResult = null
        path.hitEntity = null
        path.mode = mode
        return path
    }

    private fun computeTrajectories() {
        // Resetting first means an early return below leaves nothing to draw.
        pathCount = 0
        val player = mc.player ?: return
        val level = mc.level ?: return

        // The main hand takes priority; the off hand is tried only when the main hand gives
        // nothing and Offhand is on.
        val main = `heldLaunch`(player.getMainHandItem(), player)
        val launch = if (main != null) main
        else if (offhandSetting.value) `heldLaunch`(player.getOffhandItem(), player)
        else null
        usingOffhand = (main == null)
        if (launch != null) {
            `simulateLaunch`(player, launch, level, MODE_OFF)
        }

        // The range is widened to Double before squaring.
        val rangeSq = rangeSetting.value * rangeSetting.value.toDouble()

        if (othersSetting.value) {
            for (other in level.players()) {
                if (other === player) {
                    continue
                }
                if (other.distanceToSqr(player) > rangeSq) {
                    continue
                }
                // Own path, other players and airborne projectiles together never exceed
                // MAX_PATHS.
                if (pathCount >= MAX_PATHS) {
                    break
                }
                val otherLaunch = `activeLaunch`(other)
                if (otherLaunch == null) {
                    continue
                }
                `simulateLaunch`(other, otherLaunch, level, MODE_PEARLS)
            }
        }

        if (airborneSetting.value != MODE_OFF) {
            for (entity in level.entitiesForRendering()) {
                if (entity !is Projectile) {
                    continue
                }
                if (pathCount >= MAX_PATHS) {
                    break
                }
                if (entity.distanceToSqr(player) > rangeSq) {
                    continue
                }
                val physics = `physicsFor`(entity) ?: continue
                val velocity = entity.getDeltaMovement()
                // Projectiles moving slower than 0.01 blocks per tick are skipped.
                if (velocity.lengthSqr() < 1.0E-4) {
                    continue
                }
                // The start comes from ProjectileSync.position rather than straight from the
                // entity.
                val position = ProjectileSync.position(entity)
                `tracePath`(level, position, velocity, physics, entity, `acquirePath`(MODE_ALL))
            }
        }
    }

    private fun simulateLaunch(shooter: Player, launch: Launch, level: Level, mode: Int) {
        val pitch = shooter.getXRot()
        val yaw = shooter.getYRot()
        val cosPitch = cos(Math.toRadians(pitch.toDouble()))
        // Yaw 0 and pitch 0 give (0, 0, 1); with a pitchOffset of -20 the vertical part becomes
        // sin 20° ≈ 0.342 upward before normalize.
        val direction = Vec3(
            -sin(Math.toRadians(yaw.toDouble())) * cosPitch,
            -sin(Math.toRadians((pitch + launch.pitchOffset).toDouble())),
            cos(Math.toRadians(yaw.toDouble())) * cosPitch
        )

        val inherited = shooter.getDeltaMovement()
        // Vertical motion is not inherited while the shooter stands on the ground.
        val velocity = direction.normalize().scale(launch.speed).add(
            inherited.x, if (shooter.onGround()) 0.0 else inherited.y, inherited.z
        )
        // The launch point sits 0.1 below eye height.
        val origin = Vec3(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ())
        `tracePath`(level, origin, velocity, launch.physics, shooter, `acquirePath`(mode))
    }

    private fun tracePath(
        level: Level,
        origin: Vec3,
        initialVelocity: Vec3,
        physics: Physics,
        rayIgnore: Entity,
        path: Path
    ) {
        var position = origin
        var velocity = initialVelocity
        path.addPoint(position)

        for (i in 0 until MAX_STEPS) {
            // Water is sampled at the start of each step, so drag changes one step after entering
            // or leaving water.
            val underwater = level.getFluidState(BlockPos.containing(position)).`is`(FluidTags.WATER)
            // With gravity enabled, gravity and drag act before the move, so the first step
            // already falls.
            velocity = if (physics.gravityEnabled) {
                velocity.add(0.0, -physics.gravity, 0.0)
                    .scale(if (underwater) physics.waterDrag else physics.airDrag)
            } else {
                if (underwater) velocity.scale(physics.waterDrag) else velocity
            }
            val next = position.add(velocity)

            // Fluids are ignored by the clip, so paths pass through water and stop only at block
            // colliders.
            val bounds = level.clip(
                ClipContext(
                    position, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, rayIgnore
                )
            )
            val blocked = bounds.getType() == HitResult.Type.BLOCK
            // A blocked step ends at the block hit point instead of the full move.
            val segmentEnd = if (blocked) bounds.getLocation() else next

            // Entities are searched only up to segmentEnd, so anything behind the hit block is
            // ignored.
            if (entitiesSetting.value) {
                val hit = `findEntityHit`(level, rayIgnore, position, segmentEnd)
                if (hit != null) {
                    path.addPoint(hit.second)
                    path.hitEntity = hit.first
                    return
                }
            }

            path.addPoint(segmentEnd)
            if (blocked) {
                path.hitResult = bounds
                return
            }

            // Arrow and trident physics move first and then decay: the first step uses the full
            // launch velocity, and underwater no air drag is added on top of the water drag
            // already applied.
            if (!physics.gravityEnabled) {
                velocity = velocity.scale(if (underwater) 1.0 else physics.airDrag).add(0.0, -physics.gravity, 0.0)
            }
            position = segmentEnd
            // Paths falling below the world bottom end without a hit.
            if (position.y < level.getMinY()) {
                return
            }
        }
    }

    /**
     * The nearest living entity along the segment, tested against its bounding box
     * inflated by 0.3.
     */
    private fun findEntityHit(
        level: Level,
        rayIgnore: Entity,
        segmentStart: Vec3,
        segmentEnd: Vec3
    ): Pair<Entity, Vec3>? {
        var best: Pair<Entity, Vec3>? = null
        var bestDistance = Double.MAX_VALUE
        // A projectile's owner is skipped; for simulated launches getEntities already leaves out
        // the shooter.
        val owner = if (rayIgnore is Projectile) rayIgnore.owner else null
        // The query box is padded by 1.0 so candidates slightly off the segment's bounds are still
        // tested.
        for (candidate in level.getEntities(rayIgnore, AABB(segmentStart, segmentEnd).inflate(1.0))) {
            if (candidate !is LivingEntity) continue
            if (!candidate.isAlive() || candidate.isSpectator() || candidate === owner) continue
            val hit = candidate.getBoundingBox().inflate(0.3).clip(
                segmentStart, segmentEnd
            )
            if (hit.isEmpty()) {
                continue
            }
            val hitPos = hit.get()
            // The nearest hit is picked by squared distance from the segment start.
            val dist = segmentStart.distanceToSqr(hitPos)
            if (dist < bestDistance) {
                bestDistance = dist
                best = candidate to hitPos
            }
        }
        return best
    }

    private fun heldLaunch(stack: ItemStack, player: Player): Launch? {
        val item = stack.getItem()
        if (item is BowItem) {
            // A bow that is not being drawn is assumed fully charged, giving speed 3.0; while
            // drawing, getPowerForTime scales it down.
            var power = 1.0
            if (player.isUsingItem() && player.getUseItem().getItem() is BowItem) {
                power = BowItem.getPowerForTime(player.getTicksUsingItem()).toDouble()
            }
            return Launch(power * 3.0, arrowPhysics)
        }
        if (item is CrossbowItem) {
            val charged = stack.get(DataComponents.CHARGED_PROJECTILES)
            // Crossbows loaded with a firework rocket give no path.
            if (charged != null && charged.contains(Items.FIREWORK_ROCKET)) {
                return null
            }
            return Launch(3.15, arrowPhysics)
        }
        if (item is TridentItem) {
            return Launch(2.5, tridentPhysics)
        }
        // Snowballs, eggs and pearls share the same speed and physics.
        if (item is SnowballItem || item is EggItem || item is EnderpearlItem) {
            return Launch(1.5, enderpearlPhysics)
        }
        // Potions and experience bottles are thrown tilted 20 degrees upward.
        if (item is ThrowablePotionItem) {
            return Launch(0.5, potionPhysics, -20f)
        }
        if (item is ExperienceBottleItem) {
            return Launch(0.7, xpBottlePhysics, -20f)
        }
        return null
    }

    /**
     * For other players only a bow or trident in use, or a pearl in the main hand, counts; their
     * off hand is not checked.
     */
    private fun activeLaunch(player: Player): Launch? {
        if (player.isUsingItem() && player.getUseItem().getItem() is BowItem) {
            val charge = BowItem.getPowerForTime(player.getTicksUsingItem())
            return Launch(charge * 3.0, arrowPhysics)
        }
        if (player.isUsingItem() && player.getUseItem().getItem() is TridentItem) {
            return Launch(2.5, tridentPhysics)
        }
        val held = player.getMainHandItem()
        if (held.getItem() is EnderpearlItem) {
            return Launch(1.5, enderpearlPhysics)
        }
        return null
    }

    private fun physicsFor(projectile: Projectile): Physics? {
        // In Pearls mode every other projectile type yields null and is skipped.
        if (airborneSetting.value == MODE_PEARLS) {
            return if (projectile is ThrownEnderpearl) enderpearlPhysics else null
        }
        // Narrower types are checked before broader ones they extend, such as ThrownTrident before
        // AbstractArrow.
        when (projectile) {
            is ThrownTrident -> return tridentPhysics
            is AbstractArrow -> return arrowPhysics
            is AbstractThrownPotion -> return potionPhysics
            is ThrownExperienceBottle -> return xpBottlePhysics
            is ThrowableItemProjectile -> return enderpearlPhysics
            else -> return null
        }
    }

    private companion object {
        private const val GRAVITY_ARROW: Double = 0.05

        private const val DRAG_AIR_STANDARD: Double = 0.99

        private const val MAX_STEPS: Int = 150

        private const val MAX_PATHS: Int = 24

        private const val MODE_OFF: Int = 0

        private const val MODE_PEARLS: Int = 1

        private const val MODE_ALL: Int = 2

        /** How far in front of the camera the first-person path starts. */
        private const val EYE_FORWARD: Double = 0.7

        private const val ARM_OFFSET: Double = 0.5

        private const val EYE_DOWN: Double = 0.25

        /** The run the rendered start holds onto before settling onto the launch point. */
        private const val SMOOTH_DISTANCE: Double = 2.5

        private const val GRAVITY_ENDERPEARL: Double = 0.03

        private const val GRAVITY_POTION: Double = 0.05

        private const val GRAVITY_XP_BOTTLE: Double = 0.07

        private const val DRAG_WATER_STANDARD: Double = 0.8

        private const val DRAG_AIR_ARROW: Double = 0.6

        val enderpearlPhysics: Physics =
            Physics(GRAVITY_ENDERPEARL, DRAG_AIR_STANDARD, DRAG_WATER_STANDARD, true)

        val potionPhysics: Physics =
            Physics(GRAVITY_POTION, DRAG_AIR_STANDARD, DRAG_WATER_STANDARD, true)

        val xpBottlePhysics: Physics =
            Physics(GRAVITY_XP_BOTTLE, DRAG_AIR_STANDARD, DRAG_WATER_STANDARD, true)

        /**
         * Gravity off in the sense of tracePath: applied after each move; water drag is 0.6.
         */
        val arrowPhysics: Physics =
            Physics(GRAVITY_ARROW, DRAG_AIR_STANDARD, DRAG_AIR_ARROW, false)

        /**
         * Tridents lose no extra speed in water: water drag equals air drag.
         */
        val tridentPhysics: Physics =
            Physics(GRAVITY_ARROW, DRAG_AIR_STANDARD, DRAG_AIR_STANDARD, false)
    }
}
