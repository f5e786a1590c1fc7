package dev.delicate.module.modules.world

import dev.delicate.event.EventBus
import dev.delicate.event.ResetReason
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.event.events.PreTickEvent
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import dev.delicate.render.BoxStyle
import dev.delicate.render.DrawScope
import dev.delicate.render.RenderPhase
import dev.delicate.render.draw
import dev.delicate.util.ActionScheduler
import dev.delicate.util.player.AirClick
import dev.delicate.util.player.AirTrial
import dev.delicate.util.player.BlockBreaker
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.MiningDriver
import dev.delicate.util.player.MovementFix
import dev.delicate.util.player.PlaceMode
import dev.delicate.util.player.PlacementTarget
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.world.portal.PortalBuilder
import dev.delicate.util.world.portal.PortalHost
import dev.delicate.util.world.portal.PortalHotbar
import dev.delicate.util.world.portal.PortalJob
import dev.delicate.util.world.portal.PortalPlan
import dev.delicate.util.world.portal.PortalReach
import dev.delicate.util.world.portal.PortalSettings
import dev.delicate.util.world.portal.PortalSite
import dev.delicate.util.world.portal.PortalSupplies

import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.chat.Component
import net.minecraft.tags.BlockTags
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.BlockItem
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec2
import net.minecraft.world.phys.Vec3
import kotlin.math.cos
import kotlin.math.sin

/**
 * Builds an obsidian portal frame in front of the player and lights it with flint and steel
 * or a fire charge. Optionally walks into it and takes the throwaway blocks back out.
 */
class AutoPortal : Module("AutoPortal", "Builds an obsidian portal frame in front of you and lights it", Category.WORLD, 0) {

    val cfg = PortalSettings(this)
    private val driver = MiningDriver(this)
    private var job = PortalJob()
    private val airTrial = AirTrial()

    private val host = object : PortalHost {
        // Read through a getter because forget() replaces job. The host always sees the current
        // instance.
        override val job get() = this@AutoPortal.job
        override fun waitFor(reason: String) = this@AutoPortal.waitFor(reason)
        override fun windDown(message: String) = this@AutoPortal.windDown(message)
        override fun stop(message: String) = this@AutoPortal.stop(message)
        override fun mine(level: Level, player: LocalPlayer, pos: BlockPos) =
            this@AutoPortal.mine(level, player, pos)
        override fun stopDigging() = this@AutoPortal.stopDigging()
        override fun place(
            target: PlacementTarget,
            slot: Int?,
            remember: Boolean,
            mode: PlaceMode?,
            then: (() -> Unit)?,
        ) = this@AutoPortal.place(target, slot, remember, mode ?: placeModeFor(), then)
    }

    private val hotbar = PortalHotbar(cfg, host)
    private val builder = PortalBuilder(this, cfg, host, hotbar, airTrial, ROTATION_PRIORITY)

    /** The current stage, or nothing while there is none. */
    override fun getInfo(): String? = job.stage.ifEmpty { null }

    override fun onEnable() {
        forget()
        driver.reset()
        driver.rotationPriority = ROTATION_PRIORITY
        driver.slotPriority = SLOT_PRIORITY
        driver.stableFace = true
        val player = mc.player
        val level = mc.level
        if (player != null && level != null) {
            // The level and player are kept so onTick can tell when either is replaced.
            job.plan = start(level, player)
            job.level = level
            job.player = player
        }
        EventBus.subscribe(this, PreTickEvent::class, 0) { onTick(it) }
        EventBus.subscribe(this, MovementInputEvent::class, 0) { onInput(it) }
        EventBus.subscribe(this, RenderWorldEvent::class, 0) { onRender(it) }
    }

    override fun onDisable() {
        driver.stop()
        forget()
    }

    override fun onReset(reason: ResetReason) {
        // Only a disconnect forgets what the server allows. Other resets keep it and drop just the
        // per-build state.
        if (reason == ResetReason.DISCONNECT) airTrial.forgetServer()
        // disable() runs onDisable, which forgets, so forget() is called directly only when
        // already disabled.
        if (enabled) disable() else forget()
    }

    // Per-build state; what the server allows is kept until a disconnect.
    private fun forget() {
        job = PortalJob()
        airTrial.forgetCells()
    }

