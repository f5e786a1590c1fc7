package dev.delicate.module.modules.combat

import com.mojang.authlib.GameProfile
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.event.events.PlayerActionEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.world.SpeedMineModule
import dev.delicate.module.setting.Setting
import dev.delicate.render.RenderPhase
import dev.delicate.render.levelContext
import dev.delicate.util.rotation.RotationManager
import java.util.Optional
import java.util.UUID
import net.minecraft.client.main.Main
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.client.renderer.SubmitNodeStorage
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.Holder
import net.minecraft.core.component.DataComponents
import net.minecraft.network.protocol.game.ServerboundAttackPacket
import net.minecraft.world.phys.EntityHitResult
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket
import net.minecraft.resources.Identifier
import net.minecraft.world.InteractionHand
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.Pose
import net.minecraft.world.entity.ai.attributes.AttributeModifier
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.projectile.arrow.Arrow
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.alchemy.Potion
import net.minecraft.world.item.alchemy.PotionContents
import net.minecraft.world.item.component.ItemAttributeModifiers
import net.minecraft.world.item.equipment.Equippable
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The combat modules A..B, each switched on in the stand-in client and run through its ticks. */
class CombatModulesATest {
    private val mc = Main.startForTests()
    private val level = mc.level!!
    private val player = mc.player!!
    private val placed = mutableListOf<BlockPos>()
    private val others = mutableListOf<AbstractClientPlayer>()

    init {
        mc.gui.setScreen(null)
        player.yRot = 0f
        player.xRot = 0f
    }

    private inline fun <reified T : Module> module(): T = ModuleRegistry.findModuleByClass(T::class.java)!!

    private fun Module.set(name: String, value: Any) {
        @Suppress("UNCHECKED_CAST")
        (settings.first { it.name == name } as Setting<Any>).value = value
    }

    private fun block(pos: BlockPos, block: net.minecraft.world.level.block.Block = Blocks.OBSIDIAN) {
        level.setBlock(pos, block.defaultBlockState(), 3); placed += pos
    }

    private fun enemy(x: Double, y: Double, z: Double): AbstractClientPlayer {
        val enemy = AbstractClientPlayer(level, GameProfile(UUID.randomUUID(), "Enemy${others.size}"))
        enemy.setPos(x, y, z)
        enemy.tickCount = 100
        level.addEntity(enemy); others += enemy
        return enemy
    }

    /** One client tick: the modules' update inside the aim frame, then the end of the tick. */
    private fun update(times: Int = 1) = repeat(times) { mc.tick() }

    private fun sent() = mc.connection!!.sentPackets
    private fun chat() = mc.gui.hud.chat.shownLines.joinToString("\n").replace(Regex("§."), "")

