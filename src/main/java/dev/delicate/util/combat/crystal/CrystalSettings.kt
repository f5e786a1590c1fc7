package dev.delicate.util.combat.crystal

import dev.delicate.module.Module
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.EnumSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.Setting
import dev.delicate.module.setting.SettingGroup
import dev.delicate.module.setting.alias
import dev.delicate.module.setting.visibleWhen
import dev.delicate.util.player.InventoryManager

/**
 * Every crystal setting, grouped into pages; only the settings of the page
 * on show are visible.
 */
class CrystalSettings(module: Module) : SettingGroup(module) {

    /** Which group of settings is drawn. */
    val page = enum("Page", PAGES, 0, "Which group of settings to show")

    private fun <S : Setting<*>> on(setting: S, section: String, extra: () -> Boolean = { true }) =
        setting.visibleWhen { page.current == section && extra() }

    // Place

    val place = on(bool("Place", "Place crystals", true), PAGE_PLACE)
    val placeDelay = on(int("Place Delay", "Ms between placements", 20, 0, 500)
        .alias("PlaceDelay"), PAGE_PLACE)
    val placeRange = on(float("Place Range", "How far out placements are searched for", 4.5f, 1f, 6f)
        .alias("PlaceRange"), PAGE_PLACE)
    val placeWallRange = on(
        float(
            "Place Wall Range",
            "How far a spot you cannot see may be. 0 on 6b6t and under NoCheatPlus, which refuse it",
            3.5f,
            0f,
            6f,
        ).alias("PlaceWallRange"),
        PAGE_PLACE,
    )
    val minPlaceDamage = on(
        float("Min Place Damage", "Least damage a placement must deal", 4f, 0f, 20f)
            .alias("MinPlaceDamage"),
        PAGE_PLACE,
    )
    val maxSelfPlace = on(
        float("Max Self Place", "Most damage a placement may do to you", 8f, 0f, 20f)
            .alias("MaxSelfPlace"),
        PAGE_PLACE,
    )
    val damageRatio = on(
        float(
            "Damage Ratio",
            "Target damage must be at least this many times your own; kills excepted. 0 turns it off",
            0f,
            0f,
            5f,
        ).alias("DamageRatio"),
        PAGE_PLACE,
    )
    val sequential = on(
        enum(
            "Sequential",
            listOf("None", "Normal", "Strict"),
            1,
            "Place again in the same breath as an instant break. Strict allows one such placement a tick",
        ),
        PAGE_PLACE,
    )
    /**
     * Require two air blocks above a base, as 1.12 servers do.
     */
    val legacyPlace = on(
        bool("1.12", "Need two air blocks above a base, as 1.12 servers do", false),
        PAGE_PLACE,
    )

    /**
     * Only click a face of the base the player's eye is on the outside
     * of, as Grim checks.
     */
    val strictDirection = on(
        bool(
            "Strict Direction",
            "Only click a face of the base your eyes are on the outside of, as Grim checks",
            true,
        ).alias("StrictDirection"),
        PAGE_PLACE,
    )

    /**
     * Score blasts as if a block nearly mined out were already gone.
     */
    val mineIgnore = on(
        bool("Mine Ignore", "Score blasts as if a block nearly mined out were already gone", true)
            .alias("MineIgnore"),
        PAGE_PLACE,
    )

    /**
     * While such a block is about to go, take a hit of any size.
     */
    val mineAlways = on(
        bool(
            "Mine Always",
            "While a block by a target is nearly mined out, take a hit of any size, not only one of 5 or more: it lands the moment their cover goes",
            false,
        ),
        PAGE_PLACE,
    ) { mineIgnore.value }

    /**
     * Check again right before the click that nothing occupies the
     * spot — a crystal included.
     */
    val limit = on(
        bool(
            "Limit",
            "Check again right before the click that nothing, a crystal included, stands in the spot",
            false,
        ),
        PAGE_PLACE,
    )

