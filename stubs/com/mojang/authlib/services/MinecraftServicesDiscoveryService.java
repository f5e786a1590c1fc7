// Stand-in for authlib's Minecraft services discovery (makes the account service for a token).
package com.mojang.authlib.services;

import com.mojang.authlib.minecraft.UserApiService;
import java.net.Proxy;

public class MinecraftServicesDiscoveryService {
    private final Proxy proxy;

    private MinecraftServicesDiscoveryService(Proxy proxy) {
        this.proxy = proxy;
    }

    public static MinecraftServicesDiscoveryService create(Proxy proxy, boolean staging) {
        return new MinecraftServicesDiscoveryService(proxy);
    }

    /** An account service bound to the access token; it calls nothing here. */
    public UserApiService createUserApiService(String accessToken) {
        return new TokenService(accessToken);
    }

    public static final class TokenService implements UserApiService {
        public final String accessToken;

        TokenService(String accessToken) {
            this.accessToken = accessToken;
        }
    }
}
