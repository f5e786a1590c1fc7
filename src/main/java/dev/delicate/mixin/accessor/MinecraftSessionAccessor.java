package dev.delicate.mixin.accessor;

import com.mojang.authlib.minecraft.UserApiService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ProfileKeyPairManager;
import net.minecraft.client.multiplayer.chat.report.ReportingContext;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Minecraft.class)
public interface MinecraftSessionAccessor {
    @Mutable
    @Accessor("user")
    void delicateSetUser(@NotNull User value);

    @Mutable
    @Accessor("userApiService")
    void delicateSetUserApiService(@NotNull UserApiService value);

    @Mutable
    @Accessor("profileKeyPairManager")
    void delicateSetProfileKeyPairManager(@NotNull ProfileKeyPairManager value);

    @Accessor("reportingContext")
    void delicateSetReportingContext(@NotNull ReportingContext value);
}
