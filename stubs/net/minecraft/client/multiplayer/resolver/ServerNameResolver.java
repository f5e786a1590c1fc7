// Stand-in for Minecraft's ServerNameResolver (looks up a server address before joining).
package net.minecraft.client.multiplayer.resolver;

public class ServerNameResolver {
    private final AddressCheck addressCheck;

    public ServerNameResolver(AddressCheck addressCheck) {
        this.addressCheck = addressCheck;
    }
}
