// Stand-in for Minecraft's FeatureRenderDispatcher: prepares a storage's submits for drawing (draws nothing; closing the frame empties the storage).
package net.minecraft.client.renderer.feature;

import com.mojang.renderpearl.api.commands.RenderPass;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;

public class FeatureRenderDispatcher {
    public FeatureRenderDispatcher(RenderBuffers buffers, ModelManager models, AtlasManager atlases, Font font, GameRenderState state) {
    }

    public PreparedFrame prepareFrame(SubmitNodeStorage storage) {
        return new PreparedFrame(storage);
    }

    /** The submits made ready for one frame. */
    public static final class PreparedFrame implements AutoCloseable {
        private final SubmitNodeStorage storage;

        PreparedFrame(SubmitNodeStorage storage) {
            this.storage = storage;
        }

        public boolean isEmpty() {
            return storage.isEmpty();
        }

        public void executeSolid(RenderPass pass) {
        }

        public void executeTranslucent(RenderPass pass) {
        }

        public void executeSeeThrough(RenderPass pass) {
        }

        public void executeAlwaysOnTop(RenderPass pass) {
        }

        @Override
        public void close() {
            storage.clear();
        }
    }
}
