// Stand-in for Minecraft's PlayerInfo: one row of the server's player list (profile and ping).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

public class PlayerInfo {
    private final GameProfile profile;
    private int latency;

    public PlayerInfo(GameProfile profile, int latency) {
        this.profile = profile;
        this.latency = latency;
    }

    public GameProfile getProfile() { return profile; }

    public int getLatency() { return latency; }

    private int tabListOrder;
    private net.minecraft.world.level.GameType gameMode = net.minecraft.world.level.GameType.SURVIVAL;
    private net.minecraft.world.scores.PlayerTeam team;

    /** Where the server asks this row to sort; higher first. */
    public int getTabListOrder() { return tabListOrder; }

    public void setTabListOrder(int order) { this.tabListOrder = order; }

    public net.minecraft.world.level.GameType getGameMode() { return gameMode; }

    public void setGameMode(net.minecraft.world.level.GameType gameMode) { this.gameMode = gameMode; }

    /** The scoreboard team the player is on, or null. */
    public net.minecraft.world.scores.PlayerTeam getTeam() { return team; }

    public void setTeam(net.minecraft.world.scores.PlayerTeam team) { this.team = team; }
}
