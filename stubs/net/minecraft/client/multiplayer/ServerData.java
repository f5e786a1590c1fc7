// Stand-in for Minecraft's ServerData: the name and address of the server the client is on.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;

    /** Where the entry came from: the local network, a Realm, or typed/listed. */
    public enum Type { LAN, REALM, OTHER }

    public Type type = Type.OTHER;

    public ServerData(String name, String ip, Type type) {
        this(name, ip);
        this.type = type;
    }

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
