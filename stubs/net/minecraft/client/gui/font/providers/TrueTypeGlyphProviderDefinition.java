// Stand-in for Minecraft's TrueTypeGlyphProviderDefinition: a "ttf" font provider entry (file, size, oversample, shift, skip).
package net.minecraft.client.gui.font.providers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.font.TrueTypeGlyphProvider;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public record TrueTypeGlyphProviderDefinition(Identifier location, float size, float oversample, Shift shift, String skip) {
    /** Glyph offset in pixels. */
    public record Shift(float x, float y) {
        public static final Shift NONE = new Shift(0f, 0f);
    }

    /** Loads the provider's glyphs from the resources. */
    @FunctionalInterface
    public interface Loader {
        GlyphProvider load(ResourceManager resourceManager) throws IOException;
    }

    /** A provider defined by reference to another font; ttf entries never are. */
    public record Reference(Identifier id) {
    }

    /** Reads "file" (required), "size" (11), "oversample" (1), "shift" ([0, 0]) and "skip" (""). */
    public static final MapCodec<TrueTypeGlyphProviderDefinition> CODEC = new MapCodec<>(new Codec<>() {
        @Override
        public <T> DataResult<TrueTypeGlyphProviderDefinition> parse(DynamicOps<T> ops, T input) {
            if (!(input instanceof JsonObject json)) return DataResult.error("Not a JSON object: " + input);
            JsonElement file = json.get("file");
            if (file == null || !file.isJsonPrimitive()) return DataResult.error("No key file in " + json);
            Identifier location = Identifier.tryParse(file.getAsString());
            if (location == null) return DataResult.error("Not a valid resource location: " + file.getAsString());
            try {
                float size = json.has("size") ? json.get("size").getAsFloat() : 11.0f;
                float oversample = json.has("oversample") ? json.get("oversample").getAsFloat() : 1.0f;
                Shift shift = Shift.NONE;
                if (json.has("shift")) {
                    JsonArray a = json.getAsJsonArray("shift");
                    shift = new Shift(a.get(0).getAsFloat(), a.get(1).getAsFloat());
                }
                // A "skip" given as a list fails here unless it has one entry, while Minecraft
                // accepts a list of strings and joins them.
                String skip = json.has("skip") ? json.get("skip").getAsString() : "";
                return DataResult.success(new TrueTypeGlyphProviderDefinition(location, size, oversample, shift, skip));
            } catch (RuntimeException e) {
                return DataResult.error(e.toString());
            }
        }
    });

    /** The loader reads font/<path> of the file's namespace. */
    public Either<Loader, Reference> unpack() {
        return Either.left(resourceManager -> {
            Identifier fontFile = location.withPath(p -> "font/" + p);
            try (InputStream in = resourceManager.getResource(fontFile)
                    .orElseThrow(() -> new FileNotFoundException(fontFile.toString())).open()) {
                // Shift and skip are ignored when loading here, unlike Minecraft, whose TrueType
                // provider applies both.
                return new TrueTypeGlyphProvider(in.readAllBytes(), size, oversample);
            }
        });
    }
}
