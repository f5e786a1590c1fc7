/*
 * Declares the highway builder's options on a settings registry tied to one module. A page setting
 * is created first from six category names. Every option after it is wrapped with that page and
 * one category, so each one sits on exactly one page. A few options also take a lambda that reads
 * another option's current value. The class itself only holds names, defaults and bounds; it never
 * acts on them.
 */
package dev.delicate.util.world.highway

import dev.delicate.module.Module
import dev.delicate.module.setting.SettingsRegistry
import dev.delicate.module.setting.visibleIfSetting

/**
 * Settings of the highway builder, grouped into pages.
 */
class HighwayBuilder(module: Module) : SettingsRegistry(module) {

    /**
     * This must be initialised before the options below, because each of them passes it to
     * visibleIfSetting, and Kotlin runs property initialisers from top to bottom. This list puts
     * Supply before Misc, unlike the companion's declaration order.
     */
    val categories = addPage(SHAPE_CATEGORY, PLACE_CATEGORY, WALK_CATEGORY, MINE_CATEGORY, SUPPLY_CATEGORY, MISC_CATEGORY)

    /**
     * The numbers after the description read as default, lower bound and upper bound: here 3
     * within 1 to 9.
     */
    val width = visibleIfSetting(
        addInt("Width", "Corridor width in blocks, centred on the axis", 3, 1, 9),
        categories, SHAPE_CATEGORY
    )
    val height = visibleIfSetting(
        addInt("Height", "Air blocks to clear above the floor", 3, 2, 6),
        categories, SHAPE_CATEGORY
    )
    val floor = visibleIfSetting(
        addBoolean("Floor", "Lay a floor where one is missing", true),
        categories, SHAPE_CATEGORY
    )
    /**
     * Enum options take the choices, then the default as an index into them, so 0 selects
     * Obsidian. Unlike addInt, the description comes last.
     */
    val floorMaterial = visibleIfSetting(
        addEnum("Floor Material", listOf("Obsidian", "Held Block", "Any Solid"), 0,
            "What the floor must be made of. Any Solid only fills holes"),
        categories, SHAPE_CATEGORY
    )
    val sealLiquids = visibleIfSetting(
        addBoolean("Seal Liquids", "Wall off fluids before opening the corridor", true),
        categories, SHAPE_CATEGORY
    )
    val railings = visibleIfSetting(
        addBoolean("Railings", "Build a one-high guard rail on each side of the floor", false),
        categories, SHAPE_CATEGORY
    )
    /**
     * The trailing lambda also makes visibility depend on Railings being on. It reads
     * railings.value each time it runs rather than a copy taken at construction.
     */
    val clearAboveRailings = visibleIfSetting(
        addBoolean("Clear Above Railings", "Also clear the space above each railing, up to the corridor height", true),
        categories, SHAPE_CATEGORY
    ) { railings.value }

    val placeMode = visibleIfSetting(
        addEnum("Place Mode", listOf("Strict", "Packet"), 0, "Strict waits for the turn, Packet does not"),
        categories, PLACE_CATEGORY
    )
    /**
     * No lambda ties this to Place Mode, so it stays listed on the Place page even while Strict is
     * selected.
     */
    val placesPerTick = visibleIfSetting(
        addInt("Blocks", "Placements per tick in Packet mode", 2, 1, 16),
        categories, PLACE_CATEGORY
    )
    val placeDelay = visibleIfSetting(
        addInt("Place Delay", "Ticks between placements", 4, 0, 20),
        categories, PLACE_CATEGORY
    )

    val walk = visibleIfSetting(
        addBoolean("Walk", "Follow the cursor along the axis", true),
        categories, WALK_CATEGORY
    )
    val followGap = visibleIfSetting(
        addInt("Follow Gap", "Columns to stay behind the work", 1, 0, 4),
        categories, WALK_CATEGORY
    )
    /** Columns the cursor may run ahead of you. */
    val lookahead = visibleIfSetting(
        addInt("Lookahead", "Columns the cursor may run ahead of you", 3, 1, 8),
        categories, WALK_CATEGORY
    )
    /** Finished columns to step over in one tick. */
    val skipRate = visibleIfSetting(
        addInt("Skip Rate", "Finished columns to step over per tick", 1, 1, 16),
        categories, WALK_CATEGORY
    )

