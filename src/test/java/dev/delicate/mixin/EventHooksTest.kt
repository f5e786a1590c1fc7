/*
 * Exercises module hooks through the game's own entry points: ticks with keys held, packets fed to
 * the connection as if they came off the network, attacks made through the game mode, lines added
 * to chat, a disconnect and a rendered frame. Each test enables only what it needs. cleanUp then
 * disables and resets every module that was off when the instance was built, and clears the held
 * key, collision, motion and screen, so that state does not leak between tests.
 */
package dev.delicate.mixin

import com.mojang.authlib.GameProfile
import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.combat.AutoTotemModule
import dev.delicate.module.modules.combat.Criticals
import dev.delicate.module.modules.misc.AntiQuit
import dev.delicate.module.modules.misc.BetterChatModule
import dev.delicate.module.modules.misc.ChatFilter
import dev.delicate.module.modules.misc.FakePlayerModule
import dev.delicate.module.modules.misc.PmSoundModule
import dev.delicate.module.modules.movement.Step
import dev.delicate.module.modules.render.ZoomModule
import dev.delicate.ui.loading.LoadingLogo
import dev.delicate.util.combat.CombatTracker
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.main.Main
import net.minecraft.client.player.RemotePlayer
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket
import net.minecraft.network.protocol.game.ServerboundAttackPacket
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID
import kotlin.math.atan

/** Events and hooks reached from the game's own paths: a tick with a key held, a packet, an attack, a chat line, a disconnect. */
class EventHooksTest {
    private val mc = Main.startForTests()
    private val player = mc.player!!
    private val chat = mc.gui.hud.chat
    /**
     * Snapshot taken when the instance is built, before any test enables anything.
     */
    private val onBefore = ModuleRegistry.modules.filter { it.isEnabled }.toSet()

    private inline fun <reified T : Module> module(): T = ModuleRegistry.findModuleByClass(T::class.java)!!

    /**
     * Hands the packet to the connection's read handler with no channel context, as if the server
     * had sent it.
     */
    private fun receive(packet: Packet<*>) = mc.connection!!.connection.channelRead0(null, packet)

    @AfterEach
    fun cleanUp() {
        // Only modules turned on during the test are disabled and reset; modules that were already
        // on keep their state.
        ModuleRegistry.modules.filter { it.isEnabled && it !in onBefore }.forEach { it.disable(); it.resetSettings() }
        mc.options.keyUp.isDown = false
        player.horizontalCollision = false
        player.deltaMovement = Vec3.ZERO
        mc.gui.setScreen(null)
    }

    @Test
    fun `Step in Jump mode turns the tick's movement input into a jump at a wall`() {
        // Mode 1 is Jump.
        module<Step>().apply { mode.value = 1 }.enable()
        player.horizontalCollision = true
        mc.options.keyUp.isDown = true
        mc.tick()
        // 0.42 is the game's jump velocity, so the tick turned the held forward key at a wall into
        // a jump.
        assertEquals(0.42, player.deltaMovement.y, 1e-6)
    }

