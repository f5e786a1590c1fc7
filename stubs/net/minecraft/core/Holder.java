// Stand-in for Minecraft's Holder (a reference to a registry entry, or a bare value).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    /** The key of a registered entry; a bare value has none. */
    default java.util.Optional<ResourceKey<T>> unwrapKey() {
        return this instanceof Reference<T> r ? java.util.Optional.of(r.key()) : java.util.Optional.empty();
    }

    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(key::equals).orElse(false);
    }

    /** Whether a registered entry is in [tag]; a bare value is in none. */
    default boolean is(net.minecraft.tags.TagKey<T> tag) {
        return this instanceof Reference<T> r && r.tags.contains(tag);
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
    }

    /** An entry registered under a key; two references to the same value are equal. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private final java.util.Set<net.minecraft.tags.TagKey<T>> tags;

        public Reference(ResourceKey<T> key, T value) {
            this(key, value, java.util.Set.of());
        }

        public Reference(ResourceKey<T> key, T value, java.util.Set<net.minecraft.tags.TagKey<T>> tags) {
            this.key = key;
            this.value = value;
            this.tags = tags;
        }

        public ResourceKey<T> key() { return key; }

        @Override
        public T value() { return value; }

        @Override
        public boolean equals(Object o) {
            return o instanceof Holder<?> h && h.value() == value;
        }

        @Override
        public int hashCode() { return System.identityHashCode(value); }

        @Override
        public String toString() { return "Reference{" + key + "}"; }
    }
}
