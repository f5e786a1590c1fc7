package dev.delicate.util.combat.crystal

import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.Setting
import dev.delicate.module.setting.SettingsRegistry
import dev.delicate.module.setting.visibleIf
import dev.delicate.module.setting.withTags
import dev.delicate.util.player.HotbarSwitcher

class CrystalModule(parent: Module) : SettingsRegistry(parent) {
    val page = addEnum("Page", pages, 0, "Which group of settings to show")

    // Shows a setting only on its own page, and only while its extra condition holds.
    private fun <S : Setting<*>> S.on(tab: String, visible: () -> Boolean = { true }) =
        visibleIf { page.selected == tab && visible() }

    // Place: whether and how fast to place, and which bases are good enough to place on.
    val place = addBoolean("Place", "Place crystals", true).on(placeTab)
    val placeDelay = addInt("Place Delay", "Ms between placements", 20, 0, 500)
        .withTags("PlaceDelay").on(placeTab)
    val placeRange = addFloat("Place Range", "How far out bases are searched for, from your eyes to the middle of the base. Grim allows 4.5 to the nearest point of the base, so 4.5 is always within it", 4.5f, 1f, 6f)
        .withTags("PlaceRange").on(placeTab)
    val placeWallRange = addFloat("Place Wall Range", "How far a base you cannot see may be. Grim doesn't check walls, so this can match Place Range on Grim. 0 on 6b6t and under NoCheatPlus, which refuse it", 3.5f, 0f, 6f)
        .withTags("PlaceWallRange").on(placeTab)
    val minPlaceDamage = addFloat("Min Place Damage", "Least damage a placement must deal", 4f, 0f, 20f)
        .withTags("MinPlaceDamage").on(placeTab)
    val maxSelfPlace = addFloat("Max Self Place", "Most damage a placement may do to you", 8f, 0f, 20f)
        .withTags("MaxSelfPlace").on(placeTab)
    val damageRatio = addFloat("Damage Ratio", "Target damage must be at least this many times your own; kills excepted. 0 turns it off", 0f, 0f, 5f)
        .withTags("DamageRatio").on(placeTab)
    val sequential = addEnum(
        "Sequential", listOf("None", "Normal", "Strict"), 1,
        "Place again in the same breath as an instant break. Strict allows one such placement a tick"
    ).on(placeTab)
    val needTwoAir = addBoolean("1.12", "Need two air blocks above a base, as 1.12 servers do", false).on(placeTab)
    val strictDirection = addBoolean("Strict Direction", "Only click a face of the base your eyes are on the outside of, as Grim checks", true)
        .withTags("StrictDirection").on(placeTab)
    val mineIgnore = addBoolean("Mine Ignore", "Score blasts as if a block nearly mined out were already gone", true)
        .withTags("MineIgnore").on(placeTab)
    val mineAlways = addBoolean(
        "Mine Always", "While a block by a target is nearly mined out, take a hit of any size, not only one of 5 or more: it lands the moment their cover goes", false
    ).on(placeTab) { mineIgnore.value }
    val placeLimit = addBoolean("Limit", "Check again right before the click that nothing, a crystal included, stands in the spot", false).on(placeTab)
    val lowerHitBox = addBoolean("Lower Hitbox", "Only the lower block of a crystal's space has to be clear of entities", false)
        .withTags("LowerHitBox").on(placeTab)
    val hitboxFix = addBoolean("Hitbox Fix", "Count other players a hair wider unless they stand against a wall, as the server rounds their position", false)
        .withTags("HBFix").on(placeTab)
    val smartTrace = addBoolean("Smart Trace", "Reach past the wall range whenever the click itself is clear", true)
        .withTags("SmartTrace").on(placeTab)
    val basePlace = addBoolean("Base Place", "When no base is in reach, put obsidian where a crystal would go", false)
        .withTags("BasePlace").on(placeTab)
    val air = addBoolean("Air", "Also put the base in mid-air with nothing to place it against", false).on(placeTab) { basePlace.value }
    val cevBreak = addBoolean(
        "Cev Break",
        "Against a target in a hole AutoCity can't open, with their head open: walled in bedrock, sitting in lava, or with nothing under their surround for a crystal. " +
            "Obsidian on their head, a crystal on it, and SpeedMine (Packet) mines the obsidian out from under it, so the crystal goes off with nothing in between. " +
            "Again and again",
        false
    ).withTags("CevBreak").on(placeTab)

