/*
 * Adds, edits, lists and deletes waypoints through chat and checks the replies and
 * WaypointManager, then checks that each Baritone-backed command answers that Baritone is missing.
 * The waypoint test clears all waypoints first so its counts and list lines do not depend on
 * earlier saves.
 */
package dev.delicate.command.commands

import dev.delicate.util.waypoint.WaypointManager
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** waypoint, and the Baritone commands (baritone, cancel, follow, goto, mine) without Baritone. */
class WaypointAndBaritoneCommandsTest {
    private val mc = Main.startForTests()

    private fun run(line: String): String {
        Main.chat(mc, line)
        return mc.gui.hud.chat.shownLines.first()
    }

    @Test
    fun `waypoints are added, shown, coloured, listed and deleted`() {
        WaypointManager.removeWhere { true }
        mc.player!!.setPos(10.5, 64.0, -3.5)
        // The player's 10.5, 64, -3.5 is floored to 10, 64, -4.
        assertTrue(run(".wp add home").contains("saved home at 10, 64, -4 in Overworld"))
        assertTrue(run(".waypoint add base 100 70 200").contains("saved base at 100, 70, 200"))
        // A coordinate that is not a whole number is refused.
        assertTrue(run(".wp add base 1 2 z").contains("Coordinates must be whole numbers"))
        // Adding under a name already taken moves that waypoint.
        assertTrue(run(".wp add base 1 2 3").contains("moved base at 1, 2, 3"))
        assertTrue(run(".wp hide home").contains("home is now hidden"))
        assertFalse(WaypointManager.findByName("home")!!.visible)
        assertTrue(run(".wp color base ff8800").contains("base is now #FF8800"))
        assertEquals(0xFF8800, WaypointManager.findByName("base")!!.color)
        assertTrue(run(".wp color base nope").contains("nope is not a colour"))
        run(".wp")
        // The newest line is base and the one above it home, whose 0m is its distance from the
        // player, under a block away.
        assertTrue(mc.gui.hud.chat.shownLines[0].contains("base 1, 2, 3 Overworld"))
        assertTrue(mc.gui.hud.chat.shownLines[1].contains("home 10, 64, -4 Overworld 0m"))
        assertTrue(run(".wp goto home").contains("Baritone is not installed"))
        assertTrue(run(".wp del nowhere").contains("No waypoint called nowhere"))
        assertTrue(run(".wp del home").contains("deleted home"))
        // Only base is left after home is deleted, so clear counts 1.
        assertTrue(run(".wp clear").contains("cleared 1 waypoints"))
        assertTrue(run(".wp fly").contains("Unknown action"))
    }

    @Test
    fun `the Baritone commands say when Baritone is missing`() {
        for (line in listOf(".b goto 1 2 3", ".cancel", ".follow players", ".goto 1 2", ".mine diamond_ore")) {
            // The line is passed as the failure message, so a failing command is named.
            assertTrue(run(line).contains("Baritone is not installed"), line)
        }
    }
}
