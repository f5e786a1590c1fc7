// Stand-in for Fabric API's KeyMappingHelper (reads which key or button a KeyMapping is bound to).
package net.fabricmc.fabric.api.client.keymapping.v1;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {}

    public static InputConstants.Key getBoundKeyOf(KeyMapping mapping) { return mapping.getBoundKey(); }
}
