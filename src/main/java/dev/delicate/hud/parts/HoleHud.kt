package dev.delicate.hud.parts

import dev.delicate.gui.HudEditor
import dev.delicate.hud.HudContext
import dev.delicate.hud.HudElement
import dev.delicate.hud.HudElement.LabelTable
import dev.delicate.module.Module
import dev.delicate.util.combat.CombatTracker
import dev.delicate.util.combat.SafeSpots
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.core.Direction
import net.minecraft.world.level.block.Blocks
import kotlin.math.roundToInt

/**
 * Grades the hole the player is standing in and lists how far each side block has been mined.
 *
 * The grades are
 *
 *  * **Bedrock** — bedrock on all four sides and on the floor.
 *  * **Obsidian** — blast-resistant blocks on all four sides and on the floor.
 *  * **Weak** — no side is open, but not every side or the floor is blast-resistant.
 *  * **Open** — some sides are open; the open directions are listed.
 *  * **None** — open on all four sides.
 */
class HoleHud(module: Module) : HudElement(
    module,
    "hole",
    "Hole",
    HudEditor.HorizontalAlign.CENTER,
    HudEditor.VerticalAlign.BOTTOM,
    0,
    64,
    false,
) {
    private val holeBuffer = LabelTable()

    override fun measure(font: Font) {
        holeBuffer.clear()

        val player = mc.player
        val world = mc.level
        if (player == null || world == null) {
            holeBuffer.addRow("Hole", "-")
            sizeToRows(font, holeBuffer)
            return
        }

        val feet = player.blockPosition()
        val open = ArrayList<String>(4)
        var reinforced = 0
        var bedrockSides = 0
        for (dir in Direction.Plane.HORIZONTAL) {
            val state = world.getBlockState(feet.relative(dir))
            when {
                // The first matching branch wins. A side that is solid but not blast-resistant
                // counts neither as reinforced nor as open, which is what produces "Weak".
                state.`is`(Blocks.BEDROCK) -> { reinforced++; bedrockSides++ }
                SafeSpots.isBlastResistant(state) -> reinforced++
                !SafeSpots.isSolid(world, feet.relative(dir)) -> open += dir.name.take(1) // N / E / S / W
            }
        }
        val floor = world.getBlockState(feet.below())
        val floorReinforced = SafeSpots.isBlastResistant(floor)

        // Branch order matters. Any open side decides the grade before the floor is looked at.
        // Bedrock must be tested before Obsidian because a full bedrock hole also meets the
        // Obsidian test.
        val (grade, color) = when {
            open.size == 4 -> "None" to RED
            // The open letters are joined with no separator, e.g. "Open EW" when east and west are
            // open.
            open.isNotEmpty() -> "Open " + open.joinToString("") to RED
            reinforced == 4 && floorReinforced && bedrockSides == 4 && floor.`is`(Blocks.BEDROCK) ->
                "Bedrock" to GREEN
            reinforced == 4 && floorReinforced -> "Obsidian" to GREEN
            else -> "Weak" to ORANGE
        }
        holeBuffer.addRow("Hole", grade, rightColor = color)

        // Mining progress of each side block that is being broken.
        for (dir in Direction.Plane.HORIZONTAL) {
            val progress = CombatTracker.getFadingProgress(feet.relative(dir))
            // A row is added only for sides with progress above zero; 0.37 shows as "37%".
            if (progress > 0f) {
                holeBuffer.addRow(
                    "Mined",
                    "${dir.name.take(1)} ${(progress * 100).roundToInt()}%",
                    rightColor = gradientColor(progress),
                )
            }
        }

        sizeToRows(font, holeBuffer)
    }

    override fun renderContent(ctx: GuiGraphicsExtractor, font: Font, context: HudContext) {
        renderRows(ctx, font, context, holeBuffer)
    }

    companion object {
        /**
         * These hex literals exceed Int range and are typed Long. toInt() keeps the same ARGB
         * bits, with alpha 0xFF.
         */
        private const val GREEN = 0xFF55FF55.toInt()
        private const val ORANGE = 0xFFFFAA00.toInt()
        private const val RED = 0xFFFF5555.toInt()
    }
}
