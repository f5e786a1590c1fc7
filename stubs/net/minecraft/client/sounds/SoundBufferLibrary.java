// Stand-in for Minecraft's SoundBufferLibrary: loads sound files through a resource provider.
package net.minecraft.client.sounds;

import net.minecraft.server.packs.resources.ResourceProvider;

public class SoundBufferLibrary {
    private final ResourceProvider resourceManager;

    public SoundBufferLibrary(ResourceProvider resourceManager) {
        this.resourceManager = resourceManager;
    }
}
