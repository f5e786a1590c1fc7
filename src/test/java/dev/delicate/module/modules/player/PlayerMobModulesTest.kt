/*
 * Drives the player modules that use items on mobs and vehicles, plus EndermanLook, AutoFish and
 * AutoTrade, and judges each by the packets the connection recorded or by the rotation state. Each
 * test fills inventory slots, spawns a mob or boat near the origin with spawn, enables one module
 * with a short delay and runs update ticks through ticks or a single posted event. ticks copies
 * the player's own yaw and pitch into the spoofed look before every update so modules that request
 * an aim start from where the player faces. cleanUp undoes what a test touched: modules, spawned
 * entities, inventory, open menu, packet log, and rotation and hotbar-switch state.
 */
package dev.delicate.module.modules.player

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.Setting
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.rotation.RotationManager
import java.util.Optional
import net.minecraft.client.main.Main
import net.minecraft.core.component.DataComponents
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ServerboundInteractPacket
import net.minecraft.network.protocol.game.ServerboundSelectTradePacket
import net.minecraft.network.protocol.game.ServerboundUseItemPacket
import net.minecraft.world.InteractionHand
import net.minecraft.world.SimpleContainer
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.animal.sheep.Sheep
import net.minecraft.world.entity.animal.wolf.Wolf
import net.minecraft.world.entity.monster.Enderman
import net.minecraft.world.entity.vehicle.boat.AbstractBoat
import net.minecraft.world.inventory.MerchantMenu
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.trading.ItemCost
import net.minecraft.world.item.trading.MerchantOffer
import net.minecraft.world.item.trading.MerchantOffers
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The player modules that use items on mobs and vehicles, run through client ticks with the aim they ask for. */
class PlayerMobModulesTest {
    /**
     * The !! on player and level makes construction fail at once if the started client has no
     * player or world.
     */
    private val mc = Main.startForTests()
    private val player = mc.player!!
    private val level = mc.level!!
    /**
     * Every entity made through spawn is kept here so cleanUp can take it out of the level again.
     */
    private val spawned = mutableListOf<Entity>()

    /**
     * Looks up the single registered instance for the class; the !! fails the test if no module of
     * that class is registered.
     */
    private inline fun <reified T : Module> module(): T = ModuleRegistry.findModuleByClass(T::class.java)!!

    /**
     * first throws NoSuchElementException when no setting has exactly that name, so a misspelled
     * name stops the test instead of being ignored.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <V> Module.set(name: String, value: V) { (settings.first { it.name == name } as Setting<V>).value = value }

    /**
     * Each entity stands at x 0.5, y 64 and the given z, is added to the level and recorded for
     * cleanUp; AutoBreed passes 2.5 for its second sheep so the two don't overlap.
     */
    private fun <E : Entity> spawn(entity: E, z: Double = 2.0): E = entity.apply { setPos(0.5, 64.0, z); level.addEntity(this); spawned += this }

    /**
     * Update ticks inside the look frame ClientEvents opens for the aim modules ask for (the
     * stand-in's client tick stops earlier, at HotbarSwitcher's game-mode accessor cast).
     */
    private fun ticks(n: Int) = repeat(n) {
        // Spoofing is only seeded when the rotation manager allows it; otherwise the update runs
        // with whatever look is already in place.
        if (RotationManager.canSpoof()) {
            RotationManager.setSpoofYaw(player.yRot)
            RotationManager.setSpoofPitch(player.xRot)
        }
        // One update event per iteration, so ticks(10) gives a module ten chances to act.
        EventBus.post(MinecraftUpdateEvent(mc))
    }

    /**
     * Looks at every interact packet recorded since the last clear and matches on the entity id,
     * so one interaction at any of the ticks is enough.
     */
    private fun interactedWith(entity: Entity) = mc.connection!!.sentPackets.filterIsInstance<ServerboundInteractPacket>().any { it.entityId == entity.id }

    @AfterEach
    fun cleanUp() {
        // Only the player modules: the HUD and chat notifications stay on for the other suites.
        ModuleRegistry.modules.filter { it.isEnabled && it.category == ModuleCategory.PLAYER }.forEach { it.disable() }
        // Spawned entities are removed by id so the next test's scans don't find them.
        spawned.forEach { level.removeEntity(it.id) }
        // Every slot the inventory reports is emptied, which includes armour and the off hand as
        // well as the hotbar.
        for (i in 0 until player.inventory.containerSize) player.inventory.setItem(i, ItemStack.EMPTY)
        // Pointing containerMenu back at the player's own inventory menu drops the merchant menu
        // AutoTrade was given.
        player.containerMenu = player.inventoryMenu
        // Clearing the log keeps interactedWith and the single() checks limited to packets from
        // the next test.
        mc.connection!!.sentPackets.clear()
        // Both managers get the disconnect event directly rather than through EventBus, so
        // rotation and hotbar-switch state from this test is ended like at the end of a session.
        RotationManager.onEvent(GameEventType.DISCONNECT)
        HotbarSwitcher.onEvent(GameEventType.DISCONNECT)
    }

