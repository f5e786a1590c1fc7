// Stand-in for Minecraft's RegistryAccess (a level's data registries, such as enchantments), filled by the host or a test.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    /** The registry under [key]; one not filled yet is empty. */
    /** [ops] that may also look up registry entries (all formats here write entries by id). */
    public <T> net.minecraft.resources.RegistryOps<T> createSerializationContext(com.mojang.serialization.DynamicOps<T> ops) {
        return new net.minecraft.resources.RegistryOps<>(ops);
    }

    /**
     * Creates a missing registry empty; Minecraft throws instead.
     */
    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) registries.computeIfAbsent(key, k -> new Registry<>(key));
    }
}