    // Break: when and where to hit crystals out. hitFactor guesses at the ids still to come;
    // resync and inhibit decide when to trust the crystal in sight at all; instant breaks one as
    // soon as the server shows it.
    val breakCrystals = addBoolean("Break", "Break crystals", true).on(breakTab)
    val hitDelay = addInt("Hit Delay", "Ms between breaks", 0, 0, 500).withTags("HitDelay").on(breakTab)
    val hitFactor = addInt(
        "Hit Factor", "Also hit the IDs past the one found, one for each crystal still on its way. These are guesses, " +
            "and hitting a dropped item gets you kicked: 1 hits only the one, and is the safe choice", 1, 1, 6
    ).withTags("HitFactor").on(breakTab)
    val breakRange = addFloat(
        "Break Range", "How far out crystals are searched for, from your eyes to the crystal. " +
            "Grim allows a hit 3 blocks along your look to the crystal's hitbox, which comes about a block nearer than the crystal; " +
            "with Raytrace Attacks and Break Rotate on, hits keep to that", 4.5f, 1f, 6f
    ).withTags("BreakRange").on(breakTab)
    val breakWallRange = addFloat(
        "Break Wall Range",
        "How far a crystal you cannot see may be. Grim doesn't check walls, only that 3-block reach, so this can match Break Range on Grim. " +
            "0 on 6b6t and under NoCheatPlus, which refuse it",
        3.5f,
        0f,
        6f
    )
        .withTags("BreakWallRange").on(breakTab)
    val minBreakDamage = addFloat("Min Break Damage", "Least damage popping a standing crystal must deal", 2f, 0f, 20f)
        .withTags("MinBreakDamage").on(breakTab)
    val maxSelfHit = addFloat("Max Self Hit", "Most damage popping a crystal may do to you", 8f, 0f, 20f)
        .withTags("MaxSelfHit").on(breakTab)
    val antiSuicide = addBoolean("Anti Suicide", "Never place or break what would kill you", true)
        .withTags("AntiSuicide").on(breakTab)
    val balance = addBoolean("Balance", "Only pop a crystal that does more to them than to you; kills excepted", true).on(breakTab)
    val resync = addBoolean("Resync", "Pause breaking for half a second after hitting one crystal five times without it going", true).on(breakTab)
    val inhibit = addBoolean(
        "Inhibit", "Stop drawing a crystal you have hit once a ping has passed, while the server takes it away", true
    ).on(breakTab)
    val instant = addEnum(
        "Instant", listOf("None", "Normal", "Strict"), 1,
        "Break a crystal the moment the server shows it, not at the next tick. Strict skips the spot just broken"
    ).on(breakTab)
    val await = addBoolean("Await", "While Instant waits on a crystal, hold the tick break back for a ping", false).on(breakTab)
    val ticksExisted = addInt("Ticks Existed", "Leave a crystal alone until it has existed this many ticks", 0, 0, 20)
        .withTags("TicksExisted").on(breakTab)
    val weakness = addEnum(
        "Weakness", listOf("None", "Normal", "Silent"), 2, "Under Weakness, hold a weapon for the hit so it still counts"
    ).on(breakTab)
    val rotate = addBoolean("Rotate", "Turn to what is acted on", true).on(breakTab)
    val placeRotate = addBoolean("Place Rotate", "Rotate for placements", true).withTags("PlaceRotate").on(breakTab) { rotate.value }
    val breakRotate = addBoolean("Break Rotate", "Rotate for breaks", true).withTags("BreakRotate").on(breakTab) { rotate.value }

