/*
 * Describes the blocks around an origin, with each face side classified by HoleType, and sums the
 * ring and upper faces into an openness score from 0 to 1.
 */
package dev.delicate.util.combat

import net.minecraft.core.BlockPos

class SurroundState {
    var origin: BlockPos = BlockPos.ZERO

    val ringFaces = Array(4) { HoleType.OPEN }
    val upperFaces = Array(4) { HoleType.OPEN }
    val lowerFaces = Array(4) { HoleType.OPEN }

    var primaryFace = HoleType.OPEN
    var secondaryFace = HoleType.OPEN
    var active = false
    val touched = BooleanArray(4)

    val openness: Float
        get() {
            var sum = 0f
            for (t in ringFaces) {
                sum += when (t) {
                    HoleType.OPEN -> 1f
                    HoleType.WEAK, HoleType.MINING -> 0.5f
                    HoleType.SOLID -> 0f
                }
            }
            for (t in upperFaces) {
                sum += if (t == HoleType.OPEN) 0.5f else 0f
            }
            // The largest sum is 6: four open ring faces give 4 and four open upper faces give 2,
            // so that case scores 1 and an all-solid ring scores 0.
            return (sum / 6f).coerceIn(0f, 1f)
        }
}
