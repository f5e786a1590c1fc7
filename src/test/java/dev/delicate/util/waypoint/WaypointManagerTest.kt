package dev.delicate.util.waypoint

import com.google.gson.JsonParser
import dev.delicate.util.world.ServerStorage
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.main.Main
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.server.IntegratedServer
import net.minecraft.core.BlockPos
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Waypoints kept per server in the config folder. */
class WaypointManagerTest {
    private val mc = Main.startForTests()

    @Test
    fun `waypoints are saved per server and read back from the file`() {
        val file = FabricLoader.getInstance().configDir.resolve("delicate/waypoints/waypoints.json").toFile()
        file.parentFile.mkdirs()
        file.writeText("""{"play.one.test":[{"name":"Base","x":10,"y":64,"z":-3,"dimension":"minecraft:overworld"}]}""")

        mc.setCurrentServer(ServerData("One", "Play.One.Test"))
        assertEquals(BlockPos(10, 64, -3), WaypointManager.findByName("base")!!.pos())

        mc.setCurrentServer(ServerData("Two", "two.test"))
        assertTrue(WaypointManager.waypoints.isEmpty())
        WaypointManager.addWaypoint("Farm", BlockPos(1, 70, 2))
        assertNull(WaypointManager.findByName("Base"))

        val saved = JsonParser.parseString(file.readText()).asJsonObject
        assertEquals(setOf("play.one.test", "two.test"), saved.keySet())
        assertEquals("Farm", saved["two.test"].asJsonArray[0].asJsonObject["name"].asString)

        // Two worlds made with the default name get the folders "New World" and "New World (1)"; each
        // keeps its own list and storage.
        val saves = mc.gameDirectory.toPath().resolve("saves")
        mc.setCurrentServer(null)
        mc.setSingleplayerServer(IntegratedServer(saves.resolve("New World")))
        WaypointManager.addWaypoint("Home", BlockPos(0, 64, 0))
        val firstStorage = ServerStorage.currentServerKey()
        mc.setSingleplayerServer(IntegratedServer(saves.resolve("New World (1)")))
        assertNull(WaypointManager.findByName("Home"))
        assertNotEquals(firstStorage, ServerStorage.currentServerKey())
        mc.setSingleplayerServer(null)
    }

    @Test
    fun `nether positions scale by eight, other dimensions do not translate`() {
        val wp = Waypoint("Hub", 800, 70, -160, WaypointManager.OVERWORLD_ID)
        assertEquals(100.0, WaypointManager.translatePosition(wp, WaypointManager.THE_NETHER_ID, true)!!.x)
        assertEquals(-20.0, WaypointManager.translatePosition(wp, WaypointManager.THE_NETHER_ID, true)!!.z)
        assertNull(WaypointManager.translatePosition(wp, WaypointManager.THE_NETHER_ID, false))
        assertNull(WaypointManager.translatePosition(wp, WaypointManager.THE_END_ID, true))
    }
}
