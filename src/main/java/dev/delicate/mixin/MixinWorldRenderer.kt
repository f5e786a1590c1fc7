package dev.delicate.mixin

import com.mojang.blaze3d.resource.GraphicsResourceAllocator
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.renderpearl.api.buffers.GpuBufferSlice

import dev.delicate.module.ModuleRegistry
import dev.delicate.module.runSafely
import dev.delicate.module.modules.combat.KillAura
import dev.delicate.module.modules.render.BlockHighlightModule
import dev.delicate.module.modules.render.ChamsModule
import dev.delicate.module.modules.render.EspModule
import dev.delicate.module.modules.render.ItemGlowModule
import dev.delicate.module.modules.render.SearchModule
import dev.delicate.render.ViewState
import dev.delicate.render.SkyOverShaders
import dev.delicate.render.FrustumHolder
import dev.delicate.render.effect.ChamsEffect
import dev.delicate.render.effect.RenderEffects
import dev.delicate.render.gpu.BoxMesh

import net.minecraft.client.renderer.LevelRenderer
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.state.level.CameraRenderState
import net.minecraft.client.renderer.state.level.LevelRenderState

import org.joml.Vector4f
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

// targets LevelRenderer
@Mixin(LevelRenderer::class)
abstract class MixinWorldRenderer {

  /**
   * Runs before the level is drawn, so the view state, the captured frame and the frustum are
   * current for every draw later in this frame.
   */
  @Inject(method = ["render"], at = [At("HEAD")])
  private fun onRender(
    graphicsResourceAllocator: GraphicsResourceAllocator,
    depthFar: Boolean,
    worldRenderState: CameraRenderState,
    bufferSlice: GpuBufferSlice,
    vector: Vector4f,
    fog: Boolean,
    shouldServeTripwire: Boolean,
    ci: CallbackInfo,
  ) {
    // update the view state before the world is rendered
    val matrix = worldRenderState.viewRotationMatrix
    ViewState.update(worldRenderState, matrix)
    // The buffer slice and vector captured here are what drawOverShaders uses in the RETURN hook,
    // so this must run first each frame.
    SkyOverShaders.captureFrame(bufferSlice, vector)
    // hold the camera frustum for the draw methods
    FrustumHolder.frustum = worldRenderState.cullFrustum
  }

  /**
   * Runs after the game has finished drawing the level, so module boxes and effects land on top of
   * the world.
   */
  @Inject(method = ["render"], at = [At("RETURN")])
  private fun onRenderReturn(
    allocator: GraphicsResourceAllocator,
    depthFar: Boolean,
    worldRenderState: CameraRenderState,
    bufferSlice: GpuBufferSlice,
    vector: Vector4f,
    fog: Boolean,
    outlineEntities: Boolean,
    ci: CallbackInfo,
  ) {
    // The sky pass and the shared box flush run before the module draws below, which then add
    // their own output.
    SkyOverShaders.drawOverShaders()
    // flush the shared box batch
    BoxMesh.drawAll()
    // modules draw their boxes once the game has finished drawing the world
    ModuleRegistry.findModuleByClass(SearchModule::class.java)
      ?.runSafely { it.drawBoxes() }
    // draw esp boxes
    ModuleRegistry.findModuleByClass(EspModule::class.java)
      ?.runSafely { it.renderSilhouettes() }
    // update the chams screen effects
    ModuleRegistry.findModuleByClass(ChamsModule::class.java)?.runSafely { it.updateEffects() }
    // item glow
    ModuleRegistry.findModuleByClass(ItemGlowModule::class.java)?.runSafely { it.renderGlow() }
    // kill aura target glow
    ModuleRegistry.findModuleByClass(KillAura::class.java)?.runSafely { it.applyShaderGlow() }
  }

  /**
   * At TAIL the vanilla entities are already submitted, so the extra entities and the chams join
   * the same collector.
   */
  @Inject(method = ["submitEntities"], at = [At("TAIL")])
  private fun onSubmitEntities(
    matrices: PoseStack,
    renderStates: LevelRenderState,
    queue: SubmitNodeCollector,
    ci: CallbackInfo,
  ) {
    // add entities we want to draw like chams / item draw strategy
    RenderEffects.addEntities(renderStates)

    // chams over the submitted entities
    ChamsEffect.render(renderStates, SkyOverShaders.wrapCollector(queue))
  }

  @Inject(method = ["submitBlockOutline"], at = [At("HEAD")], cancellable = true)
  private fun onSubmitBlockOutline(
    matrices: PoseStack,
    collector: SubmitNodeCollector,
    cameraState: LevelRenderState,
    ci: CallbackInfo,
  ) {
    // the block highlight module can hide the vanilla outline
    val hide = ModuleRegistry.findModuleByClass(BlockHighlightModule::class.java)
      ?.runSafely { it.shouldHideVanilla() } == true
    // A missing module, or a throw inside shouldHideVanilla, gives null rather than true, so the
    // vanilla outline is kept.
    if (hide) {
      // Cancelling at HEAD skips the vanilla outline for this frame only.
      ci.cancel()
    }
  }
}
