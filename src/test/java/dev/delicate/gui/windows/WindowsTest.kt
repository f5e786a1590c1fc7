/*
 * Drives the ClickGUI's windows through their own handlers inside fixed 300 by 240 bounds.
 * Window.click renders before clicking, the order a real frame uses, so each click sees the layout
 * just drawn. The game starts once for the whole class, and WindowLayouts, shared state, is
 * cleared before each test so windows start from default positions. WindowManager calls take the
 * content area as their last three numbers: width, top and height.
 */
package dev.delicate.gui.windows

import com.google.gson.JsonParser
import com.mojang.authlib.GameProfile
import dev.delicate.config.ConfigManager
import dev.delicate.config.GlobalSettings
import dev.delicate.friend.FriendRegistry
import dev.delicate.gui.ClickGuiTab
import dev.delicate.gui.windows.impl.ConfigsWindow
import dev.delicate.gui.windows.impl.FriendsWindow
import dev.delicate.gui.windows.impl.SettingsWindow
import dev.delicate.gui.windows.impl.WaypointsWindow
import dev.delicate.util.waypoint.WaypointManager
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.main.Main
import net.minecraft.client.multiplayer.PlayerInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.util.UUID

/** The ClickGUI's windows, driven by their own click and key handlers as the screen calls them. */
class WindowsTest {
    companion object {
        /**
         * Set once in start, before any test runs.
         */
        private lateinit var mc: Minecraft

        @JvmStatic
        @BeforeAll
        fun start() {
            mc = Main.startForTests()
        }

        private const val LEFT = 1
        private const val ENTER = 40
    }

    private val g = GuiGraphicsExtractor()
    private val b = WindowBounds(0, 0, 300, 240)

    private fun Window.click(x: Int, y: Int) {
        // A mouse position of (-1, -1) keeps every element unhovered while drawing.
        render(g, mc.font, b, -1, -1)
        mouseClicked(b, x.toDouble(), y.toDouble(), LEFT)
    }

    @BeforeEach
    fun clearLayout() = WindowLayouts.remove()