    /**
     * Only the lower block of a crystal's space has to be clear of entities.
     */
    val lowerHitBox = on(
        bool("Lower Hitbox", "Only the lower block of a crystal's space has to be clear of entities", false)
            .alias("LowerHitBox"),
        PAGE_PLACE,
    )
    val hitboxFix = on(
        bool(
            "Hitbox Fix",
            "Count other players a hair wider unless they stand against a wall, as the server rounds their position",
            false,
        ).alias("HBFix"),
        PAGE_PLACE,
    )
    /**
     * A spot the eyes cannot see may be used past the wall range when
     * the click on it is still clear.
     */
    val smartTrace = on(
        bool(
            "Smart Trace",
            "Reach past the wall range whenever the click itself is clear",
            true,
        ).alias("SmartTrace"),
        PAGE_PLACE,
    )
    /**
     * Put obsidian for a crystal when no base could be found.
     */
    val basePlace = on(
        bool("Base Place", "When no base is in reach, put obsidian where a crystal would go", false)
            .alias("BasePlace"),
        PAGE_PLACE,
    )
    /**
     * Also place into air, where there is nothing to place against.
     *
     * Shown only while [basePlace] is on.
     */
    val air = on(
        bool("Air", "Also put the base in mid-air with nothing to place it against", false),
        PAGE_PLACE,
    ) { basePlace.value }

    val cev = on(
        bool(
            "Cev Break",
            "Against a target in a hole AutoCity can't open, with their head open: walled in bedrock, sitting in lava, or with nothing under their surround for a crystal. Obsidian on their head, a crystal on it, and SpeedMine (Packet) mines the obsidian out from under it, so the crystal goes off with nothing in between. Again and again",
            false,
        ).alias("CevBreak"),
        PAGE_PLACE,
    )

    // Break

    val breakCrystals = on(bool("Break", "Break crystals", true), PAGE_BREAK)
    val hitDelay = on(int("Hit Delay", "Ms between breaks", 0, 0, 500)
        .alias("HitDelay"), PAGE_BREAK)

    /**
     * Also hit the next IDs after the one found.
     */
    val hitFactor = on(
        int(
            "Hit Factor",
            "Also hit the IDs past the one found, one for each crystal still on its way. These are guesses, and hitting a dropped item gets you kicked: 1 hits only the one, and is the safe choice",
            1,
            1,
            6,
        ).alias("HitFactor"),
        PAGE_BREAK,
    )
    val breakRange = on(
        float("Break Range", "How far out crystals are searched for", 4.5f, 1f, 6f)
            .alias("BreakRange"),
        PAGE_BREAK,
    )
    val breakWallRange = on(
        float(
            "Break Wall Range",
            "How far a crystal you cannot see may be. 0 on 6b6t and under NoCheatPlus, which refuse it",
            3.5f,
            0f,
            6f,
        ).alias("BreakWallRange"),
        PAGE_BREAK,
    )
    val minBreakDamage = on(
        float("Min Break Damage", "Least damage popping a standing crystal must deal", 2f, 0f, 20f)
            .alias("MinBreakDamage"),
        PAGE_BREAK,
    )
    val maxSelfHit = on(
        float("Max Self Hit", "Most damage popping a crystal may do to you", 8f, 0f, 20f)
            .alias("MaxSelfHit"),
        PAGE_BREAK,
    )
    val antiSuicide = on(
        bool("Anti Suicide", "Never place or break what would kill you", true)
            .alias("AntiSuicide"),
        PAGE_BREAK,
    )
    val balance = on(
        bool("Balance", "Only pop a crystal that does more to them than to you; kills excepted", true),
        PAGE_BREAK,
    )
    val resync = on(bool("Resync", "Pause breaking for half a second after hitting one crystal five times without it going", true), PAGE_BREAK)

