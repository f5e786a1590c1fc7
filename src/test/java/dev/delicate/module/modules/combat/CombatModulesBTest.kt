/*
 * Drives combat modules in the client from Main.startForTests and checks what each one does by
 * reading the connection's recorded packets and the shown chat lines. Each test builds its scene
 * with block, hole and enemy, sets module settings by name through set, enables the module, and
 * advances the client with update. block and enemy record what they add in placed and others.
 * cleanUp runs after each test and undoes those blocks, entities and friends, and the inventory,
 * screen, pose, rotation and hotbar changes the tests make. It then empties the packet log, so
 * each test's asserts see only the packets that test caused.
 */
package dev.delicate.module.modules.combat

import com.mojang.authlib.GameProfile
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.CancellableEntityEvent
import dev.delicate.util.ActionScheduler
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.Setting
import dev.delicate.util.rotation.RotationManager
import java.util.Optional
import java.util.UUID
import net.minecraft.client.gui.screens.inventory.InventoryScreen
import net.minecraft.client.main.Main
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.Holder
import net.minecraft.core.component.DataComponents
import net.minecraft.network.protocol.game.ServerboundAttackPacket
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket
import net.minecraft.network.protocol.game.ServerboundUseItemPacket
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.equipment.Equippable
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.alchemy.Potion
import net.minecraft.world.item.alchemy.PotionContents
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The combat modules C..Z, each switched on in the stand-in client and run through its ticks. */
class CombatModulesBTest {
    /**
     * level and player are read with !!, so a client without a world or a player fails when the
     * test instance is built, not inside a test.
     */
    private val mc = Main.startForTests()
    private val level = mc.level!!
    private val player = mc.player!!
    /**
     * Every block position and entity the helpers add goes into these lists, so cleanUp removes
     * exactly those and leaves the rest of the world as it was.
     */
    private val placed = mutableListOf<BlockPos>()
    private val others = mutableListOf<AbstractClientPlayer>()

    /**
     * An unregistered module class makes the !! throw, so a missing module fails the test at once
     * rather than giving a null later.
     */
    private inline fun <reified T : Module> module(): T = ModuleRegistry.findModuleByClass(T::class.java)!!

    /**
     * Takes the first setting whose name matches exactly, so a misspelt name throws
     * NoSuchElementException. The unchecked cast lets a value of the wrong type through here.
     * Returning the module lets calls chain, as in set(...).set(...).enable().
     */
    private fun Module.set(name: String, value: Any): Module {
        @Suppress("UNCHECKED_CAST")
        (settings.first { it.name == name } as Setting<Any>).value = value
        return this
    }

    private fun block(pos: BlockPos, block: Block = Blocks.OBSIDIAN) {
        // Every position is recorded even if it was already solid, and cleanUp turns each recorded
        // one into air.
        level.setBlock(pos, block.defaultBlockState(), 3); placed += pos
    }

    /** A one-block hole at [pos]: a floor and four walls of obsidian. */
    private fun hole(pos: BlockPos) {
        // For pos (2, 64, 0) the floor is (2, 63, 0) and the walls are (2, 64, -1), (2, 64, 1),
        // (3, 64, 0) and (1, 64, 0). pos itself is left as it was, so the hole is open.
        block(pos.below())
        listOf(pos.north(), pos.south(), pos.east(), pos.west()).forEach { block(it) }
    }

    private fun enemy(x: Double, y: Double, z: Double): AbstractClientPlayer {
        // Names are numbered by how many players were already added, so the first is Enemy0 and
        // the second Enemy1.
        val enemy = AbstractClientPlayer(level, GameProfile(UUID.randomUUID(), "Enemy${others.size}"))
        enemy.setPos(x, y, z)
        enemy.setOnGround(true)
        enemy.tickCount = 100
        // The entity goes into others as well, so cleanUp removes it from the level and drops any
        // friend entry for its UUID.
        level.addEntity(enemy); others += enemy
        return enemy
    }