    @Test
    fun `AutoShear uses the shears on a woolly sheep`() {
        // Shears go in hotbar slot 0; the sheep spawns unsheared, so it still has wool.
        player.inventory.setItem(0, ItemStack(Items.SHEARS))
        val sheep = spawn(Sheep(level))
        // Delay is kept small so the interaction can fall inside the ten update ticks that follow.
        module<AutoShear>().apply { set("Delay", 50) }.enable()
        ticks(10)
        assertTrue(interactedWith(sheep))
    }

    @Test
    fun `AutoBreed feeds one of two adults their food`() {
        // Ten wheat are enough for either sheep; both are adults, so either may be fed.
        player.inventory.setItem(0, ItemStack(Items.WHEAT, 10))
        val pair = listOf(spawn(Sheep(level)), spawn(Sheep(level), 2.5))
        module<AutoBreed>().apply { set("Delay", 100) }.enable()
        ticks(10)
        // Either sheep counts, since the test doesn't fix which of the two the module picks.
        assertTrue(pair.any { interactedWith(it) })
    }

    @Test
    fun `AutoTame gives a bone to a wild wolf`() {
        // A stack of five bones in hotbar slot 0; the wolf is newly made, so it has no owner.
        player.inventory.setItem(0, ItemStack(Items.BONE, 5))
        val wolf = spawn(Wolf(level))
        module<AutoTame>().apply { set("Delay", 50) }.enable()
        ticks(10)
        assertTrue(interactedWith(wolf))
    }

    @Test
    fun `AutoMount boards an empty boat in reach`() {
        // No item is needed to board, so the inventory stays empty for this test.
        val boat = spawn(AbstractBoat(level))
        module<AutoMount>().apply { set("Delay", 50) }.enable()
        ticks(10)
        assertTrue(interactedWith(boat))
    }

    @Test
    fun `AutoNameTag uses a renamed tag on an unnamed mob`() {
        // The CUSTOM_NAME component gives the tag a name ("Bob"), which a plain name tag lacks;
        // the sheep carries no custom name.
        player.inventory.setItem(0, ItemStack(Items.NAME_TAG).apply { set(DataComponents.CUSTOM_NAME, Component.literal("Bob")) })
        val sheep = spawn(Sheep(level))
        module<AutoNameTag>().apply { set("Delay", 50) }.enable()
        ticks(10)
        assertTrue(interactedWith(sheep))
    }

    @Test
    fun `EndermanLook in Stare mode aims into the nearest enderman's eyes`() {
        // Mode index 1 is set before enabling so the module starts out in the mode under test.
        val look = module<EndermanLook>().apply { set("Mode", 1) }
        // The enderman stands at z 6, further off than the other spawns.
        spawn(Enderman(level), 6.0)
        look.enable()
        ticks(10)
        // Passes when the rotation manager reports the look requested by this module as stable
        // after the ten ticks.
        assertTrue(RotationManager.isStableFor(look))
    }

    @Test
    fun `AutoFish casts the rod held in the main hand`() {
        player.inventory.setItem(0, ItemStack(Items.FISHING_ROD))
        // Recasts wait somewhere between Recast Min and Recast Max.
        module<AutoFish>().apply { set("Recast Min", 200); set("Recast Max", 400) }.enable()
        // The 450 ms sleep is longer than Recast Max, so one update afterwards is expected to
        // cast.
        Thread.sleep(450)
        EventBus.post(MinecraftUpdateEvent(mc))
        // single() also fails if more than one use-item packet was sent, so exactly one cast is
        // required.
        assertEquals(InteractionHand.MAIN_HAND, mc.connection!!.sentPackets.filterIsInstance<ServerboundUseItemPacket>().single().hand)
    }

    @Test
    fun `AutoTrade picks an affordable emerald offer and lays out its price`() {
        // Thirty-two wheat sit in slot 9, in the main inventory rather than the hotbar.
        player.inventory.setItem(9, ItemStack(Items.WHEAT, 32))
        // One offer: 20 wheat for an emerald, used 0 times, with a limit of 12 uses.
        val offers = MerchantOffers().apply { add(MerchantOffer(ItemCost(Items.WHEAT, 20), Optional.empty(), ItemStack(Items.EMERALD), 0, 12)) }
        // A merchant menu with id 7 over three empty merchant slots, holding the single offer.
        val menu = MerchantMenu(7, player.inventory, SimpleContainer(ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY), offers)
        // Setting containerMenu makes the module see an open trade screen without any screen being
        // shown.
        player.containerMenu = menu
        module<AutoTradeModule>().enable()
        EventBus.post(MinecraftUpdateEvent(mc))
        // The select-trade packet must name offer index 0, the only one the player can afford.
        assertEquals(0, mc.connection!!.sentPackets.filterIsInstance<ServerboundSelectTradePacket>().single().item)
        // Slot 0 then holds all 32 wheat, not just the 20 the offer costs, so the whole stack is
        // laid in.
        assertEquals(32, menu.getSlot(0).item.count)
    }
}
