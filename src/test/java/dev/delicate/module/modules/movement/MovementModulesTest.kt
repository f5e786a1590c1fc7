/*
 * Switches on each movement module and feeds it the inputs it reacts to, mostly by posting
 * MovementInputEvent or MinecraftUpdateEvent and reading back the event or the player's motion,
 * attributes and abilities. One client player is shared by all tests, so cleanUp puts back its
 * position, motion, flags, equipment, vehicle and rotation state. It also switches off any module
 * that was not on when the instance was built, and clears every block placed through place().
 */
package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.event.events.PacketReplaceEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.OptionSetting
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.main.Main
import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponents
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket
import net.minecraft.network.protocol.game.ServerboundUseItemPacket
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.animal.pig.Pig
import net.minecraft.world.entity.vehicle.boat.AbstractBoat
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.sqrt

/** The movement modules, each switched on in the stand-in client and fed the events its handlers take. */
class MovementModulesTest {
    private val mc = Main.startForTests()
    private val level = mc.level!!
    private val player = mc.player!!
    /**
     * Positions set through place(), turned back to air after each test.
     */
    private val placed = mutableListOf<BlockPos>()
    /**
     * A new test instance is built for each test, so this set records what was on just before each
     * test.
     */
    private val onBefore = ModuleRegistry.modules.filter { it.isEnabled }.toSet()

    private inline fun <reified T : Module> module(): T = ModuleRegistry.findModuleByClass(T::class.java)!!

    /**
     * Posts a movement input with no sideways movement and returns the event, so tests can read
     * the jump, sneak and movement values the modules left on it.
     */
    private fun input(forward: Float = 0f, jump: Boolean = false, sneak: Boolean = false) =
        EventBus.post(MovementInputEvent(forward, 0f, jump, false, sneak))

    private fun place(pos: BlockPos, block: net.minecraft.world.level.block.Block) {
        level.setBlock(pos, block.defaultBlockState(), 3); placed += pos
    }

    /**
     * Speed in the x-z plane only. For example, (0.3, 0, 0.2) gives about 0.36.
     */
    private fun horizontalSpeed(v: Vec3) = sqrt(v.x * v.x + v.z * v.z)

    private fun tick() = mc.tick()

