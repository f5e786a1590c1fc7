// Stand-in for Minecraft's NoteBlockInstrument (the sound a note block plays).
package net.minecraft.world.level.block.state.properties;

public enum NoteBlockInstrument {
    HARP, BASS, BASEDRUM, SNARE, HAT, GUITAR, FLUTE, BELL, CHIME, XYLOPHONE, IRON_XYLOPHONE, COW_BELL, DIDGERIDOO, BIT, BANJO, PLING
}