    @AfterEach
    fun cleanUp() {
        ModuleRegistry.modules.filter { it.category.name == "COMBAT" }.forEach { it.resetSettings(); if (it.isEnabled) it.disable() }
        placed.forEach { level.setBlock(it, Blocks.AIR.defaultBlockState(), 3) }
        others.forEach { level.removeEntity(it.id) }
        for (slot in 0..40) player.inventory.setItem(slot, ItemStack.EMPTY)
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY)
        player.stopUsingItem()
        player.health = 20f
        player.setPos(0.5, 64.0, 0.5)
        player.setOnGround(true)
        player.fallDistance = 0.0
        player.yRot = 0f
        player.xRot = 0f
        player.inventory.selectedSlot = 0
        mc.hitResult = null
        RotationManager.onEvent(GameEventType.DISCONNECT)
        sent().clear()
    }

    @Test
    fun `AutoBowRelease lets go of a bow drawn for Ticks`() {
        player.inventory.setItem(0, ItemStack(Items.BOW))
        player.startUsingItem(InteractionHand.MAIN_HAND, 72000)
        module<AutoBowRelease>().enable()
        update()
        assertTrue(player.isUsingItem)
        player.tickCount += 20
        update()
        assertFalse(player.isUsingItem)
        assertEquals(ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM,
            sent().filterIsInstance<ServerboundPlayerActionPacket>().last().action)
    }

    @Test
    fun `AntiBot with Notify names a player missing from the tab list once`() {
        val bot = enemy(3.5, 64.0, 0.5)
        val antiBot = module<AntiBotModule>()
        antiBot.set("Notify", true)
        antiBot.enable()
        update(2)
        assertEquals(1, Regex("${bot.gameProfile.name()} ignored: no tab entry").findAll(chat()).count())
    }

    @Test
    fun `AutoClicker repeats the held attack click on the entity under the crosshair`() {
        val target = enemy(0.5, 64.0, 2.5)
        mc.hitResult = EntityHitResult(target)
        val clicker = module<AutoClicker>()
        clicker.set("Min CPS", 20)
        clicker.set("Max CPS", 20)
        mc.options.keyAttack.setDown(true)
        try {
            clicker.enable()
            repeat(5) {
                Thread.sleep(60)
                mc.tick()
            }
        } finally {
            mc.options.keyAttack.setDown(false)
        }
        assertTrue(sent().filterIsInstance<ServerboundAttackPacket>().count { it.entityId() == target.id } >= 2)
    }

    @Test
    fun `AutoPot turns the look straight down to throw a splash healing potion at low health`() {
        val healing = ItemStack(Items.SPLASH_POTION)
        healing.set(DataComponents.POTION_CONTENTS,
            PotionContents(Optional.of(Holder.direct(Potion("healing", MobEffectInstance(MobEffects.INSTANT_HEALTH, 1, 0))))))
        player.inventory.setItem(0, healing)
        player.setOnGround(true)
        player.health = 6f
        module<AutoPot>().apply { set("Delay", 0) }.enable()
        update(3)
        // The throw itself runs in HotbarSwitcher's slot switch, which stops at the accessor cast.
        assertEquals(90f, RotationManager.aimVector!!.y)
    }

    @Test
    fun `AutoTotem takes the popped totem out of the off hand, and stops once switched off`() {
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack(Items.TOTEM_OF_UNDYING, 2))
        val totem = module<AutoTotemModule>()
        totem.enable()
        EventBus.post(PlayerActionEvent(player, 40))
        assertEquals(1, player.offhandItem.count)
        totem.disable()
        EventBus.post(PlayerActionEvent(player, 40))
        assertEquals(1, player.offhandItem.count)
    }

    @Test
    fun `Burrow in Web mode clicks a cobweb into the feet and switches off`() {
        player.inventory.setItem(0, ItemStack(Items.COBWEB))
        val burrow = module<Burrow>()
        burrow.set("Rotate", false)
        burrow.enable()
        update()
        val click = sent().filterIsInstance<ServerboundUseItemOnPacket>().single()
        assertEquals(BlockPos(0, 63, 0), click.hitResult().blockPos)
        assertTrue(chat().contains("Webbed in"))
        assertFalse(burrow.isEnabled)
    }

    @Test
    fun `AutoHitCrystal puts a crystal on the obsidian looked at while no key is bound`() {
        block(BlockPos(2, 63, 0))
        player.inventory.setItem(0, ItemStack(Items.END_CRYSTAL))
        mc.hitResult = BlockHitResult(Vec3(2.5, 64.0, 0.5), Direction.UP, BlockPos(2, 63, 0), false)
        module<AutoHitCrystal>().enable()
        update()
        assertEquals(BlockPos(2, 63, 0), sent().filterIsInstance<ServerboundUseItemOnPacket>().single().hitResult().blockPos)
    }

    private fun clickedBlocks() = sent().filterIsInstance<ServerboundUseItemOnPacket>().map { it.hitResult().blockPos }

    @Test
    fun `AntiAnchor roofs the cell over the head against the block beside it`() {
        block(BlockPos(1, 66, 0))
        placed += BlockPos(0, 66, 0)
        player.inventory.setItem(0, ItemStack(Items.OBSIDIAN, 16))
        module<AntiAnchor>().apply { set("Delay", 0) }.enable()
        update(4)
        assertEquals(BlockPos(1, 66, 0), clickedBlocks().first())
    }

    @Test
    fun `AntiPhase lines a holed enemy's wall on the side faced with a ladder`() {
        for (pos in listOf(BlockPos(2, 63, 0), BlockPos(1, 64, 0), BlockPos(3, 64, 0), BlockPos(2, 64, -1), BlockPos(2, 64, 1))) block(pos)
        placed += BlockPos(2, 64, 0)
        enemy(2.5, 64.0, 0.5).setOnGround(true)
        player.inventory.setItem(0, ItemStack(Items.LADDER, 16))
        module<AntiPhaseModule>().apply { set("Delay", 0) }.enable()
        update(4)
        assertEquals(BlockPos(3, 64, 0), clickedBlocks().first())
    }

    @Test
    fun `AutoWeb webs the target's feet against the floor`() {
        block(BlockPos(2, 63, 0))
        placed += BlockPos(2, 64, 0)
        enemy(2.5, 64.0, 0.5)
        player.inventory.setItem(0, ItemStack(Items.COBWEB, 16))
        val web = module<AutoWeb>()
        web.set("Predict", false)
        web.set("Delay", 0)
        web.enable()
        update(4)
        assertEquals(BlockPos(2, 63, 0), clickedBlocks().first())
    }

    @Test
    fun `AutoDrop places an anvil as high over the target as a block beside it allows`() {
        block(BlockPos(3, 67, 0))
        placed += BlockPos(2, 67, 0)
        enemy(2.5, 64.0, 0.5)
        player.inventory.setItem(0, ItemStack(Items.ANVIL, 4))
        module<AutoDrop>().apply { set("Delay", 0) }.enable()
        update(4)
        assertEquals(BlockPos(3, 67, 0), clickedBlocks().first())
    }

    @Test
    fun `AutoArmor puts on a better chestplate from the inventory with three clicks`() {
        val chestplate = ItemStack(Items.NETHERITE_CHESTPLATE)
        chestplate.set(DataComponents.EQUIPPABLE, Equippable(EquipmentSlot.CHEST, null))
        chestplate.set(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers(listOf(ItemAttributeModifiers.Entry(
            Attributes.ARMOR, AttributeModifier(Identifier.withDefaultNamespace("armor"), 8.0, AttributeModifier.Operation.ADD_VALUE), EquipmentSlot.CHEST))))
        player.inventory.setItem(20, chestplate)
        val armor = module<AutoArmor>()
        armor.set("Moving", 2)
        armor.enable()
        update(6)
        assertEquals(listOf<Short>(20, 6, 20), sent().filterIsInstance<ServerboundContainerClickPacket>().map { it.slotNum() })
    }

    @Test
    fun `AnvilAura hangs an anvil over the target's head from the block beside it`() {
        block(BlockPos(3, 67, 0))
        placed += BlockPos(2, 67, 0)
        enemy(2.5, 64.0, 0.5)
        player.inventory.setItem(0, ItemStack(Items.ANVIL, 4))
        val anvil = module<AnvilAura>()
        anvil.set("Only Holed", false)
        anvil.set("Delay", 0)
        anvil.enable()
        update(4)
        assertEquals(BlockPos(3, 67, 0), clickedBlocks().first())
    }

    @Test
    fun `AutoMace smashes a target in reach while falling and forgets the fall`() {
        val target = enemy(0.5, 64.0, 1.5)
        player.inventory.setItem(0, ItemStack(Items.MACE))
        player.setOnGround(false)
        player.fallDistance = 4.0
        val mace = module<AutoMace>()
        mace.set("Rotate", false)
        mace.set("Hold For Peak", false)
        mace.set("Delay", 0)
        mace.enable()
        update()
        assertEquals(target.id, sent().filterIsInstance<ServerboundAttackPacket>().single().entityId())
        assertEquals(0.0, player.fallDistance)
    }

    @Test
    fun `AimAssist eases the look toward a player in the cone`() {
        enemy(1.5, 64.0, 2.5)
        player.inventory.setItem(0, ItemStack(Items.MACE))
        module<AimAssist>().enable()
        repeat(2) {
            EventBus.post(WorldRenderEvent(levelContext(SubmitNodeStorage()), RenderPhase.END_MAIN))
            Thread.sleep(30)
        }
        assertTrue(player.yRot < 0f && player.yRot > -26.6f, "yaw ${player.yRot}")
    }

    @Test
    fun `ArrowDodge steps aside from an arrow flying at the player`() {
        for (x in -2..2) for (z in -2..2) block(BlockPos(x, 63, z))
        val arrow = Arrow(level)
        arrow.setPos(0.5, 65.0, 6.5)
        arrow.deltaMovement = Vec3(0.0, 0.0, -1.5)
        level.addEntity(arrow)
        try {
            module<ArrowDodge>().enable()
            update()
            val input = EventBus.post(MovementInputEvent(0f, 0f, false, false, false))
            assertTrue(input.hasMovement())
        } finally {
            level.removeEntity(arrow.id)
        }
    }

    @Test
    fun `AutoTrap starts the head ring on the side nearest the player`() {
        block(BlockPos(2, 63, 0))
        block(BlockPos(1, 64, 0))
        placed += BlockPos(1, 65, 0)
        enemy(2.5, 64.0, 0.5).setOnGround(true)
        player.inventory.setItem(0, ItemStack(Items.OBSIDIAN, 16))
        module<AutoTrapModule>().apply { set("Delay", 0) }.enable()
        update(4)
        assertEquals(BlockPos(1, 64, 0), clickedBlocks().first())
    }

    @Test
    fun `AntiPearl blocks an escaping pearl's path at the first cell it reaches in time`() {
        for (x in 3..5) block(BlockPos(x, 66, 0))
        placed += BlockPos(3, 65, 0)
        val pearl = ThrownEnderpearl(level)
        pearl.setPos(2.5, 65.5, 0.5)
        pearl.deltaMovement = Vec3(0.4, 0.0, 0.0)
        pearl.setOwner(enemy(2.5, 64.0, 0.5))
        level.addEntity(pearl)
        try {
            player.inventory.setItem(0, ItemStack(Items.OBSIDIAN, 16))
            module<AntiPearlModule>().enable()
            update(4)
            assertEquals(BlockPos(3, 66, 0), clickedBlocks().first())
        } finally {
            level.removeEntity(pearl.id)
        }
    }

    @Test
    fun `Blocker fills the cell over the head first while an enemy is near`() {
        block(BlockPos(1, 66, 0))
        placed += BlockPos(0, 66, 0)
        enemy(2.5, 64.0, 0.5)
        player.inventory.setItem(0, ItemStack(Items.OBSIDIAN, 16))
        module<BlockerModule>().apply { set("Delay", 0) }.enable()
        update(4)
        assertEquals(BlockPos(1, 66, 0), clickedBlocks().first())
    }

    @Test
    fun `AutoMine hands SpeedMine the block holding a crawling player down`() {
        block(BlockPos(0, 65, 0), Blocks.STONE)
        player.setPose(Pose.SWIMMING)
        try {
            val speedMine = module<SpeedMineModule>().apply { set("Mode", 1) }
            speedMine.enable()
            module<AutoMineModule>().apply { set("Down", false) }.enable()
            update()
            assertTrue(speedMine.isTargetingPos(BlockPos(0, 65, 0)))
        } finally {
            player.setPose(Pose.STANDING)
            module<SpeedMineModule>().apply { disable(); resetSettings() }
        }
    }

    @Test
    fun `AutoCity leaves a holed target alone while AutoCrystal refuses it`() {
        val hole = BlockPos(3, 64, 0)
        // The target's surround stands on obsidian, so an opened side is a crystal spot.
        for (x in 2..4) for (z in -1..1) block(BlockPos(x, 63, z))
        listOf(hole.north(), hole.south(), hole.east(), hole.west()).forEach { block(it) }
        enemy(3.5, 64.0, 0.5)
        player.inventory.setItem(0, ItemStack(Items.NETHERITE_PICKAXE))
        val autoCrystal = module<AutoCrystal>()
        autoCrystal.crystalSettings.ignoreNakeds.value = true
        autoCrystal.enable()
        module<AutoCity>().apply { set("Head", false) }.enable()
        fun digs() = sent().filterIsInstance<ServerboundPlayerActionPacket>()
            .count { it.action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK }
        update(6)
        assertEquals(0, digs())
        // Once AutoCrystal takes the naked target, AutoCity opens its hole.
        autoCrystal.crystalSettings.ignoreNakeds.value = false
        update(6)
        assertTrue(digs() > 0)
    }
}
