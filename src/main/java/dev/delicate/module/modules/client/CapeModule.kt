/*
 * Draws a cape from a PNG chosen in the Cape setting on the local player or on every avatar.
 * Enabling the module clears CapeManager's textures and reloads the list of cape names. If "None"
 * is the only choice, it tells the player where to put a file. applyCape edits an
 * AvatarRenderState by replacing its PlayerSkin with one that uses the chosen texture.
 */
package dev.delicate.module.modules.client

import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.CapeManager
import net.minecraft.client.renderer.entity.state.AvatarRenderState
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.Avatar
import net.minecraft.world.entity.player.PlayerSkin

class CapeModule : Module("Cape", "Wears a custom cape from a PNG in config/delicate/capes", ModuleCategory.CLIENT) {
    val capeSetting = enumSetting("Cape", CapeManager.listCapeNames(), 0, "Which PNG in config/delicate/capes to wear")
    val applyToSetting = enumSetting("Apply To", listOf("Self", "Everyone"), 0, "Who is given the cape")
    val replaceRealSetting = boolSetting("Replace Real", "Override a cape the player already has", true)
    val elytraSetting = boolSetting("Elytra", "Use the same texture for the elytra", false)

    override fun onEnable() {
        refreshCapes()
        val selection = capeSetting.options
        // A list that holds only "None" means no cape files were found.
        if (selection.size == 1 && selection[0] == "None") {
            mc.player?.sendSystemMessage(Component.literal("Cape: drop a 64x32 cape PNG in ${CapeManager.capesDir.path}, then toggle this back on"))
        }
    }

    private fun refreshCapes() {
        CapeManager.clearTextures()
        capeSetting.setOptions(CapeManager.listCapeNames())
    }

    fun applyCape(avatar: Avatar, state: AvatarRenderState) {
        if (!isTargeted(avatar)) return
        val skin = state.skin
        // With Replace Real off, an avatar that already has a cape keeps it.
        if (!replaceRealSetting.value && skin.cape() != null) return
        // If no texture is returned for the selected name, the render state is left untouched.
        val texture = CapeManager.getCapeTexture(capeSetting.selected) ?: return
        // Body, model and secure flag are copied from the old skin, and only the cape and, if
        // chosen, the elytra change.
        state.skin = PlayerSkin(skin.body(), texture, if (elytraSetting.value) texture else skin.elytra(), skin.model(), skin.secure())
        state.showCape = true
    }

    private fun isTargeted(avatar: Avatar): Boolean {
        if (applyToSetting.selected == "Everyone") return true
        // With no local player, the Self mode matches nobody.
        val player = mc.player ?: return false
        return avatar.getUUID() == player.getUUID()
    }
}