    @Test
    fun `a totem pop packet has AutoTotem put the next totem in the off hand`() {
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack(Items.TOTEM_OF_UNDYING))
        // The spare totem in slot 20 is the only one available to refill from.
        player.inventory.setItem(20, ItemStack(Items.TOTEM_OF_UNDYING))
        module<AutoTotemModule>().enable()
        // Entity event 35 is a totem pop. The off hand still holds a totem, so the test proves the
        // refill by slot 20 going empty.
        receive(ClientboundEntityEventPacket(player, 35))
        // The swap happens on ticks after the packet; three are given.
        repeat(3) { mc.tick() }
        assertEquals(Items.TOTEM_OF_UNDYING, player.offhandItem.item)
        assertTrue(player.inventory.getItem(20).isEmpty)
    }

    @Test
    fun `entity packets reach Notifications - a pearl thrown and landed, a pop and the death after it`() {
        val level = mc.level!!
        // A remote player placed directly in the client level.
        val steve = RemotePlayer(level, GameProfile(UUID.randomUUID(), "Steve")).apply { setPos(2.5, 64.0, 0.5) }
        val pearl = ThrownEnderpearl(level).apply { owner = steve; setPos(2.5, 65.0, 0.5) }
        level.addEntity(steve)
        level.addEntity(pearl)
        // Removing the pearl entity counts as its landing; its position 2.5, 65, 0.5 is printed
        // floored as 2, 65, 0.
        receive(ClientboundRemoveEntitiesPacket(pearl.id))
        receive(ClientboundEntityEventPacket(steve, 35))
        // Entity event 3 is a death; Steve is then removed from the level, as the server would do.
        receive(ClientboundEntityEventPacket(steve, 3))
        level.removeEntity(steve.id)
        // Shown lines run newest first, so index 2 is the oldest of the three.
        val lines = chat.shownLines.take(3)
        assertTrue(lines[2].endsWith("Steve's pearl landed at 2, 65, 0 (0m)"), lines[2])
        assertTrue(lines[1].endsWith("Steve popped 1 totem"), lines[1])
        assertTrue(lines[0].endsWith("Steve died after popping 1 totem"), lines[0])
    }

    @Test
    fun `block packets reach CombatTracker - another player's cracks show until the block is gone`() {
        val pos = BlockPos(5, 64, 5)
        mc.level!!.setBlock(pos, Blocks.STONE.defaultBlockState(), 3)
        // A breaker id other than the player's makes these another player's cracks; destroy stage
        // 4 reads back as 0.5.
        receive(ClientboundBlockDestructionPacket(player.id + 1000, pos, 4))
        assertEquals(0.5f, CombatTracker.getFadingProgress(pos))
        receive(ClientboundBlockUpdatePacket(pos, Blocks.AIR.defaultBlockState()))
        // Setting the block to air drops its progress to 0.
        assertEquals(0f, CombatTracker.getFadingProgress(pos))
    }

    @Test
    fun `Criticals holds an uncritical attack and a sent one hits FakePlayer's dummy`() {
        // FakePlayer spawns its dummy on a tick, so a tick runs before the dummy is looked for.
        module<FakePlayerModule>().enable()
        mc.tick()
        val dummy = mc.level!!.players().first { it !== player }
        // Mode 1 holds back an attack that would not crit, so no attack packet goes out and the
        // dummy stays at full health.
        module<Criticals>().apply { mode.value = 1 }.enable()
        mc.gameMode!!.attack(player, dummy)
        assertTrue(mc.connection!!.sentPackets.none { it is ServerboundAttackPacket })
        assertEquals(dummy.maxHealth, dummy.health)
        module<Criticals>().disable()
        // With Criticals off, the same attack goes through.
        mc.gameMode!!.attack(player, dummy)
        assertTrue(mc.connection!!.sentPackets.any { it is ServerboundAttackPacket })
        assertTrue(dummy.health < dummy.maxHealth)
    }

    @Test
    fun `a chat line is decorated by BetterChat and a whisper heard by PMSound`() {
        module<BetterChatModule>().enable()
        module<PmSoundModule>().enable()
        // Counted before the whisper, so exactly one new sound can be checked.
        val sounds = mc.soundManager.played.size
        chat.addMessage(Component.literal("Steve whispers to you: hi"))
        // BetterChat prefixes the line with a two-digit hour and minute in brackets.
        assertTrue(Regex("""\[\d\d:\d\d] Steve whispers to you: hi""").matches(chat.shownLines[0]), chat.shownLines[0])
        assertEquals(sounds + 1, mc.soundManager.played.size)
    }

    @Test
    fun `ChatFilter folds a repeated chat line into the earlier one with a count`() {
        module<ChatFilter>().enable()
        chat.addMessage(Component.literal("selling dirt"))
        chat.addMessage(Component.literal("selling dirt"))
        // The second copy is folded into the first, which gains the count, and no separate line
        // remains.
        assertEquals("selling dirt (x2)", chat.shownLines[0])
        assertEquals(1, chat.shownLines.count { it.startsWith("selling dirt") })
    }

    @Test
    fun `AntiQuit holds a disconnect behind a confirmation, and No goes back to the game menu`() {
        module<AntiQuit>().enable()
        // With AntiQuit on, the disconnect call leaves the connection open and shows a
        // ConfirmScreen instead.
        mc.disconnectFromWorld(Component.literal("Disconnected"))
        assertNotNull(mc.connection)
        (mc.gui.screen() as ConfirmScreen).callback.accept(false)
        // Answering No returns to the pause screen with the world still loaded.
        assertTrue(mc.gui.screen() is PauseScreen)
        assertNotNull(mc.level)
    }

    @Test
    fun `the client registers the mod's logo with the loading overlay's textures`() {
        // A non-null result means the texture manager holds the logo under its id.
        assertNotNull(mc.textureManager.getTexture(LoadingLogo.texture))
    }

    @Test
    fun `Zoom divides the frame's field of view by its level`() {
        module<ZoomModule>().apply { smooth.value = false }.enable()
        // One frame must render so that the camera state holds the zoomed projection.
        mc.gameRenderer.render(mc.deltaTracker, true)
        val projection = mc.gameRenderer.gameRenderState().levelRenderState.cameraRenderState.projectionMatrix
        // The m11 entry of a perspective matrix is 1 / tan(fov / 2), so 2 * atan(1 / m11) recovers
        // the vertical field of view; 70 divided by a zoom level of 3 gives 23.33 degrees.
        assertEquals(70.0 / 3.0, Math.toDegrees(2 * atan(1.0 / projection.m11())), 1e-3)
    }
}
