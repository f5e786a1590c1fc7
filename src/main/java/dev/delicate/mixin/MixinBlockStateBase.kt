/*
 * Hooks block-state queries for rendering and collision. With x-ray on, unlisted blocks become
 * invisible and, if the glow setting is on, listed blocks render as emissive. Collision shape is
 * delegated to CollisionsModule whether or not x-ray is enabled.
 */
package dev.delicate.mixin

import dev.delicate.module.FaultHandler
import dev.delicate.module.modules.render.XRayModule
import dev.delicate.module.modules.world.CollisionsModule
import net.minecraft.core.BlockPos
import net.minecraft.world.level.BlockGetter
import net.minecraft.world.level.block.RenderShape
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.shapes.CollisionContext
import net.minecraft.world.phys.shapes.VoxelShape
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(BlockBehaviour.BlockStateBase::class)
abstract class MixinBlockStateBase {
    /**
     * Listed blocks keep their vanilla shape, and only unlisted ones are hidden.
     */
    @Inject(method = ["getRenderShape"], at = [At("HEAD")], cancellable = true)
    private fun onGetRenderShape(cir: CallbackInfoReturnable<RenderShape>) {
        val xRay = XRayModule.instance ?: return
        if (!xRay.isEnabled) return
        val block = (this as BlockState).block
        val shouldKeep = try {
            xRay.isListedBlock(block)
        } catch (t: Throwable) {
            FaultHandler.handle(xRay, t)
            null
        }
        // The comparison is against false, so a failed lookup (null) does not hide the block.
        if (shouldKeep == false) {
            cir.returnValue = RenderShape.INVISIBLE
        }
    }

    @Inject(method = ["emissiveRendering"], at = [At("HEAD")], cancellable = true)
    private fun onEmissiveRendering(cir: CallbackInfoReturnable<Boolean>) {
        val xRay = XRayModule.instance ?: return
        // Glow needs both the module and its glow setting enabled.
        if (!xRay.isEnabled || !xRay.glow.value) return
        val block = (this as BlockState).block
        val shouldGlow = try {
            xRay.isListedBlock(block)
        } catch (t: Throwable) {
            FaultHandler.handle(xRay, t)
            null
        }
        // Non-listed blocks and failed lookups keep vanilla emissive behaviour.
        if (shouldGlow == true) {
            cir.returnValue = true
        }
    }

    @Inject(
        method = [
            "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
        ],
        at = [At("HEAD")],
        cancellable = true,
    )
    /**
     * The full descriptor targets the context-taking overload of getCollisionShape.
     */
    private fun onGetCollisionShape(
        getter: BlockGetter,
        pos: BlockPos,
        context: CollisionContext,
        cir: CallbackInfoReturnable<VoxelShape>,
    ) {
        // A null result means the module has no override, and the vanilla shape is kept.
        CollisionsModule.getCollisionShape(this as BlockState, getter, pos, context)?.let {
            cir.returnValue = it
        }
    }
}