    /**
     * Stop drawing a crystal the server is about to take away.
     */
    val inhibit = on(
        bool(
            "Inhibit",
            "Stop drawing a crystal you have hit once a ping has passed, while the server takes it away",
            true,
        ),
        PAGE_BREAK,
    )
    /**
     * Break a crystal the moment the server shows it, not at the next tick.
     */
    val instant = on(
        enum(
            "Instant",
            listOf("None", "Normal", "Strict"),
            1,
            "Break a crystal the moment the server shows it, not at the next tick. Strict skips the spot just broken",
        ),
        PAGE_BREAK,
    )
    /**
     * Keep the tick break back for a ping while Instant waits on a crystal.
     */
    val await = on(
        bool(
            "Await",
            "While Instant waits on a crystal, hold the tick break back for a ping",
            false,
        ),
        PAGE_BREAK,
    )

    /**
     * Leave a crystal alone until it has existed for this many ticks.
     */
    val ticksExisted = on(
        int(
            "Ticks Existed",
            "Leave a crystal alone until it has existed this many ticks",
            0,
            0,
            20,
        ).alias("TicksExisted"),
        PAGE_BREAK,
    )
    val weakness = on(
        enum(
            "Weakness",
            listOf("None", "Normal", "Silent"),
            2,
            "Under Weakness, hold a weapon for the hit so it still counts",
        ),
        PAGE_BREAK,
    )

    // Rotation

    val rotate = on(bool("Rotate", "Turn to what is acted on", true), PAGE_BREAK)
    val placeRotate = on(
        bool("Place Rotate", "Rotate for placements", true).alias("PlaceRotate"),
        PAGE_BREAK,
    ) { rotate.value }
    val breakRotate = on(
        bool("Break Rotate", "Rotate for breaks", true).alias("BreakRotate"),
        PAGE_BREAK,
    ) { rotate.value }

    // Target

    /**
     * Take a hit of any size on a target who is low, in thin armour, or
     * stepping into a nether portal.
     */
    val facePlace = on(
        bool(
            "Face Place",
            "Take a hit of any size on a target who is low, in thin armour, or stepping into a nether portal",
            true,
        ).alias("FacePlace"),
        PAGE_TARGET,
    )
    /**
     * Highest health at which [facePlace] applies.
     */
    val facePlaceHealth = on(
        float("Face Place Health", "Face place at or under this health", 8f, 0f, 36f)
            .alias("FacePlaceHealth"),
        PAGE_TARGET,
    ) { facePlace.value }

    /**
     * Face place as soon as any piece of the target's armour is down to
     * this percent of its durability.
     */
    val facePlaceArmor = on(
        int(
            "Face Place Armor",
            "Face place when a piece of armour is at or under this much durability, in percent. 0 turns it off",
            20,
            0,
            100,
        ).alias("FacePlaceArmor"),
        PAGE_TARGET,
    ) { facePlace.value }

    /**
     * Face place a target holding up a shield.
     */
    val shieldBreaker = on(
        bool(
            "Shield Breaker",
            "Face place a target holding up a shield: take any hit that gets round it",
            false,
        ),
        PAGE_TARGET,
    ) { facePlace.value }

    /**
     * Damage Sync. A hit under both Min Place Damage and 5 waits half a
     * second after the last one.
     */
    val damageSync = on(
        bool(
            "Damage Sync",
            "A hit under Min Place Damage and 5 waits half a second after the last one, longer when the server lags",
            true,
        ).alias("DamageSync"),
        PAGE_TARGET,
    )

    /**
     * Score blasts against where the target is expected to be.
     */
    val extrapolation = on(
        bool("Extrapolation", "Score blasts against where the target is expected to be", true),
        PAGE_TARGET,
    )
    val extraTicks = on(
        int("Extra Ticks", "How many ticks ahead", 2, 1, 10)
            .alias("ExtraTicks"),
        PAGE_TARGET,
    ) { extrapolation.value }
    val drawPath = on(bool("Draw Path", "Trace the target's predicted path", false)
        .alias("DrawPath"), PAGE_TARGET) { extrapolation.value }
    val targetRange = on(
        float("Target Range", "How far out targets are taken", 12f, 4f, 20f)
            .alias("TargetRange"),
        PAGE_TARGET,
    )

