package dev.delicate.module.modules.world

import dev.delicate.DelicateMod
import dev.delicate.util.world.ServerStorage

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

// The on-disk format for New Chunks. One file per server and dimension under newchunks/, gzipped:
//
//   [int magic "DCNK"] [int version]
//   [int freshCount] [long key] ...   fresh chunks
//   [int oldCount]   [long key] ...   chunks marked old
//
// Stored as ChunkPos longs, x in the high word and z in the low word.
object NewChunksFile {
    private const val MAGIC = 0x44434E4B // "DCNK"
    private const val VERSION = 1
    const val MAX_KEYS = 5_000_000

    fun of(server: String, dimension: String): File =
        File(ServerStorage.folder("newchunks", server), "${ServerStorage.fileName(dimension)}.bin")

    // A file that will not read is not fatal: it is set aside as .broken rather than overwritten.
    fun read(file: File): Data? {
        if (!file.exists()) return null
        val data = runCatching {
            file.inputStream().use { raw ->
                val input = DataInputStream(BufferedInputStream(GZIPInputStream(raw)))
                // A failed check lands in getOrElse below, the same as an I/O error.
                check(input.readInt() == MAGIC) { "not a NewChunks file" }
                val version = input.readInt()
                check(version == VERSION) { "unknown version $version" }
                Data(fresh = readKeys(input), old = readKeys(input))
            }
        }.getOrElse { cause ->
            val broken = File(file.parentFile, file.name + ".broken")
            // Any older .broken file is deleted first so the rename can succeed. If that fails,
            // the unreadable file stays where it is.
            val kept = runCatching { broken.delete(); file.renameTo(broken) }.getOrDefault(false)
            DelicateMod.logger.warn("[NewChunks] could not read {} ({}); {}", file.path, cause.message,
                if (kept) "kept it as ${broken.name}" else "left it")
            return null
        }
        return data
    }

    fun write(file: File, data: Data, cap: Int, centerX: Int, centerZ: Int) {
        // Each list is trimmed to cap on its own, so a file holds at most cap fresh and cap old
        // keys.
        val fresh = data.fresh.nearest(cap, centerX, centerZ)
        val historic = data.old.nearest(cap, centerX, centerZ)
        // Nothing left to keep, so the file has no business on disk.
        if (fresh.isEmpty() && historic.isEmpty()) { file.delete(); return }
        ServerStorage.writeAtomically(file) { stream ->
            DataOutputStream(BufferedOutputStream(GZIPOutputStream(stream))).use { out ->
                out.writeInt(MAGIC)
                out.writeInt(VERSION)
                writeKeys(out, fresh)
                writeKeys(out, historic)
            }
        }
    }

    class Data(val fresh: LongArray, val old: LongArray)

    private fun readKeys(input: DataInputStream): LongArray {
        val count = input.readInt()
        /**
         * A count outside 0..MAX_KEYS is treated as a corrupt file, which also keeps a bad count
         * from allocating a huge array.
         */
        check(count in 0..MAX_KEYS) { "a count of $count" }
        return LongArray(count) { input.readLong() }
    }

    private fun writeKeys(out: DataOutputStream, keys: LongArray) {
        out.writeInt(keys.size)
        for (key in keys) out.writeLong(key)
    }

    // Keep the cap chunks closest to the given center, rather than whichever happen to be at the front.
    private fun LongArray.nearest(cap: Int, centerX: Int, centerZ: Int): LongArray {
        // At or under cap, the same array is returned without copying.
        if (size <= cap) return this
        val ranked = LongArray(size) { index ->
            val dx = ((this[index] shr 32).toInt() - centerX).toLong()
            val dz = (this[index].toInt() - centerZ).toLong()
            ((dx * dx + dz * dz).coerceAtMost(Int.MAX_VALUE.toLong()) shl 32) or index.toLong()
        }
        ranked.sort()
        // The low word gives back the key's index in this array.
        return LongArray(cap) { this[(ranked[it] and 0xFFFF_FFFFL).toInt()] }
    }
}
