package dev.delicate.config

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.HashSet

/**
 * Rolling backups of settings files, kept in a `backups/` folder as
 * `<name>.1.json` (newest) up to `<name>.[MAX_BACKUPS].json` (oldest).
 *
 * Each file name is rotated at most once per session.
 */
object SettingsBackup {

    /** Number of rolling `.1`–`.N` generations retained per file name. */
    const val MAX_BACKUPS = 3

    private val TIMESTAMP_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

    private val backedUpNames = HashSet<String>()

    fun getBackupDir(dir: File): File = File(dir, "backups")

    /** Parses [file] as a JsonObject, or null if missing or not valid JSON. */
    fun readJsonObject(file: File): JsonObject? {
        if (!file.isFile) return null
        return runCatching { JsonParser.parseString(file.readText()).asJsonObject }.getOrNull()
    }

    /**
     * Copies [file] (named [fileName]) into the backup directory as the newest
     * generation, shifting older ones up and dropping the oldest. No-op if the
     * file does not parse, or if [fileName] was already rotated in this session.
     */
    @Synchronized
    fun rotateBackups(dir: File, fileName: String, file: File) {
        // A file that does not parse is skipped without recording its name, so a later valid
        // version can still be backed up in the same session.
        if (fileName in backedUpNames || readJsonObject(file) == null) return
        // The name is recorded before any file work, so if a move or copy throws, that name is not
        // retried this session.
        backedUpNames.add(fileName)
        val backupDir = getBackupDir(dir)
        backupDir.mkdirs()
        File(backupDir, "$fileName.$MAX_BACKUPS.json").delete()
        // Shifting runs from oldest to newest so that no generation is overwritten before it
        // moves. With MAX_BACKUPS = 3 the order is: delete .3, move .2 to .3, move .1 to .2, then
        // copy into .1.
        for (index in MAX_BACKUPS - 1 downTo 1) {
            val from = File(backupDir, "$fileName.$index.json")
            if (from.exists()) {
                Files.move(
                    from.toPath(),
                    File(backupDir, "$fileName.${index + 1}.json").toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                )
            }
        }
        Files.copy(
            file.toPath(),
            File(backupDir, "$fileName.1.json").toPath(),
            StandardCopyOption.REPLACE_EXISTING
        )
    }

    /** Returns the first (newest) backup generation that still parses, or null. */
    fun loadLatestBackup(dir: File, fileName: String): JsonObject? =
        (1..MAX_BACKUPS).firstNotNullOfOrNull { index ->
            readJsonObject(File(getBackupDir(dir), "$fileName.$index.json"))
        }

    /**
     * Copies [file] to a same-directory `name.damaged-<timestamp>` sidecar.
     * Returns the sidecar file.
     */
    fun copyAsDamaged(file: File): File {
        // The timestamp has one-second resolution. Two copies of the same file within one second
        // share a name, and the second copy replaces the first.
        val damaged = File(file.parentFile, "${file.name}.damaged-${LocalDateTime.now().format(TIMESTAMP_FORMAT)}")
        Files.copy(file.toPath(), damaged.toPath(), StandardCopyOption.REPLACE_EXISTING)
        return damaged
    }
}
