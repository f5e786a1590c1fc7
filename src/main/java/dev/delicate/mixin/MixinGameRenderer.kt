package dev.delicate.mixin

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation
import com.mojang.blaze3d.vertex.PoseStack
import dev.delicate.gui.font.GuiFontScaler
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.player.NoEntityTraceModule
import dev.delicate.module.modules.render.EspModule
import dev.delicate.module.modules.render.HandChamsModule
import dev.delicate.module.modules.render.NoRenderModule
import dev.delicate.module.modules.render.ViewModelModule
import dev.delicate.module.modules.render.ZoomModule
import dev.delicate.module.safeCall
import dev.delicate.module.safeValue
import dev.delicate.render.MatrixHolder
import dev.delicate.render.effect.RenderEffects
import dev.delicate.render.gpu.FrameTicker
import dev.delicate.render.SkyOverShaders
import net.minecraft.client.Camera
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.state.level.CameraRenderState
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState
import net.minecraft.client.renderer.state.level.PlayerRenderState
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.HitResult
import org.joml.Matrix3f
import org.joml.Matrix4f
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.Shadow
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(GameRenderer::class)
abstract class MixinGameRenderer {
    @Shadow
    protected abstract fun bobView(state: CameraRenderState, poseStack: PoseStack)

    @Shadow
    protected abstract fun bobHurt(state: CameraRenderState, poseStack: PoseStack)

