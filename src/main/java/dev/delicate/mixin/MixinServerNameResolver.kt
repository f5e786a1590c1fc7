/*
 * Hands address resolution to ProxiedDnsResolver whenever ProxyManager returns a proxy for the
 * host, passing along the resolver's own address check through the accessor. Hosts with no proxy
 * fall through to the vanilla lookup.
 */
package dev.delicate.mixin

import dev.delicate.account.ProxiedDnsResolver
import dev.delicate.account.ProxyManager
import dev.delicate.mixin.accessor.ServerNameResolverAccessor
import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress
import net.minecraft.client.multiplayer.resolver.ServerAddress
import net.minecraft.client.multiplayer.resolver.ServerNameResolver
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable
import java.util.Optional

/** Intercepts hostname resolution when the target host has a proxy configured. */
@Mixin(ServerNameResolver::class)
abstract class MixinServerNameResolver {

    @Inject(method = ["resolveAddress"], at = [At("HEAD")], cancellable = true)
    private fun delicateResolveThroughProxy(address: ServerAddress, cir: CallbackInfoReturnable<Optional<ResolvedServerAddress>>) {
        val proxy = ProxyManager.getProxyForHost(address.host) ?: return
        // The cast works at run time because the accessor interface is mixed into the same target
        // class.
        val resolver = this as ServerNameResolverAccessor
        // Setting the return value on a cancellable callback ends resolveAddress with this
        // Optional, so vanilla's lookup is skipped even when the Optional is empty.
        cir.returnValue = ProxiedDnsResolver.resolve(proxy, address, resolver.delicateAddressCheck())
    }
}
