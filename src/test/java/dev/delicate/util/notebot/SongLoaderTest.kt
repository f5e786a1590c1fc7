package dev.delicate.util.notebot

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Reading note-block songs from the text and .nbs formats. */
class SongLoaderTest {
    private val dir = Files.createTempDirectory("songs").toFile()

    @Test
    fun `a text song is read into notes by tick, title from its header`() {
        val file = File(dir, "tune.txt")
        file.writeText("// Name: Little Tune\n0:12:4\n0:12:4\n5:3\n// a comment\n5:7:99\nbad line\n")
        val song = SongLoader.load(file)
        assertEquals("Little Tune", song.title)
        // The repeated note is kept once; a missing or unknown instrument plays as harp.
        assertEquals(listOf(Note(NoteBlockInstrument.entries[4], 12)), song.notesByTick[0])
        assertEquals(listOf(Note(NoteBlockInstrument.HARP, 3), Note(NoteBlockInstrument.HARP, 7)), song.notesByTick[5])
        assertEquals(5, song.lengthTicks)
    }

    private fun ByteArrayOutputStream.short(v: Int) { write(v and 0xFF); write(v shr 8 and 0xFF) }
    private fun ByteArrayOutputStream.int(v: Int) { short(v and 0xFFFF); short(v ushr 16) }
    private fun ByteArrayOutputStream.string(s: String) { int(s.length); write(s.toByteArray()) }

    @Test
    fun `an nbs song scales ticks by tempo, folds keys into range and skips unknown instruments`() {
        val out = ByteArrayOutputStream()
        out.short(5); out.short(1)                      // old header: length, layers
        out.string("Nbs Song"); out.string("a"); out.string("b"); out.string("c")
        out.short(1000)                                 // 10 ticks a second: each song tick is 2 game ticks
        out.write(0); out.write(0); out.write(4); repeat(5) { out.int(0) }; out.string("")
        out.short(1); out.short(1); out.write(1); out.write(45); out.short(0)            // tick 0: bass, key 45
        out.short(2); out.short(1); out.write(99); out.write(50)                          // tick 2: unknown instrument
        out.short(1); out.write(0); out.write(30); out.short(0)                           // ... then harp, key 30
        out.short(0)
        val file = File(dir, "song.nbs")
        file.writeBytes(out.toByteArray())

        val song = SongLoader.load(file)
        assertEquals("Nbs Song", song.title)
        assertEquals(listOf(Note(NoteBlockInstrument.BASS, 12)), song.notesByTick[0])
        // Key 30 is 3 below the lowest note and folds up an octave to 9.
        assertEquals(listOf(Note(NoteBlockInstrument.HARP, 9)), song.notesByTick[4])
        assertEquals(setOf(Note(null, 12), Note(null, 9)), song.flattenNotes(ignoreInstruments = true))
    }
}
