/*
 * Tests the inventory, survival and interaction player modules by switching one on and feeding it
 * a single event (update, tick, stop or packet replace), a few rotation-seeded ticks, or by
 * calling its methods directly. Results are read from the recorded packets, inventory and menu
 * slots, the open screen, the player's yaw or the client's crosshair hit. cleanUp restores the
 * player (inventory, selected slot, health, hunger, ground and fall state), the disconnect reason,
 * the screen, rotation and hotbar-switch state and the packet log. It leaves the level alone, so
 * every test that places blocks, changes a level attribute or a kit undoes that in its own finally
 * block.
 */
package dev.delicate.module.modules.player

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.PacketReplaceEvent
import dev.delicate.kit.KitItem
import dev.delicate.kit.KitLayout
import dev.delicate.kit.KitManager
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.Setting
import dev.delicate.util.ActionScheduler
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.gui.screens.DeathScreen
import net.minecraft.client.main.Main
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.component.DataComponents
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket
import net.minecraft.network.protocol.game.ServerboundUseItemPacket
import net.minecraft.world.InteractionHand
import net.minecraft.world.attribute.BedRule
import net.minecraft.world.attribute.EnvironmentAttributes
import net.minecraft.world.food.FoodProperties
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.component.ItemContainerContents
import net.minecraft.world.level.block.BedBlock
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.CropBlock
import net.minecraft.world.level.block.RespawnAnchorBlock
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The inventory and survival player modules, switched on in the stand-in client and fed their events. */
class PlayerModulesTest {
    private val mc = Main.startForTests()
    private val player = mc.player!!
    private val level = mc.level!!

    private inline fun <reified T : Module> module(): T = ModuleRegistry.findModuleByClass(T::class.java)!!

    @Suppress("UNCHECKED_CAST")
    private fun <V> Module.set(name: String, value: V) { (settings.first { it.name == name } as Setting<V>).value = value }

    /**
     * A single update event without seeding the spoofed look, used where no aim is involved.
     */
    private fun update() = EventBus.post(MinecraftUpdateEvent(mc))

    /**
     * Update ticks inside the look frame ClientEvents opens for the aim modules ask for (the
     * stand-in's client tick stops earlier, at HotbarSwitcher's game-mode accessor cast).
     */
    private fun ticks(n: Int, event: () -> Any = { MinecraftUpdateEvent(mc) }) = repeat(n) {
        if (RotationManager.canSpoof()) {
            RotationManager.setSpoofYaw(player.yRot)
            RotationManager.setSpoofPitch(player.xRot)
        }
        EventBus.post(event())
    }
    /**
     * The live list of packets sent through the connection, cleared at the end of cleanUp.
     */
    private fun sent() = mc.connection!!.sentPackets
    /**
     * Only container-click packets, as sent by the inventory modules.
     */
    private fun clicks() = sent().filterIsInstance<ServerboundContainerClickPacket>()

    @AfterEach
    fun cleanUp() {
        // Only the player modules: the HUD and chat notifications stay on for the other suites.
        ModuleRegistry.modules.filter { it.isEnabled && it.category == ModuleCategory.PLAYER }.forEach { it.disable() }
        for (i in 0 until player.inventory.containerSize) player.inventory.setItem(i, ItemStack.EMPTY)
        // ItemSaver moves the selection away from slot 0.
        player.inventory.selectedSlot = 0
        // AutoLog's test leaves health at 4 and AutoEat's leaves hunger at 4, so both are raised
        // back to full.
        player.health = 20f
        player.foodData.foodLevel = 20
        // AutoLog's test sets a disconnect reason; clearing it keeps its !! check from being
        // satisfied by an earlier run.
        mc.connection!!.connection.disconnectReason = null
        // AutoRespawn's test opens a death screen.
        mc.gui.setScreen(null)
        // NoFall's test leaves the player airborne and falling fast, with 5 blocks of fall
        // distance.
        player.setOnGround(true)
        player.deltaMovement = Vec3.ZERO
        player.fallDistance = 0.0
        RotationManager.onEvent(GameEventType.DISCONNECT)
        HotbarSwitcher.onEvent(GameEventType.DISCONNECT)
        sent().clear()
    }