    // Chooses the frame and checks there's enough obsidian for it.
    private fun start(level: Level, player: LocalPlayer): PortalPlan? {
        if (player.isSpectator || !player.abilities.mayBuild) {
            say("You can't build here."); return null
        }
        // A one-element array serves as an out-parameter, so PortalSite can give a reason when it
        // returns null.
        val why = arrayOfNulls<String>(1)
        val plan = choose(level, player, why)
        if (plan == null) {
            say(why[0] ?: "There's no room for a portal here."); return null
        }
        // Obsidian already in a frame cell is reused, so only the other cells count toward what is
        // needed.
        val needed = plan.frame.count { !level.getBlockState(it).`is`(Blocks.OBSIDIAN) }
        val have = PortalSupplies.count(player, PortalSupplies::isObsidian)
        // With infinite materials the count is skipped entirely.
        if (!player.hasInfiniteMaterials() && have < needed) {
            say("It needs $needed obsidian and you have $have."); return null
        }
        say("Building a ${plan.inner}×${plan.tall} portal at ${plan.base.x}, ${plan.base.y}, ${plan.base.z} with $needed obsidian.")
        if (cfg.light.value && PortalSupplies.count(player, hotbar::isIgniter) == 0) {
            say("You have nothing to light it with, so it will only build the frame.")
        }
        if (level.dimension() == Level.END) {
            say("Portals don't normally open in the End, but it will build the frame and try.")
        }
        return plan
    }

    private fun onTick(event: PreTickEvent) {
        val player = event.mc.player ?: return
        val level = event.mc.level ?: return

        // These are per-tick outputs. They are cleared first so only what this tick's work sets
        // reaches onInput.
        job.holdStill = false
        job.jumpNow = false
        job.walkTarget = null
        job.waitReason = null
        if (job.placeCooldown > 0) job.placeCooldown--

        val frame = job.plan
        // A null plan means start() failed or the player wasn't in a world on enable, so the first
        // tick disables.
        if (frame == null || job.handingBack) {
            disable(); return
        }

        // Compared by reference, so a new level or player object (a dimension change or a respawn)
        // ends the build.
        if (level !== job.level || player !== job.player) {
            disable(); return
        }
        // Pauses without disabling; the build resumes once the player is alive again or no longer
        // a spectator.
        if (!player.isAlive || player.isSpectator) return
        // Wait while a container is open
        if (player.containerMenu !== player.inventoryMenu) return
        // Pause while the player is using an item, unless mid-climb
        if (cfg.pauseOnUse.value && player.isUsingItem && job.climbCell == null) {
            driver.idle(); return
        }

        // 1024 is 32², so the check stops past 32 blocks without a square root.
        if (player.distanceToSqr(frame.centre) > LEASH_SQ) {
            if (cfg.autoDisable.value) {
                stop("You moved away from the portal, so it stopped.")
            } else {
                // Releases the block it was mining
                stopDigging()
                job.stage = "Too far"
            }
            return
        }

        driver.rotationSpeed = cfg.rotationSpeed.value.toFloat()
        driver.autoTool = cfg.autoTool.value

        work(level, player, frame)

        // work() may already have disabled the module or started handing back, in which case
        // nothing more is said.
        if (enabled && !job.handingBack) sayWhenStuck()
    }

    private fun work(level: Level, player: LocalPlayer, frame: PortalPlan) {
        job.stage = ""
        airTrial.judge(level, player) {
            say("The server won't take blocks placed in mid-air, so it's building against other blocks instead.")
        }

        // An open portal means the building is done.
        if (PortalSite.portalOpen(level, frame)) { finishUp(level, player, frame); return }

        // Winding down: clean up, then finish.
        if (job.windingDown) {
            // tidy() returns false once nothing is left to take out. Without clean-up, only the
            // tower is removed before finishing.
            if (!tidy(level, player, towerOnly = !cfg.cleanUp.value)) finish()
            return
        }

        // It was lit before but isn't open any more: rebuild.
        if (job.lit) {
            // Counters restart so the rebuilt frame gets a full MAX_LIGHTS attempts and fresh walk
            // and portal timers.
            job.lit = false; job.lightsSent = 0; job.lightWait = 0
            job.walkTicks = 0; job.portalTicks = 0
            say("The portal went out, rebuilding it.")
        }

        // A climb in progress takes the whole tick.
        if (job.climbCell != null) { builder.climbStep(level, player, frame); return }

        if (builder.clearWay(level, player, frame)) return
        if (builder.build(level, player, frame)) return
        ignite(level, player, frame)
    }

