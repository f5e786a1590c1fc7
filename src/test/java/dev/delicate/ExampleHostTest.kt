package dev.delicate

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** The example host run as its own program (a fresh JVM, so quitting touches no other test). */
class ExampleHostTest {
    @TempDir
    lateinit var dir: File

    private val configDir get() = File(dir, "run/config/delicate")

    private fun runHost(input: String): String {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        // Under Surefire the test class path is in surefire.test.class.path; elsewhere the JVM's
        // own java.class.path is used.
        val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        // Fixing stdout to UTF-8 keeps the text the assertions search independent of the platform
        // default.
        val process = ProcessBuilder(java, "-Dstdout.encoding=UTF-8", "-cp", classPath, "net.minecraft.client.main.Main")
            .directory(dir).redirectErrorStream(true).start()
        // Closing stdin after the input lines gives the host end of input, after which the test
        // expects exit code 0.
        process.outputStream.use { it.write(input.toByteArray()) }
        // The output is read to its end before waitFor, so a full pipe cannot stall the child.
        val output = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        assertEquals(0, process.exitValue(), output)
        return output
    }

    @Test
    fun `host sends chat, answers an unknown command and saves the config on quit`() {
        val output = runHost("hello\n.nosuchthing\n")
        assertTrue(output.contains("[sent chat] hello"), output)
        assertTrue(output.contains("Unknown command nosuchthing"), output)
        for (name in listOf("default.json", "friends.json", "enemies.json")) {
            assertTrue(File(configDir, name).isFile, name)
        }
    }

    @Test
    fun `the saved config and the old friend list are loaded at start`() {
        configDir.mkdirs()
        File(configDir, "default.json").writeText(
            """{"globalSettings": {"prefix": "!"},
               "friends": [{"uuid": "00000000-0000-0000-0000-00000000000a", "lastName": "Alice"}]}"""
        )
        val output = runHost("!nosuchthing\n.hello\n")
        // The saved prefix "!" makes "!nosuchthing" a command and leaves ".hello" as plain chat.
        assertTrue(output.contains("Unknown command nosuchthing") && output.contains("try !help"), output)
        assertTrue(output.contains("[sent chat] .hello"), output)
        assertTrue(File(configDir, "friends.json").readText().contains("Alice"))
    }
}
