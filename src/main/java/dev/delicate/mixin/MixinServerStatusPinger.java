package dev.delicate.mixin;

import dev.delicate.account.ProxyManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.server.network.EventLoopGroupHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerStatusPinger.class)
public abstract class MixinServerStatusPinger {

    // While a proxy is active, legacy pings are only sent to loopback addresses.
    @Inject(method = "pingLegacyServer", at = @At("HEAD"), cancellable = true)
    private void delicateNoDirectPing(
            InetSocketAddress address,
            ServerAddress addr,
            ServerData data,
            EventLoopGroupHolder eventLoopGroup,
            CallbackInfo ci) {
        ProxyManager mgr = ProxyManager.INSTANCE;
        if (mgr.getActiveProxy() == null)
            return;
        InetAddress inetAddress = address.getAddress();

        if (inetAddress == null ? false : inetAddress.isLoopbackAddress()) {
            return;
        }
        ci.cancel();
    }
}
