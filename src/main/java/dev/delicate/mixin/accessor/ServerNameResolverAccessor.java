package dev.delicate.mixin.accessor;

import net.minecraft.client.multiplayer.resolver.AddressCheck;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerNameResolver.class)
public interface ServerNameResolverAccessor {
    /**
     * Exposes the resolver's address check so it can be read outside ServerNameResolver.
     */
    @Accessor("addressCheck")
    @NotNull AddressCheck delicateAddressCheck();
}