    private fun ignite(level: Level, player: LocalPlayer, frame: PortalPlan) {
        // Only once the frame is complete and the interior is clear.
        if (frame.frame.any { !level.getBlockState(it).`is`(Blocks.OBSIDIAN) }) return
        if (frame.interior.any { !PortalSite.isOpen(level.getBlockState(it)) }) return
        // Not while a mid-air placement test is still waiting for its answer.
        if (airTrial.onTrial()) return

        if (!cfg.light.value) {
            // With autoDisable set, the wind-down tidies over the following ticks before
            // finishing. Otherwise it tidies and stays on as "Built".
            if (cfg.autoDisable.value) windDown("Frame built.")
            else if (!tidy(level, player, towerOnly = !cfg.cleanUp.value)) {
                job.stage = "Built"; handBackView()
            }
            return
        }

        job.stage = "Lighting"
        if (job.lightWait > 0) {
            job.lightWait--
            // Judge the light once the wait runs out.
            if (job.lightWait == 0) judgeLight(level, frame)
            return
        }

        // No new click while an earlier one is still queued or the place delay hasn't run out.
        if (job.placeCooldown <= 0 && !ActionScheduler.hasPending(this)) {
            val dark = frame.floor.filter { level.getBlockState(it).isAir }
            if (dark.isEmpty()) {
                // Every floor cell is filled: break one so the fire has somewhere to go.
                val blocked = frame.floor
                    .firstOrNull { BlockBreaker.canBreak(level, player, it) }
                if (blocked != null) mine(level, player, blocked) else waitFor("Move closer to light the portal.")
                return
            }

            // Digging stops before the igniter is used so the two actions don't overlap.
            stopDigging()

            val slot = hotbar.igniterSlot(player)
            val off = hotbar.handsUnsettled(player)
            if (off) {
                // Hands still settling: wait unless the igniter needs a switch first.
                if (slot == null || slot == 40) return
                if (slot == player.inventory.selectedSlot) return
            }
            if (slot == null) {
                if (PortalSupplies.count(player, hotbar::isIgniter) == 0) {
                    windDown("The frame is built, but there's nothing to light it with.")
                } else hotbar.fetch(player, hotbar::isIgniter, "flint and steel or a fire charge")
                return
            }

            val target = PortalReach.fireTarget(level, player, frame, dark, cfg.raytrace.value)
            if (target == null) {
                // Nothing to click on: clear loose blocks in the way, then the tower.
                if (tidy(level, player, towerOnly = false, looseOnly = true)) return
                // The tower is only taken down when no loose block is left to clear.
                if (job.tower.isNotEmpty() && tidy(level, player, towerOnly = true)) return
                waitFor("Move closer, or to where you can see the bottom of the frame, to light it.")
                return
            }
            job.turnedHead = false

            val hand = handFor(slot)
            BlockPlacer.submit(
                this,
                target,
                hand,
                placeModeFor(),
                ROTATION_PRIORITY,
                cfg.rotationSpeed.value.toFloat(),
                if (slot == 40) null else slot,
                {
                    // Counted only once the click is actually sent. LIGHT_WAIT gives the fire 40
                    // ticks to appear before judgeLight looks.
                    job.lightsSent++
                    job.lightWait = LIGHT_WAIT
                },
            )
            job.placeCooldown = cfg.placeDelay.value
        }
    }

    /** After a light attempt: looks at the interior to see whether the fire caught. */
    private fun judgeLight(level: Level, frame: PortalPlan) {
        // work() checks for an open portal before it gets here, so fire without a portal means it
        // caught but didn't open.
        val lit = frame.interior.any { level.getBlockState(it).`is`(BlockTags.FIRE) }
        when {
            lit && level.dimension() == Level.END -> windDown("The fire caught, but portals don't open in the End.")
            lit -> windDown("The fire caught but no portal opened. The server may not allow portals here.")
            // Below MAX_LIGHTS with no fire, nothing happens here; the next tick sends another
            // light.
            job.lightsSent >= MAX_LIGHTS -> windDown("The server put the fire out $MAX_LIGHTS times. The area may be protected.")
        }
    }

