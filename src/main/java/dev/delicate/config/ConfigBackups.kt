package dev.delicate.config

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Safety copies of config files.
 *
 * Before a config is replaced, the previous good copy is kept, three deep, in a `backups`
 * folder next to it. A file that fails to parse is copied next to itself as well.
 */
object ConfigBackups {
    /** Extra copies kept per config. */
    const val KEEP = 3
    /**
     * Second resolution: a second damaged copy of the same file made within one second replaces
     * the first.
     */
    private val STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
    /**
     * Names already copied during this run; only touched inside the synchronized beforeReplace.
     */
    private val taken = HashSet<String>()

    fun folder(dir: File) = File(dir, "backups")

    fun read(file: File): JsonObject? {
        if (!file.isFile) return null
        return runCatching { JsonParser.parseString(file.readText()).asJsonObject }
            .getOrNull()
    }

    /** Keeps a copy of [file] before it is replaced — once per run, and only if it still reads. */
    @Synchronized
    fun beforeReplace(dir: File, name: String, file: File) {
        // Only the first replace per run is kept, so repeated saves don't push older copies out,
        // and a file that no longer parses never rotates in over good copies.
        if (name in taken || read(file) == null) return
        taken.add(name)
        val folder = folder(dir).apply { mkdirs() }
        // With KEEP = 3: delete .3, move .2 to .3 and .1 to .2, then copy the current file into
        // .1. Counting down means each move lands on a freed slot.
        File(folder, "$name.$KEEP.json").delete()
        for (n in KEEP - 1 downTo 1) {
            val older = File(folder, "$name.$n.json")
            if (older.exists()) Files.move(
                older.toPath(),
                File(folder, "$name.${n + 1}.json").toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
        }
        Files.copy(file.toPath(), File(folder, "$name.1.json").toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    /** The most recent copy that still parses, if there is one. */
    fun newest(dir: File, name: String): JsonObject? {
        // Index 1 is newest; an unreadable copy is skipped in favour of the next older one.
        for (index in 1..KEEP) read(File(folder(dir), "$name.$index.json"))?.let { return it }
        return null
    }

    /** Copies a file that failed to parse next to itself, so it can be looked at later. */
    fun keepDamaged(file: File): File {
        val copy = File(file.parentFile, "${file.name}.damaged-${LocalDateTime.now().format(STAMP)}")
        Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING)
        return copy
    }
}
