package dev.delicate.command

import dev.delicate.DelicateMod
import dev.delicate.command.commands.BindCommand
import dev.delicate.module.ModuleManager
import net.minecraft.core.registries.BuiltInRegistries

/** Shared, cheap tab-completion suggestion sources. */
object Suggest {

    fun modules(): List<String> =
            ModuleManager.modules.map { it.name.lowercase() }

    /** Modules that may be keybound — excludes control panels. */
    fun bindableModules(): List<String> =
            ModuleManager.modules.filter { it.bindable }.map { it.name.lowercase() }

    /**
     * Key-name suggestions for `.bind`: "none", the named keys of
     * [BindCommand.keyCodes], and the mouse buttons 3-8.
     */
    fun keys(): List<String> =
            listOf("none") + BindCommand.keyCodes.keys.sorted() + (3..8).map { "mouse$it" }

    fun blocks(): List<String> =
            BuiltInRegistries.BLOCK.keySet().map { it.path }.sorted()

    fun players(): List<String> =
            DelicateMod.mc.connection?.onlinePlayers?.map { it.profile.name() }?.sorted() ?: emptyList()
}
