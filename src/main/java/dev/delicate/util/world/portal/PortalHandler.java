/*
 * Contract for a portal routine that reports a PortalState, logs at three levels and enters a
 * portal at a block position. It can be cancelled, and it places a block from a PlacementHit with
 * an optional slot, rotation and completion callback. The static helpers route Kotlin
 * default-argument calls to place.
 */
package dev.delicate.util.world.portal;

import dev.delicate.util.player.PlacementHit;
import dev.delicate.util.player.RotationMode;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PortalHandler {
    @NotNull
    PortalState getStatus();

    void logInfo(@NotNull String message);

    void logWarning(@NotNull String message);

    void logError(@NotNull String message);

    void enterPortal(@NotNull Level level, @NotNull LocalPlayer player, @NotNull BlockPos pos);

    void cancel();

    void place(@NotNull PlacementHit hit, @Nullable Integer slot, boolean swing, @Nullable RotationMode rotation, @Nullable Function0<Unit> onPlaced);

    // Applies the Kotlin default arguments (rotation and onPlaced = null) selected by the mask.
    static void place$default(PortalHandler handler, PlacementHit hit, Integer slot, boolean swing, RotationMode rotation, Function0 onPlaced, int mask, Object marker) {
        // A non-null marker signals a super call, so the method throws instead of dispatching.
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: place");
        }
        // Mask bits follow parameter positions: 8 is the fourth parameter, rotation, and 0x10 is
        // the fifth, onPlaced. Bits 1, 2 and 4 are ignored, so hit, slot and swing always come
        // from the caller.
        if ((mask & 8) != 0) {
            rotation = null;
        }
        if ((mask & 0x10) != 0) {
            onPlaced = null;
        }
        handler.place(hit, slot, swing, rotation, onPlaced);
    }

    public static final class Defaults {
        public static void place(PortalHandler handler, PlacementHit hit, Integer slot, boolean swing, RotationMode rotation, Function0 onPlaced, int mask, Object marker) {
            PortalHandler.place$default(handler, hit, slot, swing, rotation, onPlaced, mask, marker);
        }
    }
}
