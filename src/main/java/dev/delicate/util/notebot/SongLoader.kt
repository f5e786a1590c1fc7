/*
 * Loads a song file into a Song, picking a plain-text reader or a binary reader by the file's
 * extension ("nbs", any case). Both readers fill a TreeMap from tick to notes through addNote,
 * which keeps each tick's list free of duplicates. The text reader parses lines of
 * tick:key:instrument. The binary reader steps through the header with little-endian helpers, then
 * reads jump-encoded note records and scales their ticks by the song's tempo.
 */
package dev.delicate.util.notebot

import net.minecraft.world.level.block.state.properties.NoteBlockInstrument
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.util.TreeMap
import kotlin.math.roundToInt

object SongLoader {
    /**
     * Subtracted from each raw key byte before wrapKey, so a raw key of 45 becomes 12.
     */
    private const val NBS_KEY_OFFSET = 33

    fun load(file: File): Song {
        return if (file.extension.equals("nbs", true)) loadNbs(file) else loadText(file)
    }

    private fun loadText(file: File): Song {
        val notes = TreeMap<Int, MutableList<Note>>()
        var title = file.nameWithoutExtension
        file.readLines().forEach { raw ->
            val line = raw.trim()
            // The name check runs before the comment skip below, because a name line also starts
            // with "//".
            if (line.startsWith("// Name: ")) {
                title = line.removePrefix("// Name: ")
            }
            if (line.isEmpty() || line.startsWith("//")) return@forEach
            val parts = line.split(':')
            // Lines with a missing or non-numeric tick or key are skipped.
            val tick = parts.getOrNull(0)?.toIntOrNull() ?: return@forEach
            val key = parts.getOrNull(1)?.toIntOrNull() ?: return@forEach
            // A missing, non-numeric or out-of-range instrument index falls back to HARP, so
            // "10:5:99" gives a harp note at tick 10.
            val instrument = parts.getOrNull(2)?.toIntOrNull()?.let { NoteBlockInstrument.entries.getOrNull(it) } ?: NoteBlockInstrument.HARP
            addNote(notes, tick, Note(instrument, key))
        }
        return Song(title, notes)
    }

    private fun loadNbs(file: File): Song {
        val notes = TreeMap<Int, MutableList<Note>>()
        DataInputStream(file.inputStream().buffered()).use { stream ->
            var version = 0

            // a leading zero marks a header that carries a format version
            val first = stream.readShortLE()
            // With a zero first short, a version byte and one more byte follow, and version 3 or
            // higher adds another short.
            if (first == 0) {
                version = stream.readUnsignedByte()
                stream.readUnsignedByte()
                if (version >= 3) stream.readShortLE()
            }

            stream.readShortLE()
            val title = stream.readString()
            stream.readString()
            stream.readString()
            stream.readString()
            // Tempo is stored in hundredths, so a stored 1000 gives 10.0.
            val tempo = stream.readShortLE() / 100.0f
            stream.readUnsignedByte()
            stream.readUnsignedByte()
            stream.readUnsignedByte()
            repeat(5) { stream.readIntLE() }
            stream.readString()

            if (version >= 4) {
                stream.readUnsignedByte()
                stream.readUnsignedByte()
                stream.readShortLE()
            }

            // The coercion avoids dividing by zero; at tempo 10 each source tick spans 2.0 output
            // ticks, so source tick 3 maps to 6.
            val msPerTick = 20.0 / tempo.coerceAtLeast(0.01f)
            // Starting at -1 puts a first jump of 1 on tick 0.
            var tick = -1.0

            while (true) {
                val jump = stream.readShortLE()
                if (jump == 0) break
                tick += jump
                // Each nonzero jump here introduces one note, and a zero jump ends this tick's
                // notes.
                while (stream.readShortLE() != 0) {
                    val instrumentId = stream.readUnsignedByte()
                    val note = stream.readUnsignedByte()
                    if (version >= 4) {
                        // extra per-note fields of newer format versions
                        stream.readUnsignedByte()
                        stream.readUnsignedByte()
                        stream.readShortLE()
                    }
                    // Unknown instrument ids are skipped only after all their fields are read, so
                    // the stream stays aligned.
                    val instrument = instruments.getOrNull(instrumentId) ?: continue
                    addNote(notes, (tick * msPerTick).roundToInt(), Note(instrument, wrapKey(note - NBS_KEY_OFFSET)))
                }
            }

            val finalTitle = title.ifBlank { file.nameWithoutExtension }
            return Song(finalTitle, notes)
        }
    }

    /**
     * Shifts by whole octaves into 0..24, so -3 becomes 9 and 30 becomes 18.
     */
    private fun wrapKey(key: Int): Int {
        var k = key
        while (k < 0) k += 12
        while (k > 24) k -= 12
        return k
    }

    private fun addNote(map: TreeMap<Int, MutableList<Note>>, tick: Int, note: Note) {
        val list = map.getOrPut(tick) { mutableListOf() }
        if (note !in list) list.add(note)
    }

    // little-endian unsigned 16-bit value
    private fun DataInputStream.readShortLE(): Int {
        // Bytes 52 then 18 give 52 + 18 * 256 = 4660.
        return this.readUnsignedByte() or (this.readUnsignedByte() shl 8)
    }

    // little-endian 32-bit value
    private fun DataInputStream.readIntLE(): Int {
        return this.readUnsignedByte() or
            (this.readUnsignedByte() shl 8) or
            (this.readUnsignedByte() shl 16) or
            (this.readUnsignedByte() shl 24)
    }

    private fun DataInputStream.readString(): String {
        val len = this.readIntLE()
        // A top byte of 128 or more makes the length negative and is rejected here.
        if (len < 0 || len > this.available()) throw EOFException("Bad string length $len")
        val bytes = ByteArray(len)
        this.readFully(bytes)
        // Decodes with the platform default charset.
        return String(bytes).replace('\r', ' ')
    }

    /**
     * The array index is the file's instrument id; ids above 15 are dropped in loadNbs.
     */
    private val instruments = arrayOf(
        NoteBlockInstrument.HARP,
        NoteBlockInstrument.BASS,
        NoteBlockInstrument.BASEDRUM,
        NoteBlockInstrument.SNARE,
        NoteBlockInstrument.HAT,
        NoteBlockInstrument.GUITAR,
        NoteBlockInstrument.FLUTE,
        NoteBlockInstrument.BELL,
        NoteBlockInstrument.CHIME,
        NoteBlockInstrument.XYLOPHONE,
        NoteBlockInstrument.IRON_XYLOPHONE,
        NoteBlockInstrument.COW_BELL,
        NoteBlockInstrument.DIDGERIDOO,
        NoteBlockInstrument.BIT,
        NoteBlockInstrument.BANJO,
        NoteBlockInstrument.PLING
    )
}