    @Test
    fun `AutoRespawn respawns from the death screen and closes it`() {
        // Delay 0 lets the module respawn on the first tick event.
        module<AutoRespawn>().apply { set("Delay", 0) }.enable()
        mc.gui.setScreen(DeathScreen())
        EventBus.post(MinecraftTickEvent(mc))
        // The client-command packet carries the respawn request, and the death screen is closed in
        // the same tick.
        assertTrue(sent().any { it is ServerboundClientCommandPacket })
        assertNull(mc.gui.screen())
    }

    @Test
    fun `ItemSaver moves off a tool about to break`() {
        // A maximum damage of 100 with 97 taken leaves 3 uses, low enough for the module to move
        // off the pickaxe.
        player.inventory.setItem(0, ItemStack(Items.NETHERITE_PICKAXE).apply { maxDamage = 100; damageValue = 97 })
        player.inventory.setItem(1, ItemStack(Items.COBBLESTONE))
        module<ItemSaver>().enable()
        update()
        // Slot 1 holds nothing that wears; the slot sync after the switch stops at the game-mode accessor cast.
        assertEquals(1, player.inventory.selectedSlot)
    }

    @Test
    fun `InventoryCleaner throws a listed junk stack out`() {
        // Twenty netherrack sit in slot 12; in the player's inventory menu, main-inventory slots
        // keep the same numbers, so the click is expected on slot 12 too.
        player.inventory.setItem(12, ItemStack(Items.NETHERRACK, 20))
        // Click Policy index 2 is set before enabling.
        module<InventoryCleanerModule>().apply { set("Click Policy", 2) }.enable()
        update()
        // single() requires exactly one click, so throwing the whole stack must take one packet.
        val click = clicks().single()
        assertEquals(12, click.slotNum.toInt())
        assertEquals(ContainerInput.THROW, click.containerInput)
    }

    @Test
    fun `Replenish refills a low hotbar stack from the inventory`() {
        // Three cobblestone in hotbar slot 0 count as low; the 40 in slot 20 are the refill.
        player.inventory.setItem(0, ItemStack(Items.COBBLESTONE, 3))
        player.inventory.setItem(20, ItemStack(Items.COBBLESTONE, 40))
        // Moving index 2 and Delay 0 are set so the refill can happen on the first stop event.
        module<ReplenishModule>().apply { set("Moving", 2); set("Delay", 0) }.enable()
        EventBus.post(MinecraftStopEvent(mc))
        // The two stacks swap places: slot 0 ends with 40 and slot 20 with 3, rather than slot 0
        // holding 43.
        assertEquals(40, player.inventory.getItem(0).count)
        assertEquals(3, player.inventory.getItem(20).count)
    }

    @Test
    fun `ElytraSwap puts an elytra from the inventory on the chest`() {
        player.inventory.setItem(15, ItemStack(Items.ELYTRA))
        module<ElytraSwap>().apply { set("Moving", 2) }.enable()
        // The swap is queued, so one ActionScheduler tick runs it without any game event.
        ActionScheduler.tick()
        // Slot 6 of the player's inventory menu is the chest armour slot.
        assertEquals(Items.ELYTRA, player.inventoryMenu.getSlot(6).item.item)
    }

    @Test
    fun `AutoEat eats the food in the off hand when hungry`() {
        // A food level of 4 out of 20 makes the player hungry.
        player.foodData.foodLevel = 4
        // Slot 40 is the off hand; the FOOD component (nutrition 5, saturation 6, not always
        // edible) turns the wheat into food.
        player.inventory.setItem(40, ItemStack(Items.WHEAT).apply { set(DataComponents.FOOD, FoodProperties(5, 6f, false)) })
        module<AutoEat>().enable()
        update()
        // Exactly one use-item packet is expected, and it must name the off hand where the food
        // is.
        assertEquals(InteractionHand.OFF_HAND, sent().filterIsInstance<ServerboundUseItemPacket>().single().hand)
    }