    /** The portal is open: clean up, then walk in or finish. */
    private fun finishUp(level: Level, player: LocalPlayer, frame: PortalPlan) {
        if (!job.lit) {
            // An open portal cancels a wind-down already under way.
            job.lit = true; job.windingDown = false
            job.lightWait = 0; job.lightsSent = 0; job.climbCell = null
            // Attempts only matter while the frame is being built.
            job.attempts.clear()
            job.walkTicks = 0; job.portalTicks = 0
            say("Portal lit.")
        }

        if (tidy(level, player, towerOnly = !cfg.cleanUp.value)) return

        if (cfg.walkIn.value) {
            enter(level, player, frame)
            return
        }
        stopDigging()
        if (cfg.autoDisable.value) finish()
        else {
            job.stage = "Lit"
            handBackView()
        }
    }

    /**
     * Takes the placed throwaway blocks back out, one per call, and reports the ones it
     * couldn't reach. Returns true while it is still working.
     */
    private fun tidy(level: Level, player: LocalPlayer, towerOnly: Boolean, looseOnly: Boolean = false): Boolean {
        // Drops cells whose block is no longer the one placed, so clean-up never mines something
        // the player or world put there since.
        job.placed.entries.removeIf { !level.getBlockState(it.key).`is`(it.value) }
        job.tower.retainAll(job.placed.keys)
        if (job.placed.isEmpty()) return false

        // The last tower entry is the most recently placed, the top, so the tower comes down from
        // above.
        val tower = job.tower.lastOrNull()
        // Highest first
        val frame = if (towerOnly) null else job.placed.keys
            .filter { it !in job.tower && BlockBreaker.canBreak(level, player, it) }
            .maxByOrNull { it.y }

        // Only loose blocks, never the tower.
        if (looseOnly) {
            val next = frame ?: return false
            job.stage = "Clearing the view"
            mine(level, player, next); return true
        }

        // Otherwise the top of the tower, if it can be broken.
        val next = frame ?: tower?.takeIf { BlockBreaker.canBreak(level, player, it) }

        if (next == null) {
            // The count is only a report; both collections are cleared after it so later calls
            // return false at once.
            val left = if (towerOnly) job.tower.size else job.placed.size
            if (left > 0) say(
                "Left $left throwaway ${if (left == 1) "block" else "blocks"} it couldn't reach."
            )
            job.placed.clear(); job.tower.clear(); return false
        }

        job.stage = "Cleaning up"
        mine(level, player, next)
        return true
    }

    /** Walks into the portal and stands still once inside. */
    private fun enter(level: Level, player: LocalPlayer, frame: PortalPlan) {
        stopDigging()
        if (PortalSite.inPortal(level, player)) {
            job.stage = "Going through"
            job.holdStill = true
            // Pre-increment, so it gives up on the 201st tick spent inside.
            if (++job.portalTicks > PORTAL_WAIT) {
                say("You're in the portal, but it isn't taking you through."); finish()
            }
            return
        }
        // Likewise, after 300 ticks of walking.
        if (++job.walkTicks > WALK_LIMIT) {
            stop("It couldn't walk into the portal. Something may be in the way.")
            return
        }
        job.stage = "Walking in"
        // Head for the nearest floor cell of the portal.
        job.walkTarget = frame.floor.minBy { it.distToCenterSqr(player.position()) }
            .let(Vec3::atBottomCenterOf)
    }

    /** Mines the block across ticks, giving up after [DIG_LIMIT] ticks on the same one. */
    private fun mine(level: Level, player: LocalPlayer, pos: BlockPos) {
        // The count restarts whenever the target changes. At 20 ticks a second, 1200 ticks is one
        // minute on one block.
        if (job.digTarget != pos) {
            job.digTarget = pos
            job.digTicks = 0
        }
        if (++job.digTicks > DIG_LIMIT) {
            val name = level.getBlockState(pos).block.name.string
            stop("It couldn't dig out the $name at ${pos.x}, ${pos.y}, ${pos.z}.")
            return
        }
        airTrial.dug(pos)
        // Marks the view as turned, so handBackView knows to return it.
        job.turnedHead = true
        driver.target = pos
        driver.tick(level, player)
    }

    private fun stopDigging() {
        job.digTarget = null
        job.digTicks = 0
        driver.stop()
        handBackView()
    }

