// Stand-in for Minecraft's User: the signed-in account's name and id.
package net.minecraft.client;

import java.util.UUID;

public class User {
    private final String name;
    private final UUID profileId;
    private final String accessToken;

    public User(String name, UUID profileId) {
        this(name, profileId, "0", java.util.Optional.empty(), java.util.Optional.empty());
    }

    /**
     * The xuid and clientId arguments are dropped here; Minecraft's User keeps both.
     */
    public User(String name, UUID profileId, String accessToken, java.util.Optional<String> xuid, java.util.Optional<String> clientId) {
        this.name = name;
        this.profileId = profileId;
        this.accessToken = accessToken;
    }

    public String getAccessToken() { return accessToken; }

    public String getName() { return name; }

    public UUID getProfileId() { return profileId; }
}
