// Stand-in for Minecraft's Options: the controls and settings the code reads, as plain values.
package net.minecraft.client;

/**
 * Holds fixed defaults and neither loads nor saves anything, unlike Minecraft's Options, which
 * reads and writes options.txt.
 */
public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", "W", 26, false);
    public final KeyMapping keyLeft = new KeyMapping("key.left", "A", 4, false);
    public final KeyMapping keyDown = new KeyMapping("key.back", "S", 22, false);
    public final KeyMapping keyRight = new KeyMapping("key.right", "D", 7, false);
    public final KeyMapping keyJump = new KeyMapping("key.jump", "Space", 44, false);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", "Left Shift", 225, false);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", "Left Control", 224, false);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", "Left Button", 1, true);
    public final KeyMapping keyUse = new KeyMapping("key.use", "Right Button", 3, true);
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", "Middle Button", 2, true);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", "E", 8, false);
    /** Every control, bound to its SDL scancode or mouse button. */
    public final KeyMapping[] keyMappings = {keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint, keyAttack, keyUse, keyPickItem, keyInventory};

    /** Cinematic camera: smoothed mouse turning. */
    public boolean smoothCamera;

    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>(false);
    private final OptionInstance<Boolean> japaneseGlyphVariants = new OptionInstance<>(false);

    public CameraType getCameraType() { return cameraType; }

    public void setCameraType(CameraType cameraType) { this.cameraType = cameraType; }

    public OptionInstance<Integer> renderDistance() { return renderDistance; }

    public OptionInstance<Boolean> forceUnicodeFont() { return forceUnicodeFont; }

    public OptionInstance<Boolean> japaneseGlyphVariants() { return japaneseGlyphVariants; }

    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);

    /** Whether the view bobs as the player walks. */
    public OptionInstance<Boolean> bobView() { return bobView; }

    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    private final java.util.Set<net.minecraft.world.entity.player.PlayerModelPart> modelParts =
        java.util.EnumSet.allOf(net.minecraft.world.entity.player.PlayerModelPart.class);
    /** How many times the options were sent to the server. */
    public int broadcasts;

    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }

    private final OptionInstance<Double> sensitivity = new OptionInstance<>(0.5);

    /** Mouse sensitivity, 0 to 1. */
    public OptionInstance<Double> sensitivity() { return sensitivity; }

    public boolean isModelPartEnabled(net.minecraft.world.entity.player.PlayerModelPart part) { return modelParts.contains(part); }

    public void setModelPart(net.minecraft.world.entity.player.PlayerModelPart part, boolean enabled) {
        if (enabled) modelParts.add(part); else modelParts.remove(part);
    }

    /**
     * This only counts the calls; Minecraft's Options sends the client settings to the server
     * while a player is in a world.
     */
    public void broadcastOptions() { broadcasts++; }

    /** How the clouds are drawn: not at all, flat or in 3D. */
    public CloudStatus cloudStatus = CloudStatus.FANCY;

    public CloudStatus getCloudsType() { return cloudStatus; }
}
