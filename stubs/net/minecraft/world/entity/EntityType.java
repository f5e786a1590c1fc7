// Stand-in for Minecraft's EntityType (the kind of an entity).
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {

    private static final java.util.Map<Class<?>, EntityType<?>> BY_CLASS = new java.util.concurrent.ConcurrentHashMap<>();

    private final net.minecraft.network.chat.Component description;

    public EntityType(String name) {
        // The description is literal text here, unlike Minecraft's translatable one.
        this.description = net.minecraft.network.chat.Component.literal(name);
    }

    public net.minecraft.network.chat.Component getDescription() { return description; }

    /** Ticks between the server's position updates for entities of this kind. */
    public int updateInterval() { return 1; }

    /**
     * The kind of an entity class: the nearest class of the world's entity packages (a client-side
     * player is a Player), named by its words without the Entity suffix, e.g. "Falling Block".
     */
    public static EntityType<?> of(Class<? extends Entity> type) {
        Class<?> c = type;
        while (c.getSuperclass() != null && !c.getPackageName().startsWith("net.minecraft.world.entity")) c = c.getSuperclass();
        return BY_CLASS.computeIfAbsent(c, k -> {
            String simple = k.getSimpleName();
            if (simple.endsWith("Entity") && simple.length() > "Entity".length()) simple = simple.substring(0, simple.length() - "Entity".length());
            return new EntityType<>(simple.replaceAll("(?<=[a-z])(?=[A-Z])", " "));
        });
    }
}
