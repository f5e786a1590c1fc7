// Stand-in for Minecraft's BlockPlaceContext (who places a block item, and where).
package net.minecraft.world.item.context;

public class BlockPlaceContext {
    private final net.minecraft.world.entity.player.Player player;

    public BlockPlaceContext(net.minecraft.world.entity.player.Player player) {
        this.player = player;
    }

    public net.minecraft.world.entity.player.Player getPlayer() { return player; }
}
