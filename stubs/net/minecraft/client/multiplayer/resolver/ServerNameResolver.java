// Stand-in for Minecraft's ServerNameResolver (looks up a server address before joining).
package net.minecraft.client.multiplayer.resolver;

public class ServerNameResolver {
    /** The client's resolver; no server address is blocked. */
    public static final ServerNameResolver DEFAULT = new ServerNameResolver(new AddressCheck() {
        @Override
        public boolean isAllowed(ResolvedServerAddress address) { return true; }

        @Override
        public boolean isAllowed(ServerAddress address) { return true; }
    });

    private final AddressCheck addressCheck;

    public ServerNameResolver(AddressCheck addressCheck) {
        this.addressCheck = addressCheck;
    }

    /** Looks up the host's address; empty when it is not found or the address check refuses it. */
    public java.util.Optional<ResolvedServerAddress> resolveAddress(ServerAddress address) {
        if (!addressCheck.isAllowed(address)) return java.util.Optional.empty();
        try {
            // Only the host name is looked up here, unlike Minecraft, which tries a DNS SRV record
            // first.
            ResolvedServerAddress resolved = ResolvedServerAddress.from(new java.net.InetSocketAddress(java.net.InetAddress.getByName(address.getHost()), address.getPort()));
            return addressCheck.isAllowed(resolved) ? java.util.Optional.of(resolved) : java.util.Optional.empty();
        } catch (java.net.UnknownHostException e) {
            return java.util.Optional.empty();
        }
    }
}