    // Target: who may be hit, over how much, and for how long.
    val facePlace = addBoolean("Face Place", "Take a hit of any size on a target who is low, in thin armour, or stepping into a nether portal", true)
        .withTags("FacePlace").on(targetTab)
    val facePlaceHealth = addFloat("Face Place Health", "Face place at or under this health", 8f, 0f, 36f)
        .withTags("FacePlaceHealth").on(targetTab) { facePlace.value }
    val facePlaceArmor = addInt(
        "Face Place Armor", "Face place when a piece of armour is at or under this much durability, in percent. 0 turns it off", 20, 0, 100
    ).withTags("FacePlaceArmor").on(targetTab) { facePlace.value }
    val shieldBreaker = addBoolean(
        "Shield Breaker", "Face place a target holding up a shield: take any hit that gets round it", false
    ).on(targetTab) { facePlace.value }
    val damageSync = addBoolean("Damage Sync", "A hit under Min Place Damage and 5 waits half a second after the last one, longer when the server lags", true)
        .withTags("DamageSync").on(targetTab)
    val extrapolation = addBoolean("Extrapolation", "Score blasts against where the target is expected to be", true).on(targetTab)
    val extraTicks = addInt("Extra Ticks", "How many ticks ahead", 2, 1, 10).withTags("ExtraTicks").on(targetTab) { extrapolation.value }
    val drawPath = addBoolean("Draw Path", "Trace the target's predicted path", false).withTags("DrawPath").on(targetTab) { extrapolation.value }
    val targetRange = addFloat("Target Range", "How far out targets are taken", 12f, 4f, 20f)
        .withTags("TargetRange").on(targetTab)
    val crystalRange = addFloat(
        "Crystal Range", "A target must be within this of the crystal; a kill ignores it", 12f, 2f, 20f
    ).withTags("CrystalRange").on(targetTab)
    val antiFriendKill = addBoolean("Anti Friend Kill", "Never place or break what would kill a friend", true)
        .withTags("AntiFriendKill").on(targetTab)
    val forceSuicide = addBoolean("Force Suicide", "Target yourself and drop every self-damage limit. Switches itself off on death", false)
        .withTags("ForceSuicide").on(targetTab)
    val noArmor = addBoolean(
        "No Armor", "While Force Suicide is on, throw off your armour a piece a tick, all but what Curse of Binding holds", false
    ).on(targetTab) { forceSuicide.value }
    val ignoreNakeds = addBoolean(
        "Ignore Nakeds", "Ignore players wearing no armour, unless they hold crystals and so are still in the fight", false
    ).withTags("IgnoreNakeds").on(targetTab)
    val bosses = addBoolean("Bosses", "Also fight the Ender Dragon, the Wither and the Warden", false).on(targetTab)
    val antiQuiver = addBoolean(
        "Anti Quiver",
        "When an arrow drops onto a target, the way Quiver shoots one at its own player, " +
            "take any hit at Damage Sync's pace: the blast throws the arrow off before its effect lands",
        false
    ).withTags("AntiQuiver").on(targetTab)
    val assumeBestArmor = addBoolean(
        "Assume Best Armor", "Score blasts as if every target wore maxed netherite, whatever they wear", false
    ).withTags("AssumeBestArmor").on(targetTab)
    val assumeInvincibility = addBoolean(
        "Assume Invincibility", "Leave a player alone for a while after they join, as they cannot be hurt yet", true
    ).withTags("AssumeInvincibility").on(targetTab)
    val self = addBoolean(
        "Self", "For as long as the timeout after you join, skip nobody and ignore your own damage, as you cannot be hurt yet", false
    ).on(targetTab) { assumeInvincibility.value }
    val invincibilityTimeout = addFloat(
        "Invincibility Timeout", "Seconds a new player is assumed invincible", 3f, 0f, 10f
    ).withTags("InvincTimeout").on(targetTab) { assumeInvincibility.value }

    // Pause: stand the module down while something else is being done, rather than fighting it.
    val pauseMining = addBoolean("Mining", "Pause while you are mining", true).on(pauseTab)
    val pauseEating = addBoolean("Eating", "Pause while you are using an item", true).on(pauseTab)
    val pauseMending = addBoolean("Mending", "Pause while AutoXP throws experience bottles to mend your gear", false).on(pauseTab)
    val pauseHealth = addFloat("Health", "Pause at or under this health. 0 turns it off", 6f, 0f, 20f).on(pauseTab)

