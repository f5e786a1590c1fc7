/*
 * Exercises the config store end to end under the game's config/delicate folder. Each test first
 * deletes files left from an earlier run, then changes live module settings, macros and enabled
 * state, saves or loads a config by name, and checks both the files on disk and the restored
 * values. A save is checked by polling the file's text, so awaitText must run before anything
 * reads a freshly saved file. The tests reset what they touched at the end so that other tests
 * start from defaults.
 */
package dev.delicate.config

import dev.delicate.command.MacroManager
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.NameProtect
import dev.delicate.module.modules.render.NoRenderModule
import dev.delicate.module.setting.OptionSetting
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import java.io.File

/** Configs written under the game folder's config/delicate and read back. */
class ConfigManagerTest {
    private val mc = Main.startForTests()
    private val dir = FabricLoader.getInstance().configDir.resolve("delicate").toFile()
    private val module = ModuleRegistry.findModuleByClass(NameProtect::class.java)!!

    /** Removes what an earlier run left of config [name]. */
    private fun forget(name: String) {
        // Matches any file below the folder whose name starts with the name plus a dot, so
        // backups/roundtrip.1.json and roundtrip.json.damaged-… go too. The dot keeps a config
        // such as roundtripX from being swept up.
        dir.walkTopDown().filter { it.name.startsWith("$name.") }.forEach { it.delete() }
    }

    /** Saves are written on the config thread; waits until the file holds [text]. */
    private fun awaitText(file: File, text: String) {
        // Polls every 20 ms for up to 5 seconds. The file must exist and contain the text, so a
        // file still lacking the text keeps the loop waiting.
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            if (file.isFile && text in file.readText()) return
            Thread.sleep(20)
        }
        // fail throws, so the test stops here with the file name and missing text.
        fail<Unit>("${file.name} never held $text")
    }

    @Test
    fun `settings, enabled state and macros survive save and load, and the old file is backed up`() {
        forget("roundtrip")
        val page = ModuleRegistry.findModuleByClass(NoRenderModule::class.java)!!.settings
            .filterIsInstance<OptionSetting>().first { it.name == "Page" }
        // Each value set here is one that the load below must bring back after the resets.
        page.value = 1
        module.nameSetting.value = "Someone"
        if (!module.isEnabled) module.enable()
        MacroManager.clear()
        MacroManager.addMacro(30, "/home")
        assertTrue(ConfigManager.save("roundtrip"))
        // Waits for the write before the resets below, so the saved file holds the values set
        // above.
        awaitText(File(dir, "roundtrip.json"), "Someone")

        module.nameSetting.reset()
        module.disable()
        page.reset()
        MacroManager.clear()
        assertTrue(ConfigManager.load("roundtrip"))
        assertEquals(1, page.value)
        assertEquals("Someone", module.nameSetting.value)
        assertTrue(module.isEnabled)
        // Macros are compared as an ordered list of (key, text) pairs, so an extra or duplicated
        // macro fails the check.
        assertEquals(listOf(30 to "/home"), MacroManager.list.map { it.key to it.text })

        // Saving over a good file keeps the previous one in backups/.
        module.nameSetting.value = "Secondname"
        assertTrue(ConfigManager.save("roundtrip"))
        awaitText(File(dir, "roundtrip.json"), "Secondname")
        // Slot 1 in backups/ holds the file as it was before this second save.
        assertTrue("Someone" in File(dir, "backups/roundtrip.1.json").readText())
        // Delicate's own files are never overwritten by a config, whatever the case.
        assertFalse(ConfigManager.save("Friends"))
        module.disable()
        module.nameSetting.reset()
        page.reset()
    }

    @Test
    fun `a damaged config is kept aside, and its latest backup is loaded when there is one`() {
        forget("broken")
        File(dir, "backups").mkdirs()
        // Invalid JSON with no backup present, because forget removed every broken.* file; the
        // load fails and the file is renamed aside with a damaged- suffix.
        File(dir, "broken.json").writeText("{ not json")
        assertFalse(ConfigManager.load("broken"))
        assertTrue(dir.listFiles()!!.any { it.name.startsWith("broken.json.damaged-") })

        File(dir, "backups/broken.1.json")
            .writeText("""{"keys":"sdl","modules":{"NameProtect":{"settings":{"Name":"FromBackup"}}}}""")
        // With broken.json gone, the load now falls back to backup slot 1.
        assertTrue(ConfigManager.load("broken"))
        assertEquals("FromBackup", module.nameSetting.value)
        module.nameSetting.reset()
    }
}
