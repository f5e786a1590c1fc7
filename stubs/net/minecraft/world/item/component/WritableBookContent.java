// Stand-in for Minecraft's WritableBookContent: the pages written in a book and quill.
package net.minecraft.world.item.component;

import java.util.List;

public record WritableBookContent(List<net.minecraft.server.network.Filterable<String>> pages) {
    public static final WritableBookContent EMPTY = new WritableBookContent(List.of());
}
