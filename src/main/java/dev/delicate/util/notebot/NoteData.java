/*
 * Immutable value that pairs an optional note block instrument with an integer level, and provides
 * Kotlin data-class style accessors, copying, equality, hashing and a text form.
 */
package dev.delicate.util.notebot;

import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NoteData {
    @Nullable
    private final NoteBlockInstrument instrument;
    private final int level;

    public NoteData(@Nullable NoteBlockInstrument instrument, int level) {
        this.instrument = instrument;
        this.level = level;
    }

    @Nullable
    public final NoteBlockInstrument getInstrument() {
        return this.instrument;
    }

    public final int getLevel() {
        return this.level;
    }

    /**
     * Positional accessor for destructuring, which returns the same value as getInstrument.
     */
    @Nullable
    public final NoteBlockInstrument component1() {
        return this.instrument;
    }

    public final int component2() {
        return this.level;
    }

    @NotNull
    public final NoteData copy(@Nullable NoteBlockInstrument instrument, int level) {
        return new NoteData(instrument, level);
    }

    // Applies the Kotlin default arguments selected by the mask.
    public static NoteData copy$default(NoteData source, NoteBlockInstrument instrument, int level, int mask, Object marker) {
        // Bit 1 keeps the source instrument and bit 2 keeps the source level, whatever was passed
        // in; for example, mask 2 with instrument i and level 0 yields a note with instrument i
        // and the source's level.
        if ((mask & 1) != 0) {
            instrument = source.instrument;
        }

        if ((mask & 2) != 0) {
            level = source.level;
        }

        return source.copy(instrument, level);
    }

    @Override
    @NotNull
    public String toString() {
        // Prints under the label Note, for example Note(instrument=null, level=3) for a note with
        // no instrument.
        return "Note(instrument=" + this.instrument + ", level=" + this.level + ")";
    }

    @Override
    public int hashCode() {
        // A null instrument hashes to 0, so a null instrument at level 5 hashes to 0 * 31 + 5 = 5,
        // the same as any other null note at level 5.
        int instrumentHash = this.instrument == null ? 0 : this.instrument.hashCode();
        return instrumentHash * 31 + Integer.hashCode(this.level);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof NoteData)) {
            return false;
        } else {
            NoteData note = (NoteData)other;
            // An identity comparison is enough because instruments are enum constants, and it also
            // treats two null instruments as equal.
            if (this.instrument != note.instrument) {
                return false;
            } else if (this.level != note.level) {
                return false;
            } else {
                return true;
            }
        }
    }
}
