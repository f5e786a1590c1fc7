// Stand-in for authlib's UserApiService (the signed-in player's account services).
package com.mojang.authlib.minecraft;

public interface UserApiService {
    /** The service of an offline session: no account behind it. */
    UserApiService OFFLINE = new UserApiService() {};
}