    @Test
    fun `AutoLog disconnects below its health threshold`() {
        // Health 4 out of 20 is meant to be under AutoLog's default threshold.
        player.health = 4f
        module<AutoLogModule>().enable()
        // A hundred stop events give the module many chances to act before the reason is checked;
        // the !! fails the test if no disconnect happened.
        repeat(100) { EventBus.post(MinecraftStopEvent(mc)) }
        assertTrue("AutoLog: low health" in mc.connection!!.connection.disconnectReason!!.string)
    }

    @Test
    fun `AntiHunger in Sprint mode holds back the sprint start`() {
        module<AntiHungerModule>().enable()
        // post hands back the event it was given, so its cancelled flag shows what the module
        // decided about the start-sprint packet.
        val start = EventBus.post(PacketReplaceEvent(ServerboundPlayerCommandPacket(player, ServerboundPlayerCommandPacket.Action.START_SPRINTING)))
        assertTrue(start.isCancelled)
    }

    @Test
    fun `RotationLock snaps the heading to the nearest step`() {
        // A yaw of 50 should end at 45.
        player.yRot = 50f
        module<RotationLockModule>().enable()
        // The snap happens on enable itself; no event is posted first.
        assertEquals(45f, player.yRot)
    }

    @Test
    fun `NoInteract stops clicks on a bed or a full anchor only where they explode`() {
        // shouldBlockInteract is called directly, so no click is simulated.
        val noInteract = module<NoInteractModule>().apply { enable() }
        val pos = BlockPos(3, 64, 3)
        // Flag 3 in setBlock both updates neighbours and sends the change to clients.
        level.setBlock(pos, BedBlock().defaultBlockState(), 3)
        try {
            // With the level's default bed rule the bed is harmless, so clicks on it pass.
            assertFalse(noInteract.shouldBlockInteract(level, pos))
            level.environmentAttributes().set(EnvironmentAttributes.BED_RULE, BedRule.EXPLODES)
            assertTrue(noInteract.shouldBlockInteract(level, pos))
            // Anchors don't work here: glowstone may still charge one, but a full one would go off.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack(Items.GLOWSTONE))
            val anchor = RespawnAnchorBlock().defaultBlockState()
            // Charge 2 is below RespawnAnchorBlock.MAX_CHARGES, so the glowstone in hand may still
            // charge it and the click passes.
            level.setBlock(pos, anchor.setValue(RespawnAnchorBlock.CHARGE, 2), 3)
            assertFalse(noInteract.shouldBlockInteract(level, pos))
            level.setBlock(pos, anchor.setValue(RespawnAnchorBlock.CHARGE, RespawnAnchorBlock.MAX_CHARGES), 3)
            assertTrue(noInteract.shouldBlockInteract(level, pos))
        } finally {
            // The bed rule is put back and the block cleared even when an assertion fails, since
            // cleanUp doesn't reset the level.
            level.environmentAttributes().set(EnvironmentAttributes.BED_RULE, BedRule.CAN_SLEEP)
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3)
        }
    }

    @Test
    fun `NoFall in Bucket mode empties a water bucket toward the ground it falls on`() {
        // Obsidian at y 62 is the ground the player is falling toward.
        val ground = BlockPos(0, 62, 0)
        level.setBlock(ground, Blocks.OBSIDIAN.defaultBlockState(), 3)
        player.inventory.setItem(0, ItemStack(Items.WATER_BUCKET))
        // Not on the ground, moving down 0.5 a tick, with 5 blocks already fallen, the player
        // looks like a fall worth breaking.
        player.setOnGround(false)
        player.deltaMovement = Vec3(0.0, -0.5, 0.0)
        player.fallDistance = 5.0
        module<NoFallModule>().enable()
        try {
            // ticks seeds the spoofed look before each update, so the module can turn the aim
            // toward the ground.
            ticks(3)
            // first() rather than single(): only the first use-item packet has to be the main-hand
            // bucket.
            assertEquals(InteractionHand.MAIN_HAND, sent().filterIsInstance<ServerboundUseItemPacket>().first().hand)
        } finally {
            level.setBlock(ground, Blocks.AIR.defaultBlockState(), 3)
        }
    }

    @Test
    fun `GhostHand points the crosshair at the ender chest behind the wall looked at`() {
        // The wall at z 2 stands between the player and the ender chest at z 3.
        val wall = BlockPos(0, 65, 2)
        val chest = BlockPos(0, 65, 3)
        level.setBlock(wall, Blocks.OBSIDIAN.defaultBlockState(), 3)
        level.setBlock(chest, Blocks.ENDER_CHEST.defaultBlockState(), 3)
        // Yaw 0 and pitch 0 look straight along positive z, level, through the wall into the
        // chest.
        player.yRot = 0f
        player.xRot = 0f
        // The hit is on the wall's north face, the side facing the player.
        val looked = BlockHitResult(Vec3(0.5, 65.62, 2.0), Direction.NORTH, wall, false)
        mc.hitResult = looked
        val ghost = module<GhostHandModule>().apply { enable() }
        try {
            // aimBehindWall replaces the client's hit result with one on the chest block.
            ghost.aimBehindWall()
            assertEquals(chest, (mc.hitResult as BlockHitResult).blockPos)
            ghost.restoreHitResult()
            // restoreHitResult must bring back the original hit result, equal to the object that
            // was set.
            assertEquals(looked, mc.hitResult)
        } finally {
            mc.hitResult = null
            listOf(wall, chest).forEach { level.setBlock(it, Blocks.AIR.defaultBlockState(), 3) }
        }
    }

    @Test
    fun `AutoFarm starts digging a ripe crop in reach`() {
        val crop = BlockPos(1, 64, 1)
        // Age 7 is CropBlock's top age, so the wheat counts as ripe.
        level.setBlock(crop, Blocks.WHEAT.defaultBlockState().setValue(CropBlock.AGE, 7), 3)
        module<AutoFarm>().apply { set("Delay", 50); set("Scan Delay", 200) }.enable()
        try {
            // The 250 ms sleep outlasts Scan Delay, so the first stop event can find the crop.
            Thread.sleep(250)
            // Stop events are used here instead of updates, each preceded by rotation seeding.
            ticks(4) { MinecraftStopEvent(mc) }
            // A player-action packet at the crop's position is the start of digging.
            assertTrue(sent().any { it is ServerboundPlayerActionPacket && it.pos == crop })
        } finally {
            level.setBlock(crop, Blocks.AIR.defaultBlockState(), 3)
        }
    }

    @Test
    fun `Regear turns to set down a shulker box holding what the kit lacks`() {
        // A 3 by 3 obsidian floor at y 63 under x and z from -1 to 1 gives the shulker box
        // somewhere to be set down.
        val floor = (-1..1).flatMap { x -> (-1..1).map { z -> BlockPos(x, 63, z) } }
        floor.forEach { level.setBlock(it, Blocks.OBSIDIAN.defaultBlockState(), 3) }
        val totem = ItemStack(Items.TOTEM_OF_UNDYING)
        // The kit asks for a totem in slot 9, which the inventory lacks.
        KitManager.addKit(KitLayout("regear", mapOf(9 to KitItem.resolve(totem)!!)))
        KitManager.setCurrentKit("regear")
        // The only totem is inside the shulker box in slot 20, so the module has to place the box.
        player.inventory.setItem(20, ItemStack(Items.SHULKER_BOX).apply { set(DataComponents.CONTAINER, ItemContainerContents(listOf(totem))) })
        val regear = module<RegearModule>().apply { enable() }
        try {
            // The placement is queued with BlockPlacer, which turns the look onto the spot first.
            ticks(3)
            // The module must still be on and its requested rotation stable after three ticks.
            assertTrue(regear.isEnabled && RotationManager.isStableFor(regear))
        } finally {
            floor.forEach { level.setBlock(it, Blocks.AIR.defaultBlockState(), 3) }
            // The current kit is cleared before the kit itself is removed.
            KitManager.setCurrentKit(null)
            KitManager.removeKit("regear")
        }
    }
}
