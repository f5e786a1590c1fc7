package dev.delicate.module.modules.world

import dev.delicate.DelicateMod
import dev.delicate.util.world.ServerStorage
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * What one server has been scanned for, on disk.
 *
 * Stored as two lists of packed chunk coordinates in one gzip stream.
 */
object NewChunkFiles {
    private const val MAGIC = 0x44434E4B // "DCNK"
    private const val VERSION = 1

    /** Counts past this are not read back. */
    const val MAX_COUNT = 5_000_000

    fun chunkFile(server: String, name: String): File =
        File(ServerStorage.getStorageDirectory("newchunks", server), ServerStorage.sanitizeFileName(name) + ".bin")

    class ChunkData(val keys: LongArray, val values: LongArray)

    /** What was on disk, or null if there was nothing ours to read: no file, an empty one, or one that is not ours. */
    fun read(file: File): ChunkData? {
        if (!file.exists()) return null
        return runCatching {
            FileInputStream(file).use { stream ->
                val input = DataInputStream(BufferedInputStream(GZIPInputStream(stream)))
                // Magic and version are checked before any list is read, so a foreign or newer
                // file fails here and is set aside.
                if (input.readInt() != MAGIC) error("not a NewChunks file")
                val version = input.readInt()
                if (version != VERSION) error("unknown version $version")
                // Keys come before values, in the order writeStream puts them.
                ChunkData(readLongArray(input), readLongArray(input))
            }
        }.getOrElse { error ->
            // Set the unreadable file aside as <name>.broken
            val quarantine = File(file.parentFile, file.name + ".broken")
            val kept = runCatching {
                // An older .broken file is deleted first so it cannot block the rename. A failed
                // rename leaves the file where it is.
                quarantine.delete()
                file.renameTo(quarantine)
            }.getOrDefault(false)
            DelicateMod.logger.warn(
                "[NewChunks] could not read {} ({}); {}",
                file.path, error.message, if (kept) "kept it as ${quarantine.name}" else "left it"
            )
            null
        }
    }

    /**
     * Writes both lists, each cut to the [maxCount] chunks nearest
     * (centerX, centerZ).
     */
    fun write(file: File, data: ChunkData, maxCount: Int, centerX: Int, centerZ: Int) {
        val keys = closestChunks(data.keys, maxCount, centerX, centerZ)
        val values = closestChunks(data.values, maxCount, centerX, centerZ)

        // Nothing left to keep: remove the file instead of writing an empty one.
        if (keys.isEmpty() && values.isEmpty()) {
            file.delete()
            return
        }
        ServerStorage.writeFileAtomically(file) { writeStream(keys, values, it) }
    }

    /**
     * The [maxCount] entries of [values] nearest (centerX, centerZ), nearest first.
     *
     * Each squared distance is packed above its index in one long, so a plain
     * sort orders by distance and the low 32 bits give the index back.
     */
    private fun closestChunks(values: LongArray, maxCount: Int, centerX: Int, centerZ: Int): LongArray {
        // At or under the limit the same array is returned, in its original order.
        if (values.size <= maxCount) return values

        val ranked = LongArray(values.size) { index ->
            val x = (values[index] shr 32).toInt() - centerX
            // Each entry holds chunk x in the high 32 bits and z in the low 32.
            val z = values[index].toInt() - centerZ
            // The cap keeps the shift below out of the sign bit. Offsets 3 and 4 at index 7 pack
            // as (25 shl 32) or 7, and equal distances sort by index.
            val distance = (x.toLong() * x + z.toLong() * z).coerceAtMost(Int.MAX_VALUE.toLong())
            (distance shl 32) or index.toLong()
        }
        ranked.sort()

        return LongArray(maxCount) { rank ->
            values[(ranked[rank] and 0xFFFFFFFFL).toInt()]
        }
    }

    private fun writeStream(keys: LongArray, values: LongArray, stream: OutputStream) {
        DataOutputStream(BufferedOutputStream(GZIPOutputStream(stream))).use { output ->
            output.writeInt(MAGIC)
            output.writeInt(VERSION)
            writeLongArray(output, keys)
            writeLongArray(output, values)
        }
    }

    private fun readLongArray(input: DataInputStream): LongArray {
        val count = input.readInt()
        // This bounds the allocation, so a corrupt or negative count fails the read instead of
        // sizing an array from it.
        if (count !in 0..MAX_COUNT) error("a count of $count")
        return LongArray(count) { input.readLong() }
    }

    private fun writeLongArray(output: DataOutputStream, values: LongArray) {
        output.writeInt(values.size)
        for (value in values) output.writeLong(value)
    }
}
