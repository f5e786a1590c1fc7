package dev.delicate.util.notebot

import net.minecraft.world.level.block.state.properties.NoteBlockInstrument

/**
 * A note-block note: its pitch [level] and [instrument], which is null when the note isn't
 * bound to an instrument.
 */
data class Note(val instrument: NoteBlockInstrument?, val level: Int)
