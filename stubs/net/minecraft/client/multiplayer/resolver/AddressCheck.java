// Stand-in for Minecraft's AddressCheck (which server addresses may be joined).
package net.minecraft.client.multiplayer.resolver;

public interface AddressCheck {
    boolean isAllowed(ResolvedServerAddress address);

    boolean isAllowed(ServerAddress address);
}
