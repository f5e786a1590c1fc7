package dev.delicate.util.notebot

import java.util.TreeMap

class Song(
    val title: String,
    val notesByTick: TreeMap<Int, MutableList<Note>>
) {
    /**
     * Highest tick that holds a note, not one past it; an empty song gives 0.
     */
    val lengthTicks: Int
        get() = if (notesByTick.isEmpty()) 0 else notesByTick.lastKey()

    /**
     * Nulling instruments first makes notes that differ only by instrument collapse into one
     * entry; tick order is kept.
     */
    fun flattenNotes(ignoreInstruments: Boolean): Set<Note> {
        return notesByTick.values.flatten()
            .map { if (ignoreInstruments) it.copy(instrument = null) else it }
            .toCollection(LinkedHashSet())
    }

    // Drops the instrument of every note and merges notes that become equal within a tick
    fun distinctPerTick(): Song {
        val copy = notesByTick.mapValuesTo(TreeMap()) { (_, notes) ->
            notes.map { it.copy(instrument = null) }.distinct().toMutableList()
        }
        return Song(title, copy)
    }
}
