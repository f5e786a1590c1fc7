// Stand-in for Mojang's UndashedUuid (UUIDs written without dashes).
package com.mojang.util;

import java.util.UUID;

public final class UndashedUuid {
    private UndashedUuid() {}

    /** Reads a UUID written with or without dashes. */
    public static UUID fromStringLenient(String text) {
        String hex = text.replace("-", "");
        if (hex.length() != 32) throw new IllegalArgumentException("Invalid UUID string: " + text);
        return new UUID(Long.parseUnsignedLong(hex.substring(0, 16), 16), Long.parseUnsignedLong(hex.substring(16), 16));
    }
}
