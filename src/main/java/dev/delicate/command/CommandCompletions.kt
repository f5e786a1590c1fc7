package dev.delicate.command

import dev.delicate.DelicateMod
import dev.delicate.command.commands.BindCommand
import dev.delicate.module.ModuleRegistry
import net.minecraft.core.registries.BuiltInRegistries

/**
 * Tab-completion sources for command arguments.
 */
object CommandCompletions {
    /**
     * Names are lowercased, the form completions offer.
     */
    fun listModuleNames(): List<String> = ModuleRegistry.modules.map { it.name.lowercase() }

    /**
     * Only modules currently enabled, for commands acting on active ones.
     */
    fun listEnabledModuleNames(): List<String> = ModuleRegistry.modules.filter { it.isEnabled }.map { it.name.lowercase() }

    /** `none`, the sorted key names, then `mouse3`–`mouse8`. */
    fun listBindKeys(): List<String> = listOf("none") + BindCommand.keyCodes.keys.sorted() + (3..8).map { "mouse$it" }

    /** Sorted bare block ids (the path part of each block id). */
    fun listBlockIds(): List<String> = BuiltInRegistries.BLOCK.keySet().map { it.path }.sorted()

    /** Sorted online usernames, or empty when not connected. */
    fun listOnlinePlayers(): List<String> =
        DelicateMod.mc.connection?.onlinePlayers?.map { it.profile.name() }?.sorted() ?: emptyList()
}