    /** One client tick: the modules' update and the scheduled actions run in it. */
    private fun update(times: Int = 1) = repeat(times) { mc.tick() }

    /**
     * This returns the connection's own list, not a copy, so clearing it in cleanUp empties what
     * later calls see.
     */
    private fun sent() = mc.connection!!.sentPackets
    /**
     * Each click becomes the spot a block would go: the clicked block moved one step toward the
     * clicked face. For example, a click on (2, 63, 0) with face UP gives (2, 64, 0), which lets
     * tests compare clicks with the intended spot.
     */
    private fun clicks() = sent().filterIsInstance<ServerboundUseItemOnPacket>().map { it.hitResult().blockPos.relative(it.hitResult().direction) }
    /**
     * Section-sign codes (§ and the next character) are stripped, so tests can match plain text
     * with contains.
     */
    private fun chat() = mc.gui.hud.chat.shownLines.joinToString("\n").replace(Regex("§."), "")

    @AfterEach
    fun cleanUp() {
        // Settings are reset before disabling, and only modules in the COMBAT category are
        // touched. Any packet that disabling sends is removed by the clear at the end.
        ModuleRegistry.modules.filter { it.category.name == "COMBAT" }.forEach { it.resetSettings(); if (it.isEnabled) it.disable() }
        placed.forEach { level.setBlock(it, Blocks.AIR.defaultBlockState(), 3) }
        others.forEach { level.removeEntity(it.id); FriendRegistry.removeFriend(it.uuid) }
        // Slots 0 to 40 inclusive are emptied; the off hand and chest are then also cleared
        // directly through the hand and equipment slot.
        for (slot in 0..40) player.inventory.setItem(slot, ItemStack.EMPTY)
        mc.gui.setScreen(null)
        mc.crosshairPickEntity = null
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY)
        player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY)
        // This is the centre of block (0, 64, 0), which the tests build around, for example the
        // floor at (0, 63, 0) in the SelfFill, SelfWeb and SelfTrap tests.
        player.setPos(0.5, 64.0, 0.5)
        player.setOnGround(true)
        player.horizontalCollision = false
        player.yRot = 0f; player.xRot = 0f
        player.abilities.invulnerable = false
        player.inventory.selectedSlot = 0
        RotationManager.onEvent(GameEventType.DISCONNECT)
        HotbarSwitcher.enabled = true
        // The log is cleared last so packets caused by the steps above are not seen by the next
        // test.
        sent().clear()
    }

    @Test
    fun `KeyPearl throws the off-hand pearl and switches off`() {
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack(Items.ENDER_PEARL))
        val keyPearl = module<KeyPearlModule>()
        keyPearl.enable()
        update()
        // single() fails on zero or several use packets, so this checks there was exactly one
        // throw and that it used the off hand.
        assertEquals(InteractionHand.OFF_HAND, sent().filterIsInstance<ServerboundUseItemPacket>().single().hand())
        assertFalse(keyPearl.isEnabled)
    }

    @Test
    fun `PearlPhase Once gives up away from a wall and says why`() {
        // The player stands at the reset spot with no test-placed blocks beside it, so there is no
        // wall to phase into.
        player.inventory.setItem(0, ItemStack(Items.ENDER_PEARL))
        val phase = module<PearlPhaseModule>()
        phase.enable()
        update()
        assertTrue(chat().contains("Walk into a wall first"))
        assertFalse(phase.isEnabled)
    }

    @Test
    fun `InventoryTotem opens the inventory and swaps a totem into the off hand`() {
        player.inventory.setItem(20, ItemStack(Items.TOTEM_OF_UNDYING))
        module<InventoryTotemModule>().set("While Moving", 2).enable()
        // After two ticks the totem must be in the off hand and the inventory screen the module
        // opened must be shut again.
        update(2)
        assertTrue(player.offhandItem.`is`(Items.TOTEM_OF_UNDYING))
        assertFalse(mc.gui.screen() is InventoryScreen)
    }

    @Test
    fun `Quiver keeps on for a helpful tipped arrow and stops at a harmful one`() {
        val arrow = ItemStack(Items.TIPPED_ARROW)
        arrow.set(DataComponents.POTION_CONTENTS, PotionContents(Optional.of(Holder.direct(Potion("strength", MobEffectInstance(MobEffects.STRENGTH, 100, 0))))))
        player.inventory.setItem(2, ItemStack(Items.BOW))
        player.inventory.setItem(10, arrow)
        val quiver = module<QuiverModule>()
        quiver.set("Automatic", false).enable()
        update()
        assertTrue(quiver.isEnabled)
        arrow.set(DataComponents.POTION_CONTENTS, PotionContents(Optional.of(Holder.direct(Potion("weakness", MobEffectInstance(MobEffects.WEAKNESS, 100, 0))))))
        // Switching off and on again makes the module look at the arrow once more, now that it
        // carries weakness instead of strength.
        quiver.disable(); quiver.enable()
        update()
        assertFalse(quiver.isEnabled)
    }

    @Test
    fun `SelfFill in Packet mode fills a hole beside the player`() {
        // The player's floor at (0, 63, 0), with the hole two blocks east at (2, 64, 0). The click
        // must land in the hole itself.
        block(BlockPos(0, 63, 0))
        hole(BlockPos(2, 64, 0))
        player.inventory.setItem(0, ItemStack(Items.OBSIDIAN))
        HotbarSwitcher.enabled = false
        module<SelfFillModule>().set("Require Target", false).set("Mode", 1).set("Delay", 0).enable()
        update()
        assertEquals(listOf(BlockPos(2, 64, 0)), clicks())
    }

    @Test
    fun `SelfWeb in Packet mode webs the player's feet`() {
        block(BlockPos(0, 63, 0))
        player.inventory.setItem(0, ItemStack(Items.COBWEB))
        HotbarSwitcher.enabled = false
        module<SelfWebModule>().set("Smart", false).set("Only Holed", false).set("Mode", 1).set("Delay", 0).enable()
        update()
        // Exactly one click, at (0, 64, 0), the block the player's feet are in.
        assertEquals(listOf(BlockPos(0, 64, 0)), clicks())
    }

    @Test
    fun `SelfTrap in Packet mode walls the player's head`() {
        // Four walls at foot height around (0, 64, 0) plus the floor. The only place left to build
        // is above them, and the test checks only that the single click is at head height, y 65.
        listOf(BlockPos(1, 64, 0), BlockPos(-1, 64, 0), BlockPos(0, 64, 1), BlockPos(0, 64, -1), BlockPos(0, 63, 0)).forEach { block(it) }
        player.inventory.setItem(0, ItemStack(Items.OBSIDIAN))
        module<SelfTrapModule>().set("Mode", 1).set("Silent", false).set("Delay", 0).enable()
        update()
        assertEquals(65, clicks().single().y)
    }

    @Test
    fun `HoleFill in Packet mode fills the hole beside a target`() {
        hole(BlockPos(2, 64, 2))
        // The enemy stands one block east of the hole's centre (2, 64, 2), in the block column x
        // 3.
        enemy(3.5, 64.0, 2.5)
        player.inventory.setItem(0, ItemStack(Items.OBSIDIAN))
        HotbarSwitcher.enabled = false
        module<HoleFill>().set("Mode", 1).set("Predict", false).set("Ignore Holed", false).set("Delay", 0).enable()
        update()
        assertEquals(listOf(BlockPos(2, 64, 2)), clicks())
    }

    @Test
    fun `HoleFill in Strict mode places once a turn of several ticks ends`() {
        hole(BlockPos(2, 64, 2))
        enemy(3.5, 64.0, 2.5)
        player.inventory.setItem(0, ItemStack(Items.OBSIDIAN))
        HotbarSwitcher.enabled = false
        module<HoleFill>().set("Rotate Speed", 20f).set("Predict", false).set("Ignore Holed", false).set("Delay", 0).enable()
        // At 20 degrees a tick the turn takes four ticks; a restarted turn would not place by the fifth.
        update(5)
        assertEquals(listOf(BlockPos(2, 64, 2)), clicks())
    }

    @Test
    fun `TriggerBot hits the player under the crosshair with a charged sword`() {
        val target = enemy(0.5, 64.0, 2.5)
        player.inventory.setItem(0, ItemStack(Items.DIAMOND_SWORD))
        // The crosshair target is set directly, so the module sees the enemy under the crosshair
        // without the player aiming.
        mc.crosshairPickEntity = target
        module<TriggerBot>().set("Random Delay", 0).enable()
        // Chosen at the end of one tick, the hit is swung at the start of the next.
        update(2)
        assertEquals(target.id, sent().filterIsInstance<ServerboundAttackPacket>().single().entityId())
    }

    @Test
    fun `TriggerBot leaves a friend under the crosshair alone`() {
        val target = enemy(0.5, 64.0, 2.5)
        FriendRegistry.addFriend(target.uuid, target.gameProfile.name())
        player.inventory.setItem(0, ItemStack(Items.DIAMOND_SWORD))
        mc.crosshairPickEntity = target
        module<TriggerBot>().set("Random Delay", 0).enable()
        update(2)
        // Even after the same two ticks that produce a hit in the previous test, a friend gets no
        // attack packet at all.
        assertTrue(sent().filterIsInstance<ServerboundAttackPacket>().isEmpty())
    }

    @Test
    fun `Criticals holds an uncharged hit and fakes a hop for a charged one in Packet mode`() {
        val target = enemy(0.5, 64.0, 2.5)
        module<Criticals>().set("Mode", 2).enable()
        // An attack strength ticker of 0 means an uncharged hit, which the module cancels; 100
        // means a charged one, which it lets through.
        player.attackStrengthTicker = 0
        assertTrue(EventBus.post(CancellableEntityEvent(player, target)).isCancelled)
        player.attackStrengthTicker = 100
        assertFalse(EventBus.post(CancellableEntityEvent(player, target)).isCancelled)
        val hop = sent().filterIsInstance<ServerboundMovePlayerPacket.Pos>()
        // The fake hop is two position packets: up 0.01 to 64.01, then back to 64, the y that
        // cleanUp sets. The values are compared as floats so 64.01 matches.
        assertEquals(listOf(64.01f, 64f), hop.map { it.y.toFloat() })
    }

    @Test
    fun `Hitboxes widens players but not friends`() {
        val stranger = enemy(3.5, 64.0, 0.5)
        val friend = enemy(-3.5, 64.0, 0.5)
        FriendRegistry.addFriend(friend.uuid, friend.gameProfile.name())
        module<Hitboxes>().set("Expand", 0.5f).enable()
        // The stranger's pick radius is the Expand value of 0.5, while the friend's is 0.
        assertEquals(0.5f, Hitboxes.pickRadius(stranger))
        assertEquals(0f, Hitboxes.pickRadius(friend))
    }

    @Test
    fun `KillAura attacks a player in reach with a charged weapon`() {
        val target = enemy(0.5, 64.0, 2.5)
        module<KillAura>().set("Rotate", 0).set("Timing", 2).enable()
        update(2)
        // first() is used because more attack packets may follow within the two ticks; only the
        // first must hit the target.
        assertEquals(target.id, sent().filterIsInstance<ServerboundAttackPacket>().first().entityId())
    }

    @Test
    fun `ElytraTarget marks the player while gliding and fires a rocket on the next client tick`() {
        // The target is 12 blocks south at the same height of 80 as the gliding player.
        val target = enemy(0.5, 80.0, 12.5)
        val chest = Equippable(EquipmentSlot.CHEST, null)
        player.setItemSlot(EquipmentSlot.CHEST, ItemStack(Items.ELYTRA).also { it.set(DataComponents.GLIDER, true); it.set(DataComponents.EQUIPPABLE, chest) })
        player.inventory.setItem(12, ItemStack(Items.DIAMOND_CHESTPLATE).also { it.set(DataComponents.EQUIPPABLE, chest) })
        player.inventory.setItem(0, ItemStack(Items.MACE))
        player.inventory.setItem(1, ItemStack(Items.FIREWORK_ROCKET, 16))
        player.setPos(0.5, 80.0, 0.5)
        player.setOnGround(false)
        player.setFallFlying(true)
        val elytraTarget = module<ElytraTargetModule>()
        elytraTarget.set("Ignore Naked", false).enable()
        update(60)
        player.setFallFlying(false)
        assertTrue(elytraTarget.modeInfo!!.startsWith(target.name.string), elytraTarget.modeInfo)
        // Over all 60 ticks exactly one use packet may go out, namely the single rocket.
        assertEquals(1, sent().filterIsInstance<ServerboundUseItemPacket>().size)
    }

    @Test
    fun `Pusher puts a piston facing the holed target's head space, then the redstone block that powers it`() {
        hole(BlockPos(2, 64, 2))
        enemy(2.5, 64.0, 2.5)
        player.inventory.setItem(0, ItemStack(Items.PISTON))
        player.inventory.setItem(1, ItemStack(Items.REDSTONE_BLOCK))
        // Piston First: nothing stands beside the piston's spot to put the power against until the piston does.
        module<PusherModule>().set("Ignore Nakeds", false).set("Order", 1).set("Delay", 200).enable()
        // Sleeping 250 ms lets the 200 ms Delay pass on the wall clock, since ticks alone do not
        // advance it.
        Thread.sleep(250)
        update(5)
        // East of their head space, on the wall below, looking east so it faces west at them.
        val piston = BlockPos(3, 65, 2)
        assertEquals(listOf(piston), clicks())
        assertTrue(RotationManager.getRenderYaw(player) in -135f..-45f)
        // Once the server has the piston and the Delay has run, the redstone block goes against it, from its slot.
        level.setBlock(piston, Blocks.PISTON.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.WEST), 3); placed += piston
        Thread.sleep(250)
        update(5)
        assertEquals(listOf(piston, BlockPos(3, 65, 1)), clicks())
        // The first slot switch goes to the redstone block in slot 1, then back to slot 0.
        assertEquals(listOf(1, 0), sent().filterIsInstance<ServerboundSetCarriedItemPacket>().map { it.slot })
    }

    @Test
    fun `PistonCrystal puts the crystal in front of a standing piston that faces the holed target`() {
        hole(BlockPos(2, 64, 2))
        enemy(2.5, 64.0, 2.5)
        // The piston already stands two blocks north of their head space, facing it.
        val piston = BlockPos(2, 65, 0)
        // The piston is at (2, 65, 0), facing south toward the target's head space at (2, 65, 2).
        level.setBlock(piston, Blocks.PISTON.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.SOUTH), 3); placed += piston
        listOf(Items.PISTON, Items.REDSTONE_BLOCK, Items.END_CRYSTAL).forEachIndexed { slot, item -> player.inventory.setItem(slot, ItemStack(item, 16)) }
        // Your own blast is left out of the sums.
        player.abilities.invulnerable = true
        module<PistonCrystal>().set("Ignore Nakeds", false).enable()
        update(5)
        // On top of the wall between piston and target, from the crystal's slot.
        val click = sent().filterIsInstance<ServerboundUseItemOnPacket>().single()
        // (2, 64, 1) is the hole's north wall, so with face UP the crystal goes at (2, 65, 1),
        // between piston and head space.
        assertEquals(BlockPos(2, 64, 1), click.hitResult().blockPos)
        assertEquals(Direction.UP, click.hitResult().direction)
        // Slots are filled in list order: piston 0, redstone 1, crystal 2. So the last switch
        // before the click must be to slot 2.
        assertEquals(2, sent().subList(0, sent().indexOf(click)).filterIsInstance<ServerboundSetCarriedItemPacket>().last().slot)
    }
}
