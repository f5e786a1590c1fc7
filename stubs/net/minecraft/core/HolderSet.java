// Stand-in for Minecraft's HolderSet (a set of registry entries, such as the damage types a tag names).
package net.minecraft.core;

import java.util.List;

public interface HolderSet<T> {
    boolean contains(Holder<T> holder);

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) {
        List<Holder<T>> list = List.of(holders);
        return holder -> {
            for (Holder<T> h : list) if (h.value() == holder.value()) return true;
            return false;
        };
    }
}
