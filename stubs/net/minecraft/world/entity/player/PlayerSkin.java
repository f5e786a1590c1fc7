// Stand-in for Minecraft's PlayerSkin (a player's skin texture and arm model).
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra, PlayerModelType model, boolean secure) {
    /** A skin with no cape or elytra texture. */
    public PlayerSkin(ClientAsset.Texture body, PlayerModelType model) {
        this(body, null, null, model, false);
    }
}
