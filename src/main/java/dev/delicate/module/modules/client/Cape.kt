/*
 * Lets the user pick a cape PNG, choose whether it goes on themselves or on everyone, decide
 * whether it overrides existing capes, and optionally reuse it as the elytra. Enabling the module
 * rescans the folder and refreshes the picker. `apply` then edits one avatar's render state by
 * swapping in a new skin record and forcing the cape on.
 */
package dev.delicate.module.modules.client

import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.util.CapeTextures
import net.minecraft.client.renderer.entity.state.AvatarRenderState
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.Avatar
import net.minecraft.world.entity.player.PlayerSkin

/**
 * Draws a custom cape from a PNG dropped in [CapeTextures.folder], over whatever
 * cape the player already has, or in place of it.
 */
class Cape : Module(
    name = "Cape",
    description = "Wears a custom cape from a PNG in config/delicate/capes",
    category = Category.CLIENT,
) {

    val file = enum("Cape", CapeTextures.names(), description = "Which PNG in config/delicate/capes to wear")
    val applyTo = enum("Apply To", listOf("Self", "Everyone"), description = "Who is given the cape")
    val replaceReal = bool(
        "Replace Real",
        description = "Override a cape the player already has",
        default = true,
    )
    val elytra = bool("Elytra", description = "Use the same texture for the elytra", default = false)

    override fun onEnable() {
        refresh()
        // A list holding only "None" prompts a chat hint, which is skipped when there is no
        // player.
        if (file.values.let { it.size == 1 && it[0] == "None" }) {
            mc.player?.sendSystemMessage(
                Component.literal("Cape: drop a 64x32 cape PNG in ${CapeTextures.folder().path}, then toggle this back on"),
            )
        }
    }

    /** Rediscover the folder, so PNGs added since are offered. */
    private fun refresh() {
        // Invalidating first makes the names handed to the picker come from a fresh look at the
        // folder.
        CapeTextures.invalidate()
        file.replaceValues(CapeTextures.names())
    }

    /** Override the skin's cape on [state]. */
    fun apply(entity: Avatar, state: AvatarRenderState) {
        if (!appliesTo(entity)) return

        val skin = state.skin
        // With Replace Real off, an existing cape is kept and only cape-less avatars get the
        // custom one.
        if (!replaceReal.value && skin.cape() != null) return

        // If the selected name yields no asset, the render state is left untouched.
        val texture = CapeTextures.asset(file.current) ?: return
        state.skin = PlayerSkin(
            skin.body(),
            texture,
            if (elytra.value) texture else skin.elytra(),
            skin.model(),
            skin.secure(),
        )
        state.showCape = true
    }

    private fun appliesTo(entity: Avatar): Boolean {
        if (applyTo.current == "Everyone") return true
        // In Self mode, having no local player means no one gets the cape; otherwise avatars are
        // matched by UUID.
        val self = mc.player ?: return false
        return entity.uuid == self.uuid
    }
}
