package dev.delicate.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import dev.delicate.account.ProxyManager;
import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import java.net.InetAddress;
import net.minecraft.network.Connection;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// In Java: Connection.connect is static, and a static injector in a Kotlin companion object leaves a public
// Companion field, which Mixin refuses; MixinConnection holds the connection's other hooks.
@Mixin(Connection.class)
public abstract class MixinConnectionProxy {
    /** The game's channel goes to the proxy in use, which carries it to the server. */
    @WrapOperation(method = "connect", at = @At(value = "INVOKE",
        target = "Lio/netty/bootstrap/Bootstrap;connect(Ljava/net/InetAddress;I)Lio/netty/channel/ChannelFuture;"))
    private static ChannelFuture delicate$connectThroughProxy(Bootstrap bootstrap, InetAddress address, int port,
                                                              Operation<ChannelFuture> original) {
        // ProxyManager gets the bootstrap, address and port unchanged. The lambda runs the game's
        // own Bootstrap.connect with the same arguments; ProxyManager decides whether to call it.
        return ProxyManager.INSTANCE.connect(bootstrap, address, port, () -> original.call(bootstrap, address, port));
    }
}