    /**
     * How far a target may be from a crystal and still matter.
     */
    val crystalRange = on(
        float(
            "Crystal Range",
            "A target must be within this of the crystal; a kill ignores it",
            12f,
            2f,
            20f,
        ).alias("CrystalRange"),
        PAGE_TARGET,
    )

    val antiFriendKill = on(bool("Anti Friend Kill", "Never place or break what would kill a friend", true).alias("AntiFriendKill"), PAGE_TARGET)

    /**
     * Aim blasts at ourselves and drop every self-damage limit.
     */
    val forceSuicide = on(
        bool(
            "Force Suicide",
            "Target yourself and drop every self-damage limit. Switches itself off on death",
            false,
        ).alias("ForceSuicide"),
        PAGE_TARGET,
    )

    /**
     * Throw off our own armour a piece a tick while [forceSuicide] is on,
     * all but what Curse of Binding holds.
     */
    val noArmor = on(
        bool(
            "No Armor",
            "While Force Suicide is on, throw off your armour a piece a tick, all but what Curse of Binding holds",
            false,
        ),
        PAGE_TARGET,
    ) { forceSuicide.value }

    val ignoreNakeds = on(bool("Ignore Nakeds", "Ignore players wearing no armour, unless they hold crystals and so are still in the fight", false).alias("IgnoreNakeds"), PAGE_TARGET)
    val bosses = on(bool("Bosses", "Also fight the Ender Dragon, the Wither and the Warden", false), PAGE_TARGET)
    /**
     * Crystal an arrow off the target before its effect lands.
     */
    val antiQuiver = on(
        bool(
            "Anti Quiver",
            "When an arrow drops onto a target, the way Quiver shoots one at its own player, take any hit at Damage Sync's pace: the blast throws the arrow off before its effect lands",
            false,
        ).alias("AntiQuiver"),
        PAGE_TARGET,
    )

    val assumeBestArmor = on(bool("Assume Best Armor", "Score blasts as if every target wore maxed netherite, whatever they wear", false).alias("AssumeBestArmor"), PAGE_TARGET)
    val assumeInvincibility = on(
        bool("Assume Invincibility", "Leave a player alone for a while after they join, as they cannot be hurt yet", true).alias("AssumeInvincibility"),
        PAGE_TARGET,
    )

    /**
     * For the timeout after we join, skip nobody and ignore our own damage.
     */
    val self = on(
        bool(
            "Self",
            "For as long as the timeout after you join, skip nobody and ignore your own damage, as you cannot be hurt yet",
            false,
        ),
        PAGE_TARGET,
    ) { assumeInvincibility.value }

    /**
     * How long to assume a player is invincible after they join.
     */
    val timeout = on(
        float("Invincibility Timeout", "Seconds a new player is assumed invincible", 3f, 0f, 10f)
            .alias("InvincTimeout"),
        PAGE_TARGET,
    ) { assumeInvincibility.value }

    // Pause

    val pauseMining = on(bool("Mining", "Pause while you are mining", true), PAGE_PAUSE)
    val pauseEating = on(bool("Eating", "Pause while you are using an item", true), PAGE_PAUSE)
    val pauseMending = on(bool("Mending", "Pause while AutoXP throws experience bottles to mend your gear", false), PAGE_PAUSE)
    val pauseHealth = on(
        float("Health", "Pause at or under this health. 0 turns it off", 6f, 0f, 20f),
        PAGE_PAUSE,
    )

    // Swap

    val autoSwap = on(enum("Auto Swap", listOf("None", "Normal", "Silent"), 2, "Normal moves your hotbar to the crystals, Silent swaps for the click and back")
        .alias("AutoSwap"), PAGE_SWAP)

