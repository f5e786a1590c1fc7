// Stand-in for Minecraft's Equippable component (the slot an item is worn in and the sound of putting it on).
package net.minecraft.world.item.equipment;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;

public class Equippable {
    private final EquipmentSlot slot;
    private final Holder<SoundEvent> equipSound;

    public Equippable(EquipmentSlot slot, Holder<SoundEvent> equipSound) {
        this.slot = slot;
        this.equipSound = equipSound;
    }

    public EquipmentSlot getSlot() { return slot; }

    public EquipmentSlot slot() { return slot; }

    public Holder<SoundEvent> getEquipSound() { return equipSound; }
}