    private fun place(
        target: PlacementTarget,
        slot: Int?,
        remember: Boolean,
        mode: PlaceMode = placeModeFor(),
        then: (() -> Unit)? = null,
    ) {
        val player = mc.player ?: return
        val hand = handFor(slot)

        // The block being placed is read from the stack before the placement is sent.
        val stack = if (slot == null || slot == 40) player.getItemInHand(hand)
        else player.inventory.getItem(slot)
        job.turnedHead = false
        val focus = stack.item
        val block = (focus as? BlockItem)?.block

        BlockPlacer.submit(
            this,
            target,
            hand,
            mode,
            ROTATION_PRIORITY,
            cfg.rotationSpeed.value.toFloat(),
            if (slot == 40) null else slot,
            {
                // Attempts are counted per position.
                job.attempts.merge(target.pos, 1, Int::plus)
                // Only block items are remembered for clean-up; anything else placed here is left
                // alone.
                if (remember && block != null) job.placed[target.pos] = block
                target.air?.let { click ->
                    // Tell the mid-air test what was sent and whether the cell was already solid.
                    airTrial.sent(
                        target.pos, click, player.tickCount,
                        mc.level?.getBlockState(target.pos)?.canBeReplaced() == false,
                    )
                    // An offhand swap needs time to settle on the server.
                    if (click == AirClick.SWAP && hand == InteractionHand.MAIN_HAND) {
                        // For example, 5 settle ticks plus 3 ticks of ping puts swapSettlesAt 8
                        // ticks ahead.
                        job.swapSettlesAt = player.tickCount + SWAP_SETTLE + AirTrial.pingTicks(player)
                    }
                }
                then?.invoke()
            },
        )
        job.placeCooldown = cfg.placeDelay.value
    }

    private fun placeModeFor() =
        if (cfg.placeMode.current == "Packet") PlaceMode.PACKET else PlaceMode.STRICT

    // Slot 40 is the offhand.
    private fun handFor(slot: Int?) =
        if (slot == null || slot != 40) InteractionHand.MAIN_HAND else InteractionHand.OFF_HAND

    /** Picks the facing from the axis setting and the camera, then asks [PortalSite] for a spot. */
    private fun choose(level: Level, player: LocalPlayer, out: Array<String?>): PortalPlan? {
        val look = RotationManager.cameraYaw(player)
        val dir = when (cfg.axis.current) {
            "X" -> if (cos(Math.toRadians(look)) >= 0) Direction.SOUTH else Direction.NORTH
            "Z" -> if (-sin(Math.toRadians(look)) >= 0) Direction.EAST else Direction.WEST
            else -> Direction.fromYRot(look.toDouble())
        }
        return PortalSite.choose(
            level, player, dir,
            PortalSite.Wanted(
                width = cfg.width.value,
                height = cfg.height.value,
                corners = cfg.corners.value,
                flush = cfg.flush.value,
                distance = cfg.distance.value,
                findSpot = cfg.findSpot.value,
                clear = cfg.clear.value,
                airClick = builder.airClick() != null,
            ),
            out,
        )
    }

    /** Holds the player still, or steers toward the walk target relative to the camera. */
    private fun onInput(event: MovementInputEvent) {
        val player = mc.player ?: return
        if (job.holdStill) {
            event.forward = 0f; event.sideways = 0f
            event.sprint = false; event.sneak = false
            event.jump = job.jumpNow
            return
        }
        val target = job.walkTarget ?: return

        val rad = Math.toRadians(RotationManager.cameraYaw(player))
        val dx = target.x - player.x
        val dz = target.z - player.z
        // Projects the world offset onto the camera's forward axis (-sin, cos) and sideways axis
        // (cos, sin), the same axes the game uses for movement input. For example, at yaw 0
        // (looking toward +Z), a target 3 blocks toward +Z gives camF 3 and camS 0.
        val camF = (dz * cos(rad) - dx * sin(rad)).toFloat()
        val camS = (dx * cos(rad) + dz * sin(rad)).toFloat()

        val f = MovementFix.remap(camS, camF, 0f, 0f) ?: return
        // Normalised so the player walks at full input regardless of how far away the target is.
        val m = Vec2(f.strafe, f.forward).normalized()
        event.forward = m.y
        event.sideways = m.x
        event.sprint = false
        event.sneak = false
        // Jumps only when on the ground and pushing against something, to get up a one-block step.
        event.jump = player.onGround() && player.horizontalCollision
    }

