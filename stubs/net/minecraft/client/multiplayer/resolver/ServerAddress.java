// Stand-in for Minecraft's ServerAddress (a server's host and port as typed).
package net.minecraft.client.multiplayer.resolver;

public class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * "host", "host:port" or "[ipv6]:port"; the port defaults to 25565. Null when the text is not
     * an address (empty host, spaces, a port that is not a number in 1..65535).
     */
    private static ServerAddress parse(String text) {
        String host = text;
        String port = null;
        if (text.startsWith("[")) {
            int end = text.indexOf(']');
            if (end < 0) return null;
            host = text.substring(1, end);
            String rest = text.substring(end + 1);
            if (!rest.isEmpty()) {
                if (!rest.startsWith(":")) return null;
                port = rest.substring(1);
            }
        } else if (text.indexOf(':') >= 0 && text.indexOf(':') == text.lastIndexOf(':')) {
            host = text.substring(0, text.indexOf(':'));
            port = text.substring(text.indexOf(':') + 1);
        }
        if (host.isEmpty() || host.chars().anyMatch(Character::isWhitespace)) return null;
        int number = 25565;
        if (port != null) {
            try {
                number = Integer.parseInt(port);
            } catch (NumberFormatException e) {
                return null;
            }
            if (number < 1 || number > 65535) return null;
        }
        return new ServerAddress(host, number);
    }

    public static boolean isValidAddress(String text) { return parse(text) != null; }

    /** The address in the text; text that is not one gives host "server.invalid". */
    public static ServerAddress parseString(String text) {
        ServerAddress address = parse(text);
        return address != null ? address : new ServerAddress("server.invalid", 25565);
    }

    public String getHost() { return host; }

    public int getPort() { return port; }
}
