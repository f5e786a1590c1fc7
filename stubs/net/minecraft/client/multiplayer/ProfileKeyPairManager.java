// Stand-in for Minecraft's ProfileKeyPairManager (chat signing keys of the signed-in player).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.minecraft.UserApiService;
import java.nio.file.Path;
import net.minecraft.client.User;

public interface ProfileKeyPairManager {
    /** No keys: offline sessions. */
    ProfileKeyPairManager EMPTY_KEY_MANAGER = new ProfileKeyPairManager() {};

    /**
     * The arguments are ignored and no keys are fetched, unlike Minecraft, which loads the
     * player's signing keys.
     */
    static ProfileKeyPairManager create(UserApiService service, User user, Path gameDirectory) {
        return new ProfileKeyPairManager() {};
    }
}