    private fun onRender(event: RenderWorldEvent) {
        if (event.phase != RenderPhase.AFTER_ENTITIES || !cfg.render.value) return
        val plan = job.plan ?: return
        val level = mc.level ?: return
        val shape = BoxStyle.shapeFor(cfg.shapeOverride.value)
        val planned = cfg.frameColor.value; val digging = cfg.digColor.value
        event.ctx.draw {
            // Unlit: mark frame cells still to place or dig
            if (!job.lit) {
                for (pos in plan.frame) {
                    val state = level.getBlockState(pos)
                    if (!state.`is`(Blocks.OBSIDIAN)) {
                        // Replaceable cells still need placing; anything else has to be dug out
                        // first.
                        mark(pos, if (state.canBeReplaced()) planned else digging, shape)
                    }
                }
                // Interior cells that still block the portal
                for (pos in plan.interior) {
                    if (!PortalSite.isOpen(level.getBlockState(pos))) mark(pos, digging, shape)
                }
            } else if (cfg.cleanUp.value) {
                // What clean-up still has left to take out
                for (pos in job.placed.keys) mark(pos, digging, shape)
            }
        }
    }

    private fun DrawScope.mark(pos: BlockPos, color: ModColor, shape: BoxStyle.Shape) =
        BoxStyle.draw(this, AABB(pos), color.rgb, color.a / 255f, shape)

    private fun waitFor(reason: String) {
        // The first reason given in a tick wins; later calls that tick are ignored.
        if (job.waitReason == null) job.waitReason = reason
    }

    /**
     * Says what it's waiting on: first after [WAIT_BEFORE_SAYING] ticks, then every
     * [WAIT_REPEAT] ticks. The count restarts whenever the reason changes.
     */
    private fun sayWhenStuck() {
        val why = job.waitReason
        // A change to null also restarts the count, so a reason that comes back later waits the
        // full 40 ticks again.
        if (why != job.waitingFor) {
            job.waitingFor = why
            job.waitTicks = 0
        }
        if (why == null) return
        // A stage already set by work() is kept rather than replaced by "Waiting".
        if (job.stage.isEmpty()) job.stage = "Waiting"
        // waitTicks is compared before it is incremented, so with 40 and 400 the reason is said
        // when the count is 40, 440, 840 and so on. That is the 41st tick of waiting and every 400
        // ticks after.
        if (job.waitTicks++ % WAIT_REPEAT == WAIT_BEFORE_SAYING) say(why)
    }

    private fun say(message: String) {
        mc.player?.sendSystemMessage(Component.literal("§8[§5AutoPortal§8] §r$message"))
    }

    private fun stop(message: String) {
        say(message)
        finish()
    }

    private fun finish() {
        handBackView()
        // If the view was handed back this tick, let it land before disabling.
        val player = mc.player
        // Disabling in the same tick as the rotation submit could drop it. Setting handingBack
        // instead lets the next onTick see the flag and disable then, one tick later.
        if (player != null && job.handBackTick == player.tickCount) job.handingBack = true else disable()
    }

    /** Hands the view back after it was turned for mining. */
    private fun handBackView() {
        // The flag is cleared here, so one turn is handed back only once.
        if (!job.turnedHead) return
        job.turnedHead = false

        val player = mc.player ?: return
        job.handBackTick = player.tickCount
        RotationManager.submit(
            this,
            RotationManager.yaw,
            RotationManager.pitch,
            ROTATION_PRIORITY,
            cfg.rotationSpeed.value.toFloat(),
            false,
            true,
        )
    }

    private fun windDown(message: String) {
        say(message)
        job.windingDown = true
        // Clears any pending light judgement and climb so the wind-down path in work() runs next
        // tick.
        job.lightWait = 0
        job.climbCell = null
    }

    private companion object {
        const val ROTATION_PRIORITY = 2
        const val SLOT_PRIORITY = 6
        /** Ticks to let an offhand swap settle, on top of the ping. */
        const val SWAP_SETTLE = 5

        /** Ticks spent mining one block before giving up. */
        const val DIG_LIMIT = 1200

        /** Ticks to wait after a light click before judging it. */
        const val LIGHT_WAIT = 40
        /** Lights sent without a portal before giving up. */
        const val MAX_LIGHTS = 3

        /** Ticks to spend walking into the portal before giving up. */
        const val WALK_LIMIT = 300
        /** Ticks to stand in the portal waiting to be taken through before giving up. */
        const val PORTAL_WAIT = 200

        /** Squared distance from the portal centre past which it stops: 32 blocks. */
        const val LEASH_SQ = 1024.0

        /** Ticks of waiting before the reason is first said. */
        const val WAIT_BEFORE_SAYING = 40
        /** Ticks between repeats of the same reason. */
        const val WAIT_REPEAT = 400
    }
}
