// Stand-in for Minecraft's ClientLevel: the level as the client holds it, with its entities in a list.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<Entity> entities = new ArrayList<>();

    public ClientLevel() {
        super(true);
    }

    /** Block-breaking progress shown per breaker id: the block and its stage 0..9. */
    public final java.util.Map<Integer, java.util.Map.Entry<net.minecraft.core.BlockPos, Integer>> breakingProgress = new java.util.HashMap<>();

    /** Shows (stage 0..9) or clears (a stage outside that) the cracks of [breakerId] on [pos]. */
    public void destroyBlockProgress(int breakerId, net.minecraft.core.BlockPos pos, int progress) {
        if (progress < 0 || progress >= 10) breakingProgress.remove(breakerId);
        else breakingProgress.put(breakerId, java.util.Map.entry(pos, progress));
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    /** A block of this level changed: the client redraws it (the stand-in draws nothing). */
    @Override
    public void sendBlockUpdated(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
                                 net.minecraft.world.level.block.state.BlockState newState, int flags) {
    }

    /**
     * The reason is dropped here; Minecraft's ClientLevel passes it to the entity's own removal.
     */
    public void removeEntity(int id, Entity.RemovalReason reason) {
        removeEntity(id);
    }

    public void removeEntity(int id) {
        entities.removeIf(e -> {
            if (e.getId() != id) return false;
            e.setRemoved(true);
            return true;
        });
    }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }

    @Override
    protected Iterable<Entity> allEntities() {
        return entities;
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities;
    }

    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }

    private final net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler blockStatePredictionHandler = new net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler();

    public net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler getBlockStatePredictionHandler() { return blockStatePredictionHandler; }

    /** How bright the sky is by the day clock, 0 at midnight to 1 from mid-morning to mid-afternoon. */
    public float getSkyDarken(float partialTick) {
        float dayFraction = (getOverworldClockTime() % 24000L + partialTick) / 24000.0f;
        return net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.cos((dayFraction - 0.25f) * (float) (Math.PI * 2)) * 2.0f + 0.5f, 0.0f, 1.0f);
    }

    /** The clouds' colour: white by day, darkening toward night. */
    public int getCloudColor(float partialTick) {
        int shade = (int) (255 * (0.1f + 0.9f * getSkyDarken(partialTick)));
        return 0xFF000000 | shade << 16 | shade << 8 | shade;
    }
}
