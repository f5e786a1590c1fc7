// Stand-in for Minecraft's AbstractClientPlayer: a player as the client sees it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(ClientLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }

    // The default wide skin; nothing downloads skins here.
    private final net.minecraft.world.entity.player.PlayerSkin skin = new net.minecraft.world.entity.player.PlayerSkin(
        new net.minecraft.core.ClientAsset.ResourceTexture(net.minecraft.resources.Identifier.withDefaultNamespace("entity/player/wide/steve"),
            net.minecraft.resources.Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png")),
        net.minecraft.world.entity.player.PlayerModelType.WIDE);

    public net.minecraft.world.entity.player.PlayerSkin getSkin() { return skin; }

    /** The field of view's scale from the player's speed and state: 1 (the stand-in's player has no modifiers). */
    public float getFieldOfViewModifier(boolean firstPerson, float fovScale) {
        return 1.0f;
    }
}
