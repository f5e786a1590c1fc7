// Stand-in for Minecraft's SoundEvents: the sounds the project plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    /**
     * Holder.direct binds no registry, where Minecraft's holder fields are references registered
     * in the sound event registry.
     */
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = Holder.direct(new SoundEvent(Identifier.withDefaultNamespace("block.note_block.pling")));

    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(new SoundEvent(Identifier.withDefaultNamespace("ui.button.click")));
    public static final SoundEvent AMETHYST_CLUSTER_PLACE = new SoundEvent(Identifier.withDefaultNamespace("block.amethyst_cluster.place"));
    public static final SoundEvent AMETHYST_BLOCK_CHIME = new SoundEvent(Identifier.withDefaultNamespace("block.amethyst_block.chime"));

    public static final Holder<SoundEvent> ITEM_BREAK = Holder.direct(new SoundEvent(Identifier.withDefaultNamespace("entity.item.break")));
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL = Holder.direct(new SoundEvent(Identifier.withDefaultNamespace("block.note_block.bell")));
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = new SoundEvent(Identifier.withDefaultNamespace("entity.experience_orb.pickup"));
    public static final SoundEvent PLAYER_ATTACK_CRIT = new SoundEvent(Identifier.withDefaultNamespace("entity.player.attack.crit"));
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = new SoundEvent(Identifier.withDefaultNamespace("entity.lightning_bolt.thunder"));
    public static final SoundEvent TOTEM_USE = new SoundEvent(Identifier.withDefaultNamespace("item.totem.use"));
    public static final SoundEvent GLASS_BREAK = new SoundEvent(Identifier.withDefaultNamespace("block.glass.break"));
    public static final SoundEvent AMETHYST_CLUSTER_BREAK = new SoundEvent(Identifier.withDefaultNamespace("block.amethyst_cluster.break"));

    public static final SoundEvent ANVIL_LAND = new SoundEvent(Identifier.withDefaultNamespace("block.anvil.land"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = Holder.direct(new SoundEvent(Identifier.withDefaultNamespace("block.note_block.bass")));
    public static final SoundEvent BELL_BLOCK = new SoundEvent(Identifier.withDefaultNamespace("block.bell.use"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BIT = Holder.direct(new SoundEvent(Identifier.withDefaultNamespace("block.note_block.bit")));
    public static final SoundEvent ARROW_HIT_PLAYER = new SoundEvent(Identifier.withDefaultNamespace("entity.arrow.hit_player"));
    public static final SoundEvent FIREWORK_ROCKET_BLAST = new SoundEvent(Identifier.withDefaultNamespace("entity.firework_rocket.blast"));

    private SoundEvents() {
    }
}
