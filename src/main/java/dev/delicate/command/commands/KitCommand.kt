package dev.delicate.command.commands

import dev.delicate.DelicateMod
import dev.delicate.command.Command
import dev.delicate.kit.KitLayout
import dev.delicate.kit.KitManager

/** Saves the inventory as a named kit and picks the kit Regear and ChestStealer's Rekit fill up to. */
class KitCommand : Command(
    name = "kit",
    description = "Save your inventory as a kit, and pick the kit Regear and Rekit refill to",
    usage = ".kit <save|del|rename|select|list> [name] [new name]",
    "kits",
) {
    /**
     * First-word completions; the aliases (remove, rm, use) are accepted but not offered.
     */
    override val suggestions = listOf("save", "del", "rename", "select", "list")

    /**
     * Only subcommands that take an existing kit complete kit names; save takes a new name, so it
     * falls back to the default.
     */
    override fun suggest(args: List<String>): List<String> =
        if (args.size == 2 && args[0].lowercase() in setOf("del", "remove", "rm", "rename", "select", "use")) KitManager.getKitNames()
        else super.suggest(args)

    override fun execute(args: List<String>) {
        // No arguments gives null, which reaches the usage error.
        when (args.getOrNull(0)?.lowercase()) {
            "save" -> save(args)
            "del", "remove", "rm" -> remove(args)
            "rename" -> rename(args)
            "select", "use" -> select(args)
            "list" -> list()
            else -> sendError("Usage: $usage")
        }
    }

    private fun save(args: List<String>) {
        val name = args.getOrNull(1) ?: return sendError("Usage: .kit save <name>")
        // The name is checked before the player, so a bad name is reported even outside a world.
        if (!KitManager.isValidName(name)) return sendError("A kit name is 1 to 32 letters, digits, _ or -")
        val player = DelicateMod.mc.player ?: return sendError("Join a world first")
        // The saved kit becomes the one picked.
        val kit = KitLayout.fromInventory(name, player.inventory)
        KitManager.addKit(kit)
        sendMessage("§7Saved kit §f$name §7(${kit.slots.size} slots) and picked it")
    }

    private fun remove(args: List<String>) {
        val name = args.getOrNull(1) ?: return sendError("Usage: .kit del <name>")
        if (!KitManager.removeKit(name)) return sendError("No kit named §f$name")
        sendMessage("§7Removed kit §f$name")
    }

    private fun rename(args: List<String>) {
        val old = args.getOrNull(1)
        val new = args.getOrNull(2)
        if (old == null || new == null) return sendError("Usage: .kit rename <name> <new name>")
        // Only the new name is checked for form; the old one just has to match a saved kit.
        if (!KitManager.isValidName(new)) return sendError("A kit name is 1 to 32 letters, digits, _ or -")
        if (!KitManager.renameKit(old, new)) return sendError("No kit named §f$old§c, or §f$new §cis taken")
        sendMessage("§7Renamed kit §f$old §7to §f$new")
    }

    private fun select(args: List<String>) {
        val name = args.getOrNull(1) ?: return sendError("Usage: .kit select <name>")
        if (!KitManager.setCurrentKit(name)) return sendError("No kit named §f$name")
        // Echoes the name the manager now holds, not the typed argument.
        sendMessage("§7Picked kit §f${KitManager.getCurrentKit()?.name}")
    }

    private fun list() {
        val names = KitManager.getKitNames()
        if (names.isEmpty()) return sendMessage("§7No kits. Save one with §f.kit save <name>")
        val current = KitManager.getCurrentKit()?.name
        sendMessage("§5Kits§8 (${names.size})")
        // The picked marker compares names exactly.
        for (name in names) sendMessage("§d- §f$name${if (name == current) " §7(picked)" else ""}")
    }
}
