// Stand-in for DataFixerUpper's JsonOps: the Gson JSON format for codecs.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/**
 * Writing throws here.
 */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }
}
