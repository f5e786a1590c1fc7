package dev.delicate.util.world.portal

import dev.delicate.util.player.PlaceMode
import dev.delicate.util.player.PlacementTarget
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.level.Level

/**
 * The parent runner, as the sub-systems see it.
 */
interface PortalHost {
	/**
	 * The build state every sub-system reads and updates.
	 */
	val job: PortalJob

	/** Pause and report why. */
	fun waitFor(reason: String)

	/** Wind the build down with a message. */
	fun windDown(message: String)

	/** Stop with a message. */
	fun stop(message: String)

	/** Mine the block at [pos]. */
	fun mine(
		level: Level,
		player: LocalPlayer,
		pos: BlockPos,
	)

	/**
	 * Counterpart to [mine], for ending a dig in progress.
	 */
	fun stopDigging()

	/**
	 * Place a block from the hotbar.
	 *
	 * [mode] overrides the setting when given.
	 *
	 * [then] runs after the placement.
	 */
	fun place(
		target: PlacementTarget,
		slot: Int?,
		remember: Boolean,
		mode: PlaceMode? = null,
		then: (() -> Unit)? = null,
	)
}
