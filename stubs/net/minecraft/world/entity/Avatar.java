// Stand-in for Minecraft's Avatar (a player-shaped living entity: players and mannequins).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Avatar extends LivingEntity {
    protected Avatar(Level level) {
        super(level);
    }
}
