/*
 * Declares the highway builder's options as one setting group. Each option is tied through on to
 * one of six pages of the page selector. A few options also pass a trailing lambda that reads
 * another toggle, railings or mineEnderChests. The int, float and enum calls take a label, a
 * description and a default, with int and float also taking a minimum and maximum. HighwayCourse
 * reads width and height to size the corridor.
 */
package dev.delicate.util.world.highway

import dev.delicate.module.Module
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.EnumSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.SettingGroup
import dev.delicate.module.setting.on

@Suppress("MemberVisibilityCanBePrivate")
class HighwaySettings(module: Module) : SettingGroup(module) {
    /**
     * These labels are the same strings as the PAGE_* constants that every setting below is bound
     * to, so renaming a page means changing both places.
     */
    val page: EnumSetting = pages("Shape", "Place", "Walk", "Mine", "Supply", "Misc")

    /**
     * HighwayCourse splits this into lateral offsets, so the range 1 to 9 spans from 0..0 up to
     * -4..4 around the axis.
     */
    val width: IntSetting = int("Width", "Corridor width in blocks, centred on the axis", 3, 1, 9).on(page, PAGE_SHAPE)

    /**
     * clearCells collects layers 1 through this value above the floor, so the minimum of 2 always
     * leaves at least two layers to clear.
     */
    val height: IntSetting = int("Height", "Air blocks to clear above the floor", 3, 2, 6).on(page, PAGE_SHAPE)

    val buildFloor: BooleanSetting = bool("Floor", "Lay a floor where one is missing", true).on(page, PAGE_SHAPE)

    /**
     * The default index 0 selects Obsidian, and the list order fixes which index each choice has.
     */
    val floorMaterial: EnumSetting = enum(
        "Floor Material",
        listOf("Obsidian", "Held Block", "Any Solid"),
        0,
        "What the floor must be made of. Any Solid only fills holes"
    ).on(page, PAGE_SHAPE)

    val sealLiquids: BooleanSetting = bool("Seal Liquids", "Wall off fluids before opening the corridor", true).on(page, PAGE_SHAPE)

    val railings: BooleanSetting = bool("Railings", "Build a one-high guard rail on each side of the floor", false).on(page, PAGE_SHAPE)

    /**
     * The trailing lambda ties this option to railings, so it only counts as relevant while
     * railings is on.
     */
    val mineAboveRailings: BooleanSetting = bool(
        "Clear Above Railings",
        "Also clear the space above each railing, up to the corridor height",
        true
    ).on(page, PAGE_SHAPE) { railings.value }

    /**
     * The default index 0 is Strict, and blocksPerTick describes itself as applying only to
     * Packet.
     */
    val placeMode: EnumSetting = enum("Place Mode", listOf("Strict", "Packet"), 0, "Strict waits for the turn, Packet does not").on(page, PAGE_PLACE)

    val blocksPerTick: IntSetting = int("Blocks", "Placements per tick in Packet mode", 2, 1, 16).on(page, PAGE_PLACE)

    val placeDelay: IntSetting = int("Place Delay", "Ticks between placements", 4, 0, 20).on(page, PAGE_PLACE)

    val walk: BooleanSetting = bool("Walk", "Follow the cursor along the axis", true).on(page, PAGE_WALK)

    val followGap: IntSetting = int("Follow Gap", "Columns to stay behind the work", 1, 0, 4).on(page, PAGE_WALK)

    val lookahead: IntSetting = int("Lookahead", "Columns the cursor may run ahead of you", 3, 1, 8).on(page, PAGE_WALK)

    val columnsPerTick: IntSetting = int("Skip Rate", "Finished columns to step over per tick", 1, 1, 16).on(page, PAGE_WALK)

    val rotationSpeed: FloatSetting = float("Rotate Speed", "Degrees per tick while aiming", 40f, 5f, 180f).on(page, PAGE_MINE)

    val autoTool: BooleanSetting = bool("Auto Tool", "Switch to the fastest tool for each block", true).on(page, PAGE_MINE)

    val swing: BooleanSetting = bool("Swing", "Show the hand swing animation", true).on(page, PAGE_MINE)

