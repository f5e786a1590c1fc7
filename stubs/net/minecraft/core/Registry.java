// Stand-in for Minecraft's Registry (id -> entry lookup, filled in registration order).
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;

public class Registry<T> implements Iterable<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new LinkedHashMap<>();
    /** This registry's own key (null for one made without it); names the entries listElements hands out. */
    private final net.minecraft.resources.ResourceKey<? extends Registry<T>> registryKey;
    private final Map<Identifier, java.util.Set<net.minecraft.tags.TagKey<T>>> tags = new java.util.HashMap<>();

    public Registry() {
        this(null);
    }

    public Registry(net.minecraft.resources.ResourceKey<? extends Registry<T>> registryKey) {
        this.registryKey = registryKey;
    }

    /** Puts the entry [id] into [tag], as the game's tag data does. */
    public void bindTag(net.minecraft.tags.TagKey<T> tag, Identifier id) {
        tags.computeIfAbsent(id, k -> new java.util.HashSet<>()).add(tag);
    }

    /** Every entry, in registration order, as a holder that knows its key and tags. */
    public java.util.stream.Stream<Holder.Reference<T>> listElements() {
        return byId.entrySet().stream().map(e -> new Holder.Reference<>(net.minecraft.resources.ResourceKey.create(registryKey, e.getKey()), e.getValue(),
                tags.getOrDefault(e.getKey(), java.util.Set.of())));
    }

    public <V extends T> V register(Identifier id, V value) {
        // Registering an id again silently replaces its entry here; Minecraft's registry throws on
        // a duplicate key.
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(byId.get(id)); }

    public boolean containsKey(Identifier id) { return byId.containsKey(id); }

    public Set<Identifier> keySet() { return byId.keySet(); }

    public Identifier getKey(T value) { return byValue.get(value); }

    /** The entry's number: its place in registration order; -1 when it isn't registered. */
    public int getId(T value) {
        int i = 0;
        for (T v : byId.values()) { if (v == value) return i; i++; }
        return -1;
    }

    /** The entries in registration order. */
    @Override
    public java.util.Iterator<T> iterator() { return byId.values().iterator(); }

    /** The entry registered under the key's id, as a holder. */
    public Optional<Holder.Reference<T>> get(net.minecraft.resources.ResourceKey<T> key) {
        T value = byId.get(key.identifier());
        return value == null ? Optional.empty() : Optional.of(new Holder.Reference<>(key, value, tags.getOrDefault(key.identifier(), java.util.Set.of())));
    }
}
