// Stand-in for Fabric Loader's Mixin service bootstrap: names the host's service.
package net.fabricmc.loader.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class MixinHostServiceBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "Delicate host"; }
    @Override public String getServiceClassName() { return MixinHostService.class.getName(); }
    @Override public void bootstrap() {}
}