    @AfterEach
    fun cleanUp() {
        ModuleRegistry.modules.filter { it.isEnabled && it !in onBefore }.forEach { it.disable() }
        placed.forEach { level.setBlock(it, Blocks.AIR.defaultBlockState(), 3) }
        player.setPos(0.5, 64.0, 0.5)
        player.deltaMovement = Vec3.ZERO
        player.setOnGround(true)
        player.isSprinting = false
        player.fallDistance = 0.0
        player.setFallFlying(false)
        player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY)
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY)
        player.setInWater(false)
        player.vehicle = null
        // The DISCONNECT event clears rotation state that tests such as Pitch Lock leave behind.
        RotationManager.onEvent(GameEventType.DISCONNECT)
    }

    @Test
    fun `AirJump jumps again in mid-air`() {
        module<AirJump>().enable()
        player.setOnGround(false)
        input(jump = true)
        // 0.42 is the vanilla jump velocity, here given while the player is off the ground.
        assertEquals(0.42, player.deltaMovement.y, 1e-6)
    }

    @Test
    fun `Bhop holds jump while sprinting with movement and lets go while sneaking`() {
        module<Bhop>().enable()
        player.isSprinting = true
        assertTrue(input(forward = 1f).isJumping)
        // The same sprinting forward input that holds jump must release it once sneak is added.
        assertFalse(input(forward = 1f, sneak = true).isJumping)
    }

    @Test
    fun `AutoWalk holds the forward key every tick`() {
        module<AutoWalk>().enable()
        tick()
        assertTrue(mc.options.keyUp.isDown)
        module<AutoWalk>().disable()
        // Switching the module off must release the forward key it held.
        assertFalse(mc.options.keyUp.isDown)
    }

    @Test
    fun `AutoWalk switched on before a world measures the height change from where the player joins`() {
        val walk = module<AutoWalk>()
        walk.settings.first { it.name == "Y Change Disable" }.applyText("true")
        // The player is absent while the module is enabled and is put back in finally. Y Change
        // Disable is on, so the module must take its starting height once a player exists, and
        // stay on after the next tick.
        mc.player = null
        try {
            walk.enable()
        } finally {
            mc.player = player
        }
        tick()
        assertTrue(walk.isEnabled)
        walk.resetSettings()
    }

    @Test
    fun `AntiVoid holds movement packets while falling over the void`() {
        module<AntiVoidModule>().enable()
        player.setOnGround(false)
        player.fallDistance = 5.0
        player.deltaMovement = Vec3(0.0, -0.5, 0.0)
        EventBus.post(MinecraftStopEvent(mc))
        val packet = ServerboundMovePlayerPacket.Pos(0.5, 60.0, 0.5, false, false)
        // Falling at 0.5 per tick with a fall distance of 5 and no ground below, a position packet
        // at y 60 must be cancelled.
        assertTrue(EventBus.post(PacketReplaceEvent(packet)).isCancelled())
    }

    @Test
    fun `EntitySpeed drives the ridden mount at the set speed`() {
        // The player is added to the pig's passengers and the pig is set as the player's vehicle,
        // so the mount is linked both ways.
        val pig = Pig(level).also { it.passengers.add(player) }
        player.vehicle = pig
        pig.setOnGround(true)
        module<EntitySpeed>().enable()
        input(forward = 1f)
        val speed = module<EntitySpeed>().settings.first { it.name == "Speed" }.value as Float
        // The pig's horizontal speed must match the Speed setting to within 1e-6.
        assertEquals(speed.toDouble(), horizontalSpeed(pig.deltaMovement), 1e-6)
    }

    @Test
    fun `FastClimb climbs a ladder at the set speed but not while sneaking`() {
        place(BlockPos(0, 64, 0), Blocks.LADDER)
        // Touching a wall beside the ladder at the player's feet makes this count as climbing. The
        // flag is cleared again at the end.
        player.horizontalCollision = true
        module<FastClimb>().enable()
        input(forward = 1f, sneak = true)
        // While sneaking the module leaves vertical motion at 0. Without sneak it must climb at
        // 0.4.
        assertEquals(0.0, player.deltaMovement.y)
        input(forward = 1f)
        assertEquals(0.4, player.deltaMovement.y, 1e-6)
        player.horizontalCollision = false
    }

    @Test
    fun `FastStop in Instant mode zeroes the slide once the keys are let go`() {
        val stop = module<FastStop>()
        (stop.settings.first { it.name == "Mode" } as OptionSetting).applyText("Instant")
        stop.enable()
        input(forward = 1f)
        // A forward input comes first, then motion of about 0.36 with no keys held. Instant mode
        // must take that sideways speed to 0.
        player.deltaMovement = Vec3(0.3, 0.0, 0.2)
        input()
        assertEquals(0.0, horizontalSpeed(player.deltaMovement))
    }

    @Test
    fun `FastSwim swims at the set speed and sinks with sneak`() {
        player.setInWater(true)
        module<FastSwimModule>().enable()
        input(forward = 1f, sneak = true)
        // Sneaking in water must give forward speed and downward motion at the same time.
        assertTrue(horizontalSpeed(player.deltaMovement) > 0.0)
        assertTrue(player.deltaMovement.y < 0.0)
    }

    @Test
    fun `Flight lets the player fly and gives it back when switched off`() {
        val flight = module<FlightModule>()
        (flight.settings.first { it.name == "Mode" } as OptionSetting).applyText("Vanilla")
        flight.enable()
        input()
        assertTrue(player.abilities.flying)
        flight.disable()
        assertFalse(player.abilities.flying)
    }

    @Test
    fun `HighJump raises the jump strength and drops it when off`() {
        module<HighJumpModule>().enable()
        tick()
        assertTrue(player.getAttributeValue(Attributes.JUMP_STRENGTH) > 0.42)
        module<HighJumpModule>().disable()
        // Once switched off, jump strength must be back at the vanilla 0.42.
        assertEquals(0.42, player.getAttributeValue(Attributes.JUMP_STRENGTH), 1e-9)
    }

    @Test
    fun `IceSpeed runs at the set speed on ice`() {
        // Ice at y 63 lies directly under the player's feet at y 64.
        place(BlockPos(0, 63, 0), Blocks.ICE)
        module<IceSpeedModule>().enable()
        input(forward = 1f)
        val speed = module<IceSpeedModule>().settings.first { it.name == "Speed" }.value as Float
        assertEquals(speed.toDouble(), horizontalSpeed(player.deltaMovement), 1e-6)
    }

    @Test
    fun `Jesus swims up in water and lets the player sink with sneak`() {
        player.setInWater(true)
        module<JesusModule>().enable()
        assertTrue(input().isJumping)
        // In water, jump is held until sneak is pressed.
        assertFalse(input(sneak = true).isJumping)
    }

    @Test
    fun `LongJump boosts the take-off of a moving jump`() {
        module<LongJumpModule>().enable()
        // The first input jumps while on the ground. The second, in mid-air, must carry a
        // horizontal speed of 0.8.
        input(forward = 1f, jump = true)
        player.setOnGround(false)
        input(forward = 1f)
        assertEquals(0.8, horizontalSpeed(player.deltaMovement), 1e-6)
    }

    @Test
    fun `Strafe sets the air speed from the movement keys`() {
        module<Strafe>().enable()
        player.setOnGround(false)
        input(forward = 1f)
        // In mid-air, holding forward must give a horizontal speed of at least 0.2873, allowing
        // for a 1e-6 rounding error.
        assertTrue(horizontalSpeed(player.deltaMovement) >= 0.2873 - 1e-6)
    }

    @Test
    fun `TridentBoost multiplies a riptide launch once`() {
        module<ItemUseFilterModule>().enable()
        // Twenty spin-attack ticks mark a riptide launch. After two updates x must be 2.0, not
        // 4.0, which shows the boost was applied only once.
        player.autoSpinAttackTicks = 20
        player.deltaMovement = Vec3(1.0, 0.5, 0.0)
        repeat(2) { EventBus.post(MinecraftUpdateEvent(mc)) }
        assertEquals(2.0, player.deltaMovement.x, 1e-9)
        player.autoSpinAttackTicks = 0
    }

    @Test
    fun `TridentBoost's Pitch Lock leaves a plain trident throw alone`() {
        val filter = module<ItemUseFilterModule>()
        filter.settings.first { it.name == "Auto Release" }.applyText("true")
        filter.settings.first { it.name == "Pitch Lock" }.applyText("true")
        filter.enable()
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack(Items.TRIDENT))
        try {
            player.startUsingItem(InteractionHand.MAIN_HAND, 72000)
            EventBus.post(MinecraftUpdateEvent(mc))
            // During a plain trident throw with Auto Release and Pitch Lock on, the rotation
            // manager must not be spoofing.
            assertFalse(RotationManager.canSpoof())
        } finally {
            player.stopUsingItem()
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY)
            filter.resetSettings()
        }
    }

    @Test
    fun `ElytraBoost fires an offhand rocket when the glide is slow`() {
        // The elytra is given the GLIDER component so the player can glide with it.
        player.setItemSlot(EquipmentSlot.CHEST, ItemStack(Items.ELYTRA).also { it.set(DataComponents.GLIDER, true) })
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack(Items.FIREWORK_ROCKET))
        player.setOnGround(false)
        player.setFallFlying(true)
        // Only packets sent after this count are checked.
        val before = mc.connection.sentPackets.size
        module<ElytraBoost>().enable()
        EventBus.post(MinecraftUpdateEvent(mc))
        assertTrue(mc.connection.sentPackets.drop(before).any { it is ServerboundUseItemPacket })
    }

    @Test
    fun `SafeWalk sneaks at an edge and Parkour jumps off it`() {
        place(BlockPos(0, 63, 0), Blocks.STONE)
        // Minecraft's yaw 0 faces +z. The player stands at z 1.25 and is about 0.6 wide, so it
        // reaches back to about z 0.95, still over the stone that ends at z 1, and forward is off
        // the edge.
        player.setPos(0.5, 64.0, 1.25)
        player.yRot = 0f
        module<SafeWalk>().enable()
        assertTrue(input(forward = 1f).isSneaking)
        module<SafeWalk>().disable()
        player.isSprinting = true
        module<Parkour>().enable()
        assertTrue(input(forward = 1f).isJumping)
    }

    @Test
    fun `Step raises the step height to the set blocks and drops it when off`() {
        module<Step>().enable()
        tick()
        // The Step height must be 1.0 while on, and back at the vanilla 0.6 once off.
        assertEquals(1.0, player.getAttributeValue(Attributes.STEP_HEIGHT), 1e-9)
        module<Step>().disable()
        assertEquals(0.6, player.getAttributeValue(Attributes.STEP_HEIGHT), 1e-9)
    }

    @Test
    fun `ElytraFly takes over the glide of a player wearing an elytra`() {
        player.setItemSlot(EquipmentSlot.CHEST, ItemStack(Items.ELYTRA).also { it.set(DataComponents.GLIDER, true) })
        val fly = module<ElytraBoostModule>()
        fly.enable()
        EventBus.post(MinecraftUpdateEvent(mc))
        assertTrue(fly.isBoosting(player))
        fly.disable()
        assertFalse(fly.isBoosting(player))
    }

    @Test
    fun `FastFall speeds up a fall already under way`() {
        val fall = module<FastFall>()
        // The fall setting is turned off so only the falling motion matters, and resetSettings
        // puts it back at the end.
        fall.requireNoFallSetting.value = false
        fall.enable()
        player.setOnGround(false)
        player.fallDistance = 1.0
        player.deltaMovement = Vec3(0.0, -0.1, 0.0)
        input()
        // A fall already moving at -0.1 per tick must be pushed to -0.25.
        assertEquals(-0.25, player.deltaMovement.y, 1e-6)
        fall.resetSettings()
    }

    @Test
    fun `Fireworks opens the glider for a mid-air rocket and fires it once gliding`() {
        player.setItemSlot(EquipmentSlot.CHEST, ItemStack(Items.ELYTRA).also { it.set(DataComponents.GLIDER, true) })
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack(Items.FIREWORK_ROCKET))
        player.setOnGround(false)
        val fireworks = module<FireworksModule>()
        fireworks.enable()
        // Using a rocket in mid-air while not yet gliding must be handled by the module, which
        // returns true. The update after gliding starts must then send a use-item packet.
        assertTrue(fireworks.onRocketUse(player, InteractionHand.OFF_HAND))
        player.setFallFlying(true)
        val before = mc.connection.sentPackets.size
        EventBus.post(MinecraftUpdateEvent(mc))
        assertTrue(mc.connection.sentPackets.drop(before).any { it is ServerboundUseItemPacket })
    }

    @Test
    fun `HoleSnap steers towards the nearest obsidian hole`() {
        val hole = BlockPos(2, 64, 2)
        (listOf(hole.below()) + listOf(hole.east(), hole.west(), hole.north(), hole.south())).forEach { place(it, Blocks.OBSIDIAN) }
        player.yRot = 0f
        val snap = module<HoleSnapModule>()
        snap.enable()
        EventBus.post(MinecraftUpdateEvent(mc))
        assertEquals(hole, snap.target)
        val move = input()
        // Facing +z from near (0.5, 64, 0.5), the hole lies ahead and to the east. East is the
        // player's left when facing +z, and Minecraft counts left as positive strafe, so both
        // values must be positive.
        assertTrue(move.moveForward > 0f && move.moveStrafe > 0f)
    }

    @Test
    fun `AutoLunge in Speed mode says why it cannot lunge without a spear`() {
        val lunge = module<AutoLunge>()
        lunge.mode.applyText("Speed")
        lunge.enable()
        input(forward = 1f)
        EventBus.post(MinecraftUpdateEvent(mc))
        // The first shown chat line must be the module's message about the missing spear.
        assertTrue(mc.gui.hud.chat.shownLines.first().contains("[AutoLunge] no Lunge spear in the hotbar"))
        lunge.resetSettings()
    }

    @Test
    fun `BoatHighway snaps the ridden boat to the highway axis`() {
        // The boat starts at yaw 10. After the event it must sit at 0, on the highway axis.
        val boat = AbstractBoat(level).also { it.passengers.add(player); it.yRot = 10f }
        player.vehicle = boat
        module<BoatHighwayModule>().enable()
        EventBus.post(MinecraftStopEvent(mc))
        assertEquals(0f, boat.yRot)
    }

    @Test
    fun `Jesus lets the player walk on powder snow until sneaking`() {
        val jesus = module<JesusModule>()
        jesus.settings.first { it.name == "Powder Snow" }.applyText("true")
        jesus.enable()
        assertTrue(jesus.allowWalkingOnPowderSnow())
        player.crouching = true
        // Crouching must turn off walking on powder snow.
        assertFalse(jesus.allowWalkingOnPowderSnow())
        player.crouching = false
        jesus.resetSettings()
    }
}
