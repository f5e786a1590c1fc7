// Stand-in for Minecraft's Registry (id -> entry lookup, filled in registration order).
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new LinkedHashMap<>();

    public <V extends T> V register(Identifier id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(byId.get(id)); }

    public boolean containsKey(Identifier id) { return byId.containsKey(id); }

    public Set<Identifier> keySet() { return byId.keySet(); }

    public Identifier getKey(T value) { return byValue.get(value); }

    /** The entry registered under the key's id, as a holder. */
    public Optional<Holder.Reference<T>> get(net.minecraft.resources.ResourceKey<T> key) {
        T value = byId.get(key.identifier());
        return value == null ? Optional.empty() : Optional.of(new Holder.Reference<>(key, value));
    }
}
