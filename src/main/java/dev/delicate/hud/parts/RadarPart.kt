/*
 * Lists the other players in the current level, nearest first, with their distance and optionally
 * their health. Each measure call runs refreshPlayers, which refills the reused nearbyPlayers
 * buffer, sorts it by straight-line distance from the local player and writes up to Limit rows
 * into playerTable. After that the element is sized to those rows. renderContent only draws the
 * table, so colours and text are fixed at measure time.
 */
package dev.delicate.hud.parts

import dev.delicate.friend.EnemyRegistry
import dev.delicate.friend.FriendRegistry
import dev.delicate.gui.HudEditor
import dev.delicate.hud.HudContext
import dev.delicate.hud.HudElement
import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.NameProtect
import dev.delicate.module.setting.ModColor
import dev.delicate.render.ColorMode
import dev.delicate.render.RenderColors
import kotlin.math.roundToInt
import kotlin.math.sqrt
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.world.entity.player.Player

/**
 * Player radar: nearby players ranked by distance, aligned to the right edge
 * of the screen. Name, distance, and optionally health and friend/enemy
 * highlight.
 */
class RadarPart(module: Module) : HudElement(
    module, "radar", "Radar",
    HudEditor.HorizontalAlign.RIGHT, HudEditor.VerticalAlign.TOP,
    offsetX = 2, offsetY = 160, enabled = false
) {
    private val limitSetting = intSetting("Limit", "How many players to list at most", 10, 1, 32)
    private val healthSetting = booleanSetting("Health", "Show each player remaining health", true)
    private val hideFriendsSetting = booleanSetting("Hide Friends", "Leave friends out of the list", false)

    private val playerTable = LabelTable()

    /** Scratch buffer reused across refreshes. */
    private val nearbyPlayers = ArrayList<Player>(32)

    /**
     * Passed to RenderColors.fillColor together with the friend or enemy mode to get the name
     * colour for those players.
     */
    private val markerTint = ModColor()

    override fun measure(font: Font) {
        refreshPlayers()
        sizeToRows(font, playerTable)
    }

    override fun renderContent(extractor: GuiGraphicsExtractor, font: Font, context: HudContext) {
        renderRows(extractor, font, context, playerTable)
    }

    private fun refreshPlayers() {
        playerTable.clear()
        nearbyPlayers.clear()

        // Both collections are already cleared, so outside a world the table ends up empty.
        val self = mc.player ?: return
        val level = mc.level ?: return

        for (candidate in level.players()) {
            // Compared by identity, so only the local player's own entity is skipped.
            if (candidate === self) continue

            // Hidden friends are dropped before the count, so they also do not add to the "+N
            // more" total.
            if (hideFriendsSetting.value && FriendRegistry.containsFriend(candidate.uuid)) continue

            nearbyPlayers.add(candidate)
        }

        if (nearbyPlayers.size > 1) {
            // Distance is recomputed in every comparison rather than cached, and again for each
            // listed row below.
            nearbyPlayers.sortWith(compareBy { distanceBetween(self, it) })
        }

        // With 14 players and a Limit of 10, ten rows are written and then a "+4 more" row.
        val maxLines = nearbyPlayers.size.coerceAtMost(limitSetting.value)
        for (index in 0 until maxLines) {
            val candidate = nearbyPlayers[index]
            val roundedDistance = distanceBetween(self, candidate).roundToInt()

            // The friend check comes first, so a player in both registries gets the friend colour.
            val labelColor = when {
                FriendRegistry.containsFriend(candidate.uuid) -> RenderColors.fillColor(ColorMode.FRIEND, 255, markerTint).argb
                EnemyRegistry.containsEnemy(candidate.uuid) -> RenderColors.fillColor(ColorMode.ENEMY, 255, markerTint).argb
                else -> NEUTRAL_COLOR
            }

            val detail = if (healthSetting.value) {
                "${roundedDistance}m  ${healthPoints(candidate).roundToInt()}hp"
            } else {
                "${roundedDistance}m"
            }
            // The colour uses health without absorption, while the text includes it. At 15 of 20
            // health the fraction is 0.75, so the gradient gets 0.25. With Health off the right
            // colour is 0.
            val healthColor = if (healthSetting.value) gradientColor(1f - healthFraction(candidate)) else 0

            playerTable.addRow(
                left = displayName(candidate),
                right = detail,
                leftColor = labelColor,
                rightColor = healthColor,
            )
        }

        if (nearbyPlayers.size > maxLines) {
            playerTable.addRow("", "+${nearbyPlayers.size - maxLines} more", rightColor = MORE_COLOR)
        }
    }

    private fun displayName(player: Player): String {
        val original = player.gameProfile.name()
        val nameProtect = ModuleRegistry.findModuleByClass(NameProtect::class.java)
        if (nameProtect == null || !nameProtect.hudSetting.value) return original
        return nameProtect.getEntityReplacementName(player) ?: original
    }

    /**
     * Absorption is added on top, so 20 health plus 4 absorption shows as 24hp.
     */
    private fun healthPoints(player: Player) = player.health + player.absorptionAmount

    private fun healthFraction(player: Player): Float {
        val maxHealth = player.maxHealth
        // A non-positive max health counts as full health, which avoids dividing by zero.
        if (maxHealth <= 0f) return 1f
        val current = player.health
        return (current / maxHealth).coerceIn(0f, 1f)
    }

    private fun distanceBetween(from: Player, to: Player): Float {
        val dx = to.x - from.x
        val dy = to.y - from.y
        val dz = to.z - from.z
        // Full 3D Euclidean distance, so a player straight overhead counts by their height
        // difference.
        return sqrt(dx * dx + dy * dy + dz * dz).toFloat()
    }

    private companion object {
        val NEUTRAL_COLOR = 0xFFFFFFFFu.toInt()
        val MORE_COLOR = 0xFF8A8A98u.toInt() // muted text color
    }
}