    /**
     * Wraps the hands dispatch. When HandChams (or, failing that, Esp) supplies a
     * colour, the hands are submitted again into the outline pass using the
     * matrices captured before vanilla's dispatch.
     */
    @WrapOperation(
        method = ["renderItemInHand"],
        at = [At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/FirstPersonHandsAndItemsRenderer;submitHandsWithItems(FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/PlayerRenderState;Lnet/minecraft/client/renderer/state/level/FirstPersonHandsAndItemsRenderState;)V",
        )],
        require = 0,
    )
    private fun onSubmitHands(
        renderer: FirstPersonHandsAndItemsRenderer,
        partialTick: Float,
        matrix: PoseStack,
        collector: SubmitNodeCollector,
        playerRenderState: PlayerRenderState,
        handsState: FirstPersonHandsAndItemsRenderState,
        op: Operation<Void>,
    ) {
        val handChams = ModuleRegistry.findModuleByClass(HandChamsModule::class.java)
        // HandChams' colour wins. Esp's hand colour is used only when HandChams is missing or gives
        // null, and a null result skips the outline replay entirely.
        val argb = handChams?.safeValue { getOutlineArgb() }
            ?: ModuleRegistry.findModuleByClass(EspModule::class.java)?.safeValue { getHandColor() }
        // Capture detached copies of the matrices before vanilla dispatch.
        val modelView = if (argb != null) Matrix4f(matrix.last().pose()) else null
        val normal = if (argb != null) Matrix3f(matrix.last().normal()) else null

        op.call(renderer, partialTick, matrix, collector, playerRenderState, handsState)

        // modelView and normal are non-null exactly when argb is; the extra checks are there so
        // Kotlin can smart-cast them.
        if (argb != null && modelView != null && normal != null) {
            RenderEffects.submitOutline(argb) { storage ->
                SkyOverShaders.runHandPass {
                    // A fresh stack seeded with the copies, so the second submission starts from
                    // the same transform as vanilla's and never touches the live stack.
                    val ps = PoseStack()
                    ps.last().pose().set(modelView)
                    ps.last().normal().set(normal)
                    renderer.submitHandsWithItems(
                        partialTick,
                        ps,
                        storage as net.minecraft.client.renderer.SubmitNodeCollector,
                        playerRenderState,
                        handsState,
                    )
                }
            }
        }
    }

    /**
     * After vanilla's hands+items pass, draw the hands' outline or ESP's overlay silhouettes.
     */
    @Inject(method = ["renderItemInHand"], at = [At("TAIL")], require = 0)
    private fun onRenderItemInHand(info: CallbackInfo) {
        val handChams = ModuleRegistry.findModuleByClass(HandChamsModule::class.java)
        // Same priority as onSubmitHands: outlines when HandChams gives a colour, otherwise Esp's
        // overlay silhouettes. Change both together.
        if (handChams?.safeValue { getOutlineArgb() } != null) {
            handChams.safeCall { renderOutline() }
        } else {
            ModuleRegistry.findModuleByClass(EspModule::class.java)?.safeCall { renderOverlaySilhouettes() }
        }
    }

    /**
     * Ticks the GPU frame counter on every rendered frame.
     */
    @Inject(method = ["render"], at = [At("HEAD")])
    private fun onRenderFrame(info: CallbackInfo) {
        // HEAD of render runs once per frame, before any level or GUI drawing.
        FrameTicker.tick()
    }

    /**
     * Restore the [GuiFontScaler] override back to inactive once world-render
     * finishes. The matching push lives in [onRenderWorld].
     */
    @Inject(method = ["renderLevel"], at = [At("RETURN")])
    private fun onRenderWorldEnd(info: CallbackInfo) {
        // A RETURN injection runs only on a normal return, so if renderLevel throws, the override
        // stays active until the next frame clears it.
        GuiFontScaler.overrideActive = false
    }

    /**
     * Arms the [GuiFontScaler] override and captures the bobbed model-view and
     * projection matrices into [MatrixHolder].
     */
    @Inject(method = ["renderLevel"], at = [At("HEAD")])
    private fun onRenderWorld(info: CallbackInfo) {
        GuiFontScaler.overrideActive = true
        val mc = Minecraft.getInstance()
        val cameraState = mc.gameRenderer.gameRenderState().levelRenderState.cameraRenderState

        // MatrixHolder capture.
        val stack = PoseStack()
        // The stack starts as identity and receives only the hurt shake and walk bob. These calls
        // reach the real methods, so the NoRender cancellations below apply here too.
        bobHurt(cameraState, stack)
        // Walk bob follows the view-bobbing option; hurt shake is always applied.
        if (mc.options.bobView().get()) {
            bobView(cameraState, stack)
        }
        val projection = cameraState.viewRotationMatrix
        // Must come before the next statement, because pose().invert() there inverts this same
        // matrix in place.
        MatrixHolder.modelView.set(stack.last().pose())
        // Stores inverse(viewRotationMatrix) * inverse(bob) * viewRotationMatrix. set() copies
        // first, so the camera's own matrix is never inverted.
        MatrixHolder.projection.set(projection)
            .invert()
            .mul(stack.last().pose().invert())
            .mul(projection)
    }

    /**
     * ViewModel's Hand FOV: the field of view the hands are drawn with.
     */
    @Inject(method = ["getFov"], at = [At("RETURN")], cancellable = true)
    private fun onGetFov(camera: Camera, partialTick: Float, useFovSetting: Boolean, cir: CallbackInfoReturnable<Float>) {
        if (useFovSetting) return
        val viewModel = ModuleRegistry.findModuleByClass(ViewModelModule::class.java)?.takeIf { it.isEnabled } ?: return
        viewModel.safeValue { getHandFovOverride() }?.let { cir.returnValue = it }
    }

    /** Zoom: the world's field of view over the eased zoom level. */
    @Inject(method = ["getFov"], at = [At("RETURN")], cancellable = true)
    private fun onGetWorldFov(camera: Camera, partialTick: Float, useFovSetting: Boolean, cir: CallbackInfoReturnable<Float>) {
        if (!useFovSetting) return
        val zoom = ModuleRegistry.findModuleByClass(ZoomModule::class.java) ?: return
        safeCall(zoom) { apply(cir.returnValue) }?.let { cir.returnValue = it }
    }

    /**
     * NoRender: suppress hurt-camera shake.
     */
    @Inject(method = ["bobHurt"], at = [At("HEAD")], cancellable = true)
    private fun onBobHurt(cameraState: CameraRenderState, stack: PoseStack, info: CallbackInfo) {
        // With no instance the hurt shake runs as normal.
        val m = NoRenderModule.instance ?: return
        if (m.isActive(m.hurtCam)) info.cancel()
    }

    /**
     * NoRender: suppress walk-bob camera oscillation.
     */
    @Inject(method = ["bobView"], at = [At("HEAD")], cancellable = true)
    private fun onBobView(cameraState: CameraRenderState, stack: PoseStack, info: CallbackInfo) {
        val m = ModuleRegistry.findModuleByClass(NoRenderModule::class.java) ?: return
        if (m.isEnabled && m.bobbing.value) info.cancel()
    }

    /** The crosshair pick: NoEntityTrace looks past the entity hit, to the block behind it. */
    @Inject(
        method = ["pick(Lnet/minecraft/world/entity/Entity;DDF)Lnet/minecraft/world/phys/HitResult;"],
        at = [At("RETURN")],
        cancellable = true,
    )
    private fun onPick(entity: Entity, blockRange: Double, entityRange: Double, partialTicks: Float, cir: CallbackInfoReturnable<HitResult>) {
        val player = Minecraft.getInstance().player ?: return
        NoEntityTraceModule.clipThroughEntities(player, cir.returnValue, entity, partialTicks)?.let { cir.returnValue = it }
    }
}
