package dev.delicate.util.world.portal

import dev.delicate.module.Module
import dev.delicate.module.setting.SettingsRegistry
import dev.delicate.util.player.HotbarSwitcher

/**
 * Settings of the portal builder that PortalBuilder and PortalFiller read.
 */
class PortalFrameModule(module: Module) : SettingsRegistry(module) {

    val placeMode = addEnum("Place Mode", listOf("Strict", "Packet"), 0, "Strict waits for the turn, Packet sends a batch at once")

    /** Only read in Packet mode: frame blocks sent in one tick. */
    val blocksPerTick = addInt("Blocks", "Frame blocks per tick in Packet mode", 2, 1, 8)
    val rotateSpeed = addFloat("Rotate Speed", "Degrees per tick while aiming", 40f, 5f, 180f)
    val raytrace = addBoolean("Raytrace", "Only place against faces you can see", false)
    val clear = addBoolean("Clear", "Dig out blocks in the way of the frame", true)
    val airPlace = addBoolean("Air Place", "Place frame blocks with nothing to build against", false)
    val airMode = addEnum("Air Mode", listOf("Direct", "Swap"), 0, "How blocks are placed in the air")
    val scaffold = addBoolean("Scaffold", "Place throwaway blocks to build the frame against", true)
    val climb = addBoolean("Climb", "Stand on the frame to reach its top", true)
    val maxClimb = addInt("Max Climb", "Blocks to climb at most", 3, 1, 8)

    /** Any allows both, flint and steel first. */
    val igniter = addEnum("Igniter", listOf("Any", "Flint and Steel", "Fire Charge"), 0, "What to light the portal with")
    val refillHotbar = addBoolean("Refill Hotbar", "Move obsidian and blocks from the inventory to the hotbar", true)
    val moving = addEnum("Moving", HotbarSwitcher.PauseMode.labels, 0, "What to do with inventory moves while you move")
}