    @Test
    fun configsWindowCreatesListsAndLoadsConfigs() {
        val w = ConfigsWindow()
        for (name in listOf("alpha", "beta")) {
            // Each round types a name and presses Enter. The check below expects the new config to
            // become the current one.
            w.click(10, 220) // New
            name.forEach { w.charTyped(it, 0) }
            w.keyPressed(ENTER, 0, 0)
            assertEquals(name, ConfigManager.getCurrentConfig())
        }
        val deadline = System.currentTimeMillis() + 5000
        // Waits up to 5 seconds for both new configs to appear in the listing.
        while (!ConfigManager.listConfigs().containsAll(listOf("alpha", "beta")) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        w.click(60, 220) // Refresh
        // Rows start 52 px down, 18 px each, in ConfigManager's order; a double-click loads.
        val row = 52 + 18 * ConfigManager.listConfigs().indexOf("alpha") + 9
        w.click(20, row)
        // The second click on the same row is the double-click that loads the config.
        w.click(20, row)
        assertEquals("alpha", ConfigManager.getCurrentConfig())
    }

    @Test
    fun friendsWindowAddsAndRemovesAnOnlinePlayer() {
        val alex = UUID.randomUUID()
        // Adds a player to the connection, so the online list has a row for him.
        mc.connection!!.addPlayerInfo(PlayerInfo(GameProfile(alex, "Alex"), 0))
        val w = FriendsWindow()
        w.click(20, 160) // first online row (the local player is left out)
        w.click(20, 12) // Add
        assertTrue(FriendRegistry.containsFriend(alex))
        // Friend rows start 50 px down and are 18 px each; + 9 aims at the middle of Alex's row.
        w.click(20, 50 + 18 * FriendRegistry.getFriends().indexOfFirst { it.uuid == alex } + 9)
        w.click(60, 12) // Remove
        assertFalse(FriendRegistry.containsFriend(alex))
    }

    @Test
    fun waypointsWindowAddsHereAndDeletesTheSelectedOne() {
        // Clears every waypoint, so exactly one exists after Add Here.
        WaypointManager.removeWhere { true }
        WaypointsWindow().click(10, 12) // Add Here
        val wp = WaypointManager.waypoints.single()
        assertEquals("Point 1", wp.name)
        assertEquals(mc.player!!.blockPosition(), wp.pos())
        // A fresh window lists the waypoint that was just stored.
        val w = WaypointsWindow()
        w.click(20, 40) // the stored waypoint's row
        w.click(200, 12) // Delete
        assertTrue(WaypointManager.waypoints.isEmpty())
    }

    @Test
    fun settingsWindowTogglesAGlobalSetting() {
        val before = GlobalSettings.fontEverywhere
        // General tab: a section heading (18 px) at y 32, then 20 px rows: Font, Shadow, Font Everywhere.
        SettingsWindow().click(12, 100)
        assertEquals(!before, GlobalSettings.fontEverywhere)
    }

    @Test
    fun draggingATitleBarMovesSnapsAndKeepsTheWindowInside() {
        val wm = WindowManager()
        wm.loadWindows()
        val tab = ClickGuiTab.WINDOWS
        wm.render(tab, g, mc.font, 400, 30, 300, -1, -1)
        // Default layout: Configs at (10, 30), 187 x 156; its title bar is the top 20 px.
        assertTrue(wm.mouseClicked(tab, 20.0, 35.0, LEFT, 400, 30, 300))
        wm.mouseDragged(tab, 70.0, 38.0, LEFT, 400, 30, 300)
        val moved = WindowLayouts.windows.getValue("config")
        // The cursor moved from (20, 35) to (70, 38). x goes from 10 to 60, and y from 30 to 33
        // before snapping back to 30.
        assertEquals(listOf(60, 30), listOf(moved.x, moved.y)) // y 33 snapped to the content top
        wm.mouseReleased(tab, 70.0, 38.0, LEFT, 400, 30, 300)
        wm.mouseClicked(tab, 70.0, 35.0, LEFT, 400, 30, 300)
        wm.mouseDragged(tab, 1070.0, 1035.0, LEFT, 400, 30, 300)
        val clamped = WindowLayouts.windows.getValue("config")
        // 209 + 187 = 396 and 174 + 156 = 330, where 330 = 30 + 300 is the content bottom.
        assertEquals(listOf(209, 174), listOf(clamped.x, clamped.y)) // right 396, bottom 330
        // The Waypoints tab holds no Configs window to hit.
        wm.mouseReleased(tab, 0.0, 0.0, LEFT, 400, 30, 300)
        assertFalse(wm.mouseClicked(ClickGuiTab.WAYPOINTS, 10.0, 500.0, LEFT, 400, 30, 300))
    }

    @Test
    fun resizingAWindowInAContentAreaShorterThanItsDefaultHeightKeepsItInside() {
        val wm = WindowManager()
        wm.loadWindows()
        val tab = ClickGuiTab.WINDOWS
        // Content 30..130: the Configs window, 156 tall by default, is held to the content's bottom.
        wm.render(tab, g, mc.font, 400, 30, 100, -1, -1)
        // y 130 is the bottom edge of the window, held at the content's bottom of 30 + 100.
        assertTrue(wm.mouseClicked(tab, 50.0, 130.0, LEFT, 400, 30, 100))
        wm.mouseDragged(tab, 50.0, 140.0, LEFT, 400, 30, 100)
        val resized = WindowLayouts.windows.getValue("config")
        assertEquals(130, resized.y + resized.h)
        wm.mouseReleased(tab, 0.0, 0.0, LEFT, 400, 30, 100)
    }

    @Test
    fun hitRegionsAreHalfOpenAndTheLastAddedWins() {
        val r = HitRegions()
        r.putRegion("a", 0, 0, 10, 10)
        r.putRegion("b", 5, 5, 10, 10)
        r.putRegion("empty", 0, 0, 0, 10)
        // At (0, 0) only a contains the point; at (9, 9) both do, and b, added last, wins.
        assertEquals("a", r.findRegionAt(0.0, 0.0))
        assertEquals("b", r.findRegionAt(9.0, 9.0))
        // b spans x 5 up to but not including 15, so (15, 15) lies outside both regions.
        assertNull(r.findRegionAt(15.0, 15.0))
        // A region of zero width contains no point.
        assertFalse(r.containsPoint("empty", 0.0, 0.0))
    }

    @Test
    fun layoutsReadBackSkipIncompleteEntries() {
        // The friends entry lacks y, w and h, so it is skipped, though the order list still keeps
        // its name.
        WindowLayouts.fromJson(JsonParser.parseString("""{"config":{"x":1,"y":2,"w":3,"h":4},"friends":{"x":1},"order":["friends","config"]}"""))
        assertEquals(setOf("config"), WindowLayouts.windows.keys)
        assertEquals(listOf("friends", "config"), WindowLayouts.order)
        val back = WindowLayouts.toJson()
        // Reading back what toJson wrote must keep the complete entry.
        WindowLayouts.fromJson(back)
        assertEquals(4, WindowLayouts.windows.getValue("config").h)
    }
}