    val rotateSpeed = visibleIfSetting(
        addFloat("Rotate Speed", "Degrees per tick while aiming", 40f, 5f, 180f),
        categories, MINE_CATEGORY
    )
    val autoTool = visibleIfSetting(
        addBoolean("Auto Tool", "Switch to the fastest tool for each block", true),
        categories, MINE_CATEGORY
    )
    val swing = visibleIfSetting(
        addBoolean("Swing", "Show the hand swing animation", true),
        categories, MINE_CATEGORY
    )
    val noCooldown = visibleIfSetting(
        addBoolean("No Cooldown", "Skip vanilla's pause between blocks", false),
        categories, MINE_CATEGORY
    )
    /**
     * The lower bound of 0 lets tools wear out fully, as the description says. The upper bound
     * caps the reserve at half.
     */
    val saveTools = visibleIfSetting(
        addInt("Save Tools", "Never use a tool below this much durability, in percent; 0 uses them up", 5, 0, 50),
        categories, MINE_CATEGORY
    )

    val shulkerRestock = visibleIfSetting(
        addBoolean("Shulker Restock", "When building blocks run low, place a carried shulker holding them behind you, take them and mine it back", true),
        categories, SUPPLY_CATEGORY
    )
    val mineEnderChests = visibleIfSetting(
        addBoolean("Mine Ender Chests", "When obsidian runs low, place ender chests behind you and mine them for obsidian", false),
        categories, SUPPLY_CATEGORY
    )
    /**
     * Low and target are bounded separately, 8 to 256 and 16 to 1024. With the defaults 32 and
     * 192, the gap is 160 items. Nothing in this class compares the two values.
     */
    val obsidianLow = visibleIfSetting(
        addInt("Obsidian Low", "Start mining ender chests below this much obsidian", 32, 8, 256),
        categories, SUPPLY_CATEGORY
    ) { mineEnderChests.value }
    val obsidianTarget = visibleIfSetting(
        addInt("Obsidian Target", "Keep mining ender chests up to this much obsidian", 192, 16, 1024),
        categories, SUPPLY_CATEGORY
    ) { mineEnderChests.value }
    /**
     * Like the two limits above, this is only shown with Mine Ender Chests on. A value of 0 is
     * permitted.
     */
    val keepEnderChests = visibleIfSetting(
        addInt("Keep Ender Chests", "Ender chests never to mine, so one is left to open", 1, 0, 16),
        categories, SUPPLY_CATEGORY
    ) { mineEnderChests.value }

    val obsidianFirst = visibleIfSetting(
        addBoolean("Obsidian First", "Prefer obsidian for the floor when carrying it", true),
        categories, MISC_CATEGORY
    )
    val refillHotbar = visibleIfSetting(
        addBoolean("Refill Hotbar", "Pull building blocks down from your inventory", true),
        categories, MISC_CATEGORY
    )
    val minBlocks = visibleIfSetting(
        addInt("Min Blocks", "Stop when fewer than this many blocks remain", 64, 0, 512),
        categories, MISC_CATEGORY
    )
    val pauseOnUse = visibleIfSetting(
        addBoolean("Pause On Use", "Stop while eating, drinking or blocking", true),
        categories, MISC_CATEGORY
    )
    val pauseOnLag = visibleIfSetting(
        addBoolean("Pause On Lag", "Hold everything while the server has stopped answering", true),
        categories, MISC_CATEGORY
    )
    val shootCrystals = visibleIfSetting(
        addBoolean("Shoot Crystals", "Shoot end crystals left on the road ahead with a bow from 12 blocks or more, out of their blast. Without a bow the build stops short of them", true),
        categories, MISC_CATEGORY
    )
    /**
     * The choices come from the companion constants, so code reading the selected string can
     * compare against STOP or DISCONNECT without repeating the text. The default index 0 is STOP.
     */
    val onHalt = visibleIfSetting(
        addEnum("On Halt", listOf(STOP, DISCONNECT), 0, "What to do when the build cannot go on: stop, or leave the server"),
        categories, MISC_CATEGORY
    )
    /**
     * A value of 0 is inside the range and turns the messages off. The maximum, 600 seconds, is
     * ten minutes.
     */
    val statusInterval = visibleIfSetting(
        addInt("Status Interval", "Seconds between progress messages, 0 disables", 60, 0, 600),
        categories, MISC_CATEGORY
    )
    val debug = visibleIfSetting(
        addBoolean("Debug", "Report every block it targets and every give-up", false),
        categories, MISC_CATEGORY
    )

    /**
     * The page names are private and used only within this class, while the two halt choices are
     * public constants.
     */
    companion object {
        private const val SHAPE_CATEGORY = "Shape"
        private const val PLACE_CATEGORY = "Place"
        private const val WALK_CATEGORY = "Walk"
        private const val MINE_CATEGORY = "Mine"
        private const val MISC_CATEGORY = "Misc"
        private const val SUPPLY_CATEGORY = "Supply"

        const val STOP = "Stop"
        const val DISCONNECT = "Disconnect"
    }
}
