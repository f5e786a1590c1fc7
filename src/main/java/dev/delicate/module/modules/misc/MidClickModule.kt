package dev.delicate.module.modules.misc

import dev.delicate.config.ConfigManager
import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.friend.EnemyRegistry
import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.player.HotbarSwitcher
import net.minecraft.client.player.LocalPlayer
import net.minecraft.network.chat.Component
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.Items
import net.minecraft.world.phys.HitResult

/**
 * Middle-mouse shortcuts, each on its own mode:
 *
 * - **On Player**: click a player to friend them, or mark them as an enemy.
 * - **On Air**: click into the air to throw a pearl or a bottle of experience, or
 *   fire a firework while gliding.
 */
class MidClickModule : Module(
    name = "MidClick",
    description = "Middle click: friend a player or mark an enemy, pearl, rocket or experience into the air",
    category = ModuleCategory.MISC
) {
    /**
     * These are the option labels, compared against the mode of onPlayer.
     */
    private companion object {
        const val FRIEND = "Friend"
        const val ENEMY = "Enemy"
        const val NOTHING = "Nothing"
    }

    private val onPlayer = enumSetting(
        "On Player",
        listOf(FRIEND, ENEMY, NOTHING),
        0,
        "What a middle click on a player does: add or remove them as a friend, or as an enemy"
    )

    private val onAir = enumSetting(
        "On Air",
        listOf("Pearl", "Experience", NOTHING),
        0,
        "What a middle click into the air does"
    )

    private val rocketGliding = boolSetting(
        "Rocket Gliding", "While gliding, a click into the air fires a rocket instead", true
    )

    /** Bottles thrown per tick while the button is held — only shown in Experience mode. */
    private val xpPerTick = intSetting("XP Per Tick", "Bottles thrown per tick while the button is held", 1, 1, 3)
        .visibleIf { isXpMode() }

    private val notify = boolSetting("Notify", "Show friend and enemy changes above the hotbar", true)

    private var middlePressed = false

    override fun onEnable() {
        EventBus.register(this, MinecraftUpdateEvent::class) { onMouse(it) }
    }

    override fun onDisable() {
        middlePressed = false
    }

    /**
     * Adds [target] as a friend, or removes them if already friended, then saves the config.
     */
    private fun toggleFriend(player: LocalPlayer, target: Player) {
        val name = target.scoreboardName
        val message = if (FriendRegistry.instance.containsFriend(target.uuid)) {
            FriendRegistry.instance.removeFriend(target.uuid)
            "§7Removed §f$name §7from friends"
        } else {
            FriendRegistry.instance.addFriend(target.uuid, name)
            "§7Added §b$name §7as a friend"
        }
        ConfigManager.save(ConfigManager.getCurrentConfig())
        if (notify.value) player.sendOverlayMessage(Component.literal(message))
    }

    /**
     * Marks [target] as an enemy, or unmarks them, by their uuid.
     */
    private fun toggleEnemy(player: LocalPlayer, target: Player) {
        val name = target.scoreboardName
        val message = if (EnemyRegistry.instance.containsEnemy(target.uuid)) {
            EnemyRegistry.instance.removeEnemy(target.uuid)
            "§7Removed §f$name §7from enemies"
        } else {
            EnemyRegistry.instance.addEnemy(target.uuid, name)
            "§7Marked §c$name §7as an enemy"
        }
        if (notify.value) player.sendOverlayMessage(Component.literal(message))
    }

    /**
     * Switches to the hotbar slot holding [item] and uses it, through [HotbarSwitcher].
     *
     * Does nothing when the item is not in the hotbar or is on cooldown.
     */
    private fun throwItem(player: LocalPlayer, item: Item) {
        val slot = HotbarSwitcher.instance.findHotbarSlot(item)
        // -1 means the item is in no hotbar slot.
        if (slot == -1) return
        // The cooldown is checked on the stack in that slot before switching to it, so a blocked
        // use never changes the slot.
        if (player.cooldowns.isOnCooldown(player.inventory.getItem(slot))) return

        HotbarSwitcher.instance.runWithSlot(slot) { useMainHand(player) }
    }

    /**
     * Index 1 is "Experience" in the onAir options, and the branches in onMouse use these same
     * indices. Reordering that list changes which item is thrown.
     */
    private fun isXpMode() = onAir.value == 1

    private fun onMouse(e: MinecraftUpdateEvent) {
        val client = e.client
        val player = client.player ?: return
        // While a screen is open, clicks are not handled here. Clearing the held state means a
        // button still held when the screen closes counts as a fresh press.
        if (client.gui.screen() != null) {
            middlePressed = false
            return
        }

        val pressed = client.mouseHandler.isMiddlePressed
        // Edge-detect, so a held button throws once. Experience throws every tick the
        // button is held, which needs the level rather than the edge.
        val justPressed = pressed && !middlePressed
        // Stored before the early return so that a release is recorded too.
        middlePressed = pressed
        if (!pressed) return

        val looked = client.crosshairPickEntity
        if (looked is Player && looked !== player) {
            if (justPressed) {
                when (onPlayer.mode) {
                    FRIEND -> toggleFriend(player, looked)
                    ENEMY -> toggleEnemy(player, looked)
                }
            }
            // A player under the crosshair always uses up the click, even on Nothing, so nothing
            // is thrown at them.
            return
        }

        // Throwing needs a miss. A block or entity hit, or no hit result at all, returns here.
        if (client.hitResult?.type != HitResult.Type.MISS) return

        when {
            // While gliding, the rocket option takes priority over the On Air mode.
            player.isFallFlying && rocketGliding.value -> {
                if (justPressed) throwItem(player, Items.FIREWORK_ROCKET)
            }
            onAir.value == 0 -> {
                if (justPressed) throwItem(player, Items.ENDER_PEARL)
            }
            onAir.value == 1 -> {
                // With XP Per Tick at 3, each update while held makes three attempts. Each attempt
                // checks the slot and cooldown again.
                repeat(xpPerTick.value) { throwItem(player, Items.EXPERIENCE_BOTTLE) }
            }
        }
    }

    private fun useMainHand(player: LocalPlayer) {
        mc.gameMode?.useItem(player, InteractionHand.MAIN_HAND)
    }
}
