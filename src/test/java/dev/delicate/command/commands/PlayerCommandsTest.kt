/*
 * Types the player commands as chat on a test client and checks the newest chat reply along with
 * what each command changed: rotation fields, position and sent movement packets, the clipboard,
 * sent chat and commands, the camera entity, opened links and the disconnect reason. Each test
 * first sets the player state it relies on, such as rotation or position.
 */
package dev.delicate.command.commands

import com.mojang.authlib.GameProfile
import com.mojang.blaze3d.Blaze3D
import net.minecraft.client.main.Main
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID

/** yaw, pitch, vclip, hclip, coords, spectate, say, clear, disconnect, namemc and discord. */
class PlayerCommandsTest {
    private val mc = Main.startForTests()
    private val player = mc.player!!

    private fun run(line: String): String {
        Main.chat(mc, line)
        return mc.gui.hud.chat.shownLines.first()
    }

    @Test
    fun `yaw and pitch turn the player`() {
        // From 720, two full turns, the w heading of 90 is set as 810, so the turn count is kept;
        // yRotO gets the same value so no turn is drawn between frames.
        player.yRot = 720f
        assertTrue(run(".yaw w").contains("Yaw set to 90.0"))
        assertEquals(810f, player.yRot)
        assertEquals(810f, player.yRotO)
        assertTrue(run(".yaw -45").contains("Yaw set to -45.0"))
        // A word that is not a heading gets the usage, and no argument reports the current yaw.
        assertTrue(run(".yaw up").contains("Usage: .yaw"))
        assertTrue(run(".yaw").contains("Yaw -45.0"))
        // 120 is clamped to 90.
        assertTrue(run(".pitch 120").contains("Pitch set to 90.0"))
        assertEquals(90f, player.xRot)
        assertEquals(90f, player.xRotO)
        // down is answered with the current pitch, not with the usage line as up is for yaw.
        assertTrue(run(".pitch down").contains("Pitch 90.0"))
    }

    @Test
    fun `vclip and hclip move the player by movement packets`() {
        player.setPos(0.5, 64.0, 0.5)
        // Yaw -90 faces +x, so hclip 10 moves x from 0.5 to 10.5 and leaves z alone.
        player.yRot = -90f
        val sent = mc.connection!!.sentPackets
        // Packets sent before the clip are skipped, so only the clip's own are checked:
        // status-only packets first, then one position packet at the new height 69.
        val before = sent.size
        assertTrue(run(".vclip 5").contains("Clipped 5.0 blocks"))
        assertEquals(64.0 + 5, player.y)
        val moves = sent.drop(before)
        assertTrue(moves.dropLast(1).all { it is ServerboundMovePlayerPacket.StatusOnly })
        assertEquals(69.0, (moves.last() as ServerboundMovePlayerPacket.Pos).y)
        assertTrue(run(".hclip 10").contains("Clipped 10.0 blocks forward"))
        assertEquals(10.5, player.x, 1e-9)
        assertEquals(0.5, player.z, 1e-9)
        // More than 22 blocks is refused, and the height stays at 69.
        assertTrue(run(".vclip 30").contains("At most 22 blocks"))
        assertTrue(run(".hclip far").contains("Usage: .hclip <blocks>"))
        assertEquals(69.0, player.y)
    }

    @Test
    fun `coords copies the block position and say sends chat or a command`() {
        // Coordinates are floored to the block: -0.5 to -1, 70.2 to 70, 12.9 to 12.
        player.setPos(-0.5, 70.2, 12.9)
        assertTrue(run(".coords").contains("Copied -1 70 12"))
        assertEquals("-1 70 12", mc.keyboardHandler.clipboard)
        // The double space is sent as one.
        Main.chat(mc, ".say hello  there")
        assertEquals("hello there", mc.connection!!.sentChat.last())
        // A leading slash sends the rest as a command, without the slash.
        Main.chat(mc, ".say /spawn")
        assertEquals("spawn", mc.connection!!.sentCommands.last())
        assertTrue(run(".say").contains("Usage: .say <message>"))
    }

    @Test
    fun `spectate moves the camera to a loaded player and back`() {
        // Added to the level so the player counts as loaded.
        val other = AbstractClientPlayer(mc.level!!, GameProfile(UUID.randomUUID(), "Alex"))
        mc.level!!.addEntity(other)
        // The lowercase name matches Alex.
        assertTrue(run(".spectate alex").contains("Watching Alex"))
        assertSame(other, mc.cameraEntity)
        assertTrue(run(".spectate bob").contains("bob is not in render distance"))
        // view off puts the camera back on the local player.
        assertTrue(run(".view off").contains("Back to your own view"))
        assertSame(player, mc.cameraEntity)
    }

    @Test
    fun `namemc and discord open links, clear empties the chat and disconnect leaves`() {
        Main.chat(mc, ".namemc Notch")
        // Blaze3D.opened records each link opened, and the one for namemc ends with the name
        // given.
        assertEquals("https://namemc.com/profile/Notch", Blaze3D.opened.last())
        assertTrue(run(".namemc bad-name!").contains("bad-name! is not a Minecraft name"))
        assertTrue(run(".discord").contains("Opening Discord invite"))
        Main.chat(mc, ".clear")
        // clear leaves no shown chat lines.
        assertTrue(mc.gui.hud.chat.shownLines.isEmpty())
        Main.chat(mc, ".dc bye")
        // The words after dc become the disconnect reason.
        assertEquals("bye", mc.connection!!.connection.disconnectReason.string)
    }
}
