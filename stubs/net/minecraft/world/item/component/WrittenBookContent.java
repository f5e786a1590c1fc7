// Stand-in for Minecraft's WrittenBookContent (a signed book: title, author and its pages as text).
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;

public record WrittenBookContent(Filterable<String> title, String author, List<Filterable<Component>> pages) {}