    /**
     * How a Silent swap gets the crystals into hand.
     */
    val silent = on(
        enum(
            "Silent",
            listOf("Normal", "Alternative"),
            0,
            "Normal changes the held slot for the click. Alternative clicks the crystals in from anywhere in your inventory, and back",
        ),
        PAGE_SWAP,
    ) { autoSwap.value == SWAP_SILENT }

    /**
     * How to act on the inventory while movement input is being sent.
     */
    val clickPolicy = on(
        enum(
            "Moving",
            InventoryManager.ClickPolicy.labels,
            1,
            "Grim cancels inventory clicks while you move. Pause lets go of movement for a tick; Wait clicks once you stop; Off clicks anyway. Until a click can go out, crystals in the hotbar are swapped as Normal",
        ),
        PAGE_SWAP,
    ) { autoSwap.value == SWAP_SILENT && silent.value == SILENT_ALTERNATIVE }

    val swapBack = on(bool("Swap Back", "Go back to the slot you held when there is nothing left to do", true)
        .alias("SwapBack"), PAGE_SWAP) { autoSwap.value == SWAP_NORMAL }

    /**
     * One action a tick after a swap.
     */
    val strictTiming = on(
        bool("Strict Timing", "One action a tick after a swap", false)
            .alias("StrictTiming"),
        PAGE_SWAP,
    )
    /**
     * Ticks to wait between Normal swaps.
     */
    val swapDelay = on(
        int("Swap Delay", "Ticks between Normal swaps", 0, 0, 10)
            .alias("SwapDelay"),
        PAGE_SWAP,
    ) { autoSwap.value == SWAP_NORMAL }

    /**
     * Ticks to leave between a swap and the action that follows it.
     */
    val swapPenalty = on(
        int("Swap Penalty", "Ticks to wait after the held slot changes before acting", 0, 0, 10)
            .alias("SwapPenalty"),
        PAGE_SWAP,
    )

    // Render

    val draw = on(bool("Draw", "Highlight where crystals go", true), PAGE_RENDER)
    val fillColor = on(color("Fill", default = ModColor(0x77, 0x44, 0xFF, 60)), PAGE_RENDER) { draw.value }
    val outlineColor = on(color("Outline", default = ModColor(0x77, 0x44, 0xFF, 255)), PAGE_RENDER) { draw.value }
    val lineWidth = on(
        float("Line Width", "Outline width", 1.5f, 0.5f, 5f)
            .alias("LineWidth"),
        PAGE_RENDER,
    ) { draw.value }

    val fade = on(bool("Fade", "Fade a highlight out after it is placed", true), PAGE_RENDER) { draw.value }
    val fadeTime = on(
        float("Fade Time", "Seconds a highlight lasts", 0.6f, 0.1f, 3f)
            .alias("FadeTime"),
        PAGE_RENDER,
    ) { draw.value && fade.value }
    val showDamage = on(
        bool("Show Damage", "Write the damage each highlight deals its target inside it", true)
            .alias("ShowDamage"),
        PAGE_RENDER,
    ) { draw.value }
    val textScale = on(float("Text Scale", "Size of the damage text", 1.5f, 0.5f, 3f)
        .alias("TextScale"), PAGE_RENDER) { draw.value && showDamage.value }
    val textColor = on(color("Text Color", default = ModColor(0xFF, 0xFF, 0xFF, 255)).alias("TextColor"), PAGE_RENDER) { draw.value && showDamage.value }

    companion object {
        private const val PAGE_PLACE = "Place"
        private const val PAGE_BREAK = "Break"
        private const val PAGE_TARGET = "Target"
        private const val PAGE_PAUSE = "Pause"
        private const val PAGE_SWAP = "Swap"
        private const val PAGE_RENDER = "Render"

        private val PAGES = listOf(PAGE_PLACE, PAGE_BREAK, PAGE_TARGET, PAGE_PAUSE, PAGE_SWAP, PAGE_RENDER)

        const val SWAP_NORMAL = 1
        const val SWAP_SILENT = 2

        const val SILENT_ALTERNATIVE = 1
    }
}