    val noCooldown: BooleanSetting = bool("No Cooldown", "Skip vanilla's pause between blocks", false).on(page, PAGE_MINE)

    val saveTools: IntSetting = int(
        "Save Tools",
        "Never use a tool below this much durability, in percent; 0 uses them up",
        5,
        0,
        50
    ).on(page, PAGE_MINE)

    val shulkerRestock: BooleanSetting = bool(
        "Shulker Restock",
        "When building blocks run low, place a carried shulker holding them behind you, take them and mine it back",
        true
    ).on(page, PAGE_SUPPLY)

    val mineEnderChests: BooleanSetting = bool(
        "Mine Ender Chests",
        "When obsidian runs low, place ender chests behind you and mine them for obsidian",
        false
    ).on(page, PAGE_SUPPLY)

    /**
     * This option and the next two pass the mineEnderChests toggle as their condition, so they are
     * grouped with it on the Supply page.
     */
    val obsidianLow: IntSetting = int("Obsidian Low", "Start mining ender chests below this much obsidian", 32, 8, 256).on(page, PAGE_SUPPLY) { mineEnderChests.value }

    /**
     * The default of 192 sits well above obsidianLow's default of 32, leaving a band between
     * starting and stopping.
     */
    val obsidianTarget: IntSetting = int("Obsidian Target", "Keep mining ender chests up to this much obsidian", 192, 16, 1024).on(page, PAGE_SUPPLY) { mineEnderChests.value }

    /**
     * A value of 0 sets aside no ender chests.
     */
    val keepEnderChests: IntSetting = int(
        "Keep Ender Chests",
        "Ender chests never to mine, so one is left to open",
        1,
        0,
        16
    ).on(page, PAGE_SUPPLY) { mineEnderChests.value }

    val obsidianFirst: BooleanSetting = bool("Obsidian First", "Prefer obsidian for the floor when carrying it", true).on(page, PAGE_MISC)

    val refillHotbar: BooleanSetting = bool("Refill Hotbar", "Pull building blocks down from your inventory", true).on(page, PAGE_MISC)

    val minBlocks: IntSetting = int("Min Blocks", "Stop when fewer than this many blocks remain", 64, 0, 512).on(page, PAGE_MISC)

    val pauseOnUse: BooleanSetting = bool("Pause On Use", "Stop while eating, drinking or blocking", true).on(page, PAGE_MISC)

    val pauseOnLag: BooleanSetting = bool("Pause On Lag", "Hold everything while the server has stopped answering", true).on(page, PAGE_MISC)

    val shootCrystals: BooleanSetting = bool(
        "Shoot Crystals",
        "Shoot end crystals left on the road ahead with a bow from 12 blocks or more, out of their blast. Without a bow the build stops short of them",
        true
    ).on(page, PAGE_MISC)

    /**
     * The choices are the public HALT_* constants, so other code can compare the selected name
     * against them; the default index 0 is HALT_STOP.
     */
    val haltAction: EnumSetting = enum("On Halt", listOf(HALT_STOP, HALT_DISCONNECT), 0, "What to do when the build cannot go on: stop, or leave the server").on(page, PAGE_MISC)

    /**
     * The range allows up to ten minutes between messages.
     */
    val statusEvery: IntSetting = int("Status Interval", "Seconds between progress messages, 0 disables", 60, 0, 600).on(page, PAGE_MISC)

    val debug: BooleanSetting = bool("Debug", "Report every block it targets and every give-up", false).on(page, PAGE_MISC)

    /**
     * The page names stay private because only this class binds settings to pages, while the halt
     * names are public for comparison elsewhere.
     */
    companion object {
        private const val PAGE_SHAPE = "Shape"
        private const val PAGE_PLACE = "Place"
        private const val PAGE_WALK = "Walk"
        private const val PAGE_MINE = "Mine"
        private const val PAGE_MISC = "Misc"
        private const val PAGE_SUPPLY = "Supply"
        const val HALT_STOP = "Stop"
        const val HALT_DISCONNECT = "Disconnect"
    }
}