    // Swap: how fast and how quietly crystals are brought to hand. Silent puts them in and back
    // without the rest of the hotbar moving.
    val autoSwap = addEnum(
        "Auto Swap", listOf("None", "Normal", "Silent"), 2,
        "Normal moves your hotbar to the crystals, Silent swaps for the click and back"
    ).withTags("AutoSwap").on(swapTab)
    val silent = addEnum(
        "Silent", listOf("Normal", "Alternative"), 0,
        "Normal changes the held slot for the click. Alternative clicks the crystals in from anywhere in your inventory, and back"
    ).on(swapTab) { autoSwap.value.toInt() == STRICT_MODE }
    val moving = addEnum(
        "Moving", HotbarSwitcher.PauseMode.labels, DEFAULT_MODE,
        "Grim cancels inventory clicks while you move. Pause lets go of movement for a tick; Wait clicks once you stop; " +
            "Off clicks anyway. Until a click can go out, crystals in the hotbar are swapped as Normal"
    ).on(swapTab) { autoSwap.value.toInt() == STRICT_MODE && silent.value.toInt() == 1 }
    val swapBack = addBoolean(
        "Swap Back", "Go back to the slot you held when there is nothing left to do", true
    ).withTags("SwapBack").on(swapTab) { autoSwap.value.toInt() == NORMAL_MODE }
    val strictTiming = addBoolean("Strict Timing", "One action a tick after a swap", false).withTags("StrictTiming").on(swapTab)
    val swapDelay = addInt("Swap Delay", "Ticks between Normal swaps", 0, 0, 10).withTags("SwapDelay").on(swapTab) {
        autoSwap.value.toInt() == NORMAL_MODE
    }
    val swapPenalty = addInt(
        "Swap Penalty", "Ticks to wait after the held slot changes before acting", 0, 0, 10
    ).withTags("SwapPenalty").on(swapTab)

    // Render: the highlight each placement leaves behind and the damage number written in it.
    val draw = addBoolean("Draw", "Highlight where crystals go", true).on(renderTab)
    val fill = addColor("Fill", color = ModColor(0x77, 0x44, 0xff, 60)).on(renderTab) { draw.value }
    val outline = addColor("Outline", color = ModColor(0x77, 0x44, 0xff, 255)).on(renderTab) { draw.value }
    val lineWidth = addFloat("Line Width", "Outline width", 1.5f, 0.5f, 5f)
        .withTags("LineWidth").on(renderTab) { draw.value }
    val fade = addBoolean("Fade", "Fade a highlight out after it is placed", true).on(renderTab) { draw.value }
    val fadeTime = addFloat("Fade Time", "Seconds a highlight lasts", 0.6f, 0.1f, 3f)
        .withTags("FadeTime").on(renderTab) { draw.value && fade.value }
    val showDamage = addBoolean("Show Damage", "Write the damage each highlight deals its target inside it", true)
        .withTags("ShowDamage").on(renderTab) { draw.value }
    val textScale = addFloat("Text Scale", "Size of the damage text", 1.5f, 0.5f, 3f)
        .withTags("TextScale").on(renderTab) { draw.value && showDamage.value }
    val textColor = addColor("Text Color", color = ModColor(255, 255, 255, 255))
        .withTags("TextColor").on(renderTab) { draw.value && showDamage.value }

    companion object {
        private const val placeTab = "Place"
        private const val breakTab = "Break"
        private const val targetTab = "Target"
        private const val pauseTab = "Pause"
        private const val swapTab = "Swap"
        private const val renderTab = "Render"

        private val pages = listOf(placeTab, breakTab, targetTab, pauseTab, swapTab, renderTab)

        // Positions on the Auto Swap option.
        const val NORMAL_MODE = 1
        const val STRICT_MODE = 2

        const val DEFAULT_MODE = 1
    }
}
