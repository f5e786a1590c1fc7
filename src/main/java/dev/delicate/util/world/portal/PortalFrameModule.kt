package dev.delicate.util.world.portal

import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.SettingsRegistry
import dev.delicate.render.BoxRenderer
import dev.delicate.util.player.HotbarSwitcher

/**
 * Settings of the portal builder that AutoPortal, PortalBuilder and PortalFiller read.
 */
class PortalFrameModule(module: Module) : SettingsRegistry(module) {

    /**
     * These ranges match the inside sizes a vanilla nether portal accepts, 2 to 21 wide and 3 to
     * 21 tall, and the defaults are the smallest of each.
     */
    val width = addInt("Width", "Inside width of the portal", 2, 2, 21)
    val height = addInt("Height", "Inside height of the portal", 3, 3, 21)

    /** Auto follows your heading; X and Z fix the axis the frame spans. */
    val axis = addEnum("Axis", listOf("Auto", "X", "Z"), 0, "Which way the frame spans")
    val corners = addBoolean("Corners", "Fill the frame's corners too, which a portal doesn't need", false)
    val flush = addBoolean("Flush", "Sink the bottom row into the floor so the doorway is level with it", false)
    val distance = addInt("Distance", "Blocks in front of you to build at", 2, 1, 5)
    val findSpot = addBoolean("Find Spot", "Look around the spot for one that needs less digging", true)
    val placeDelay = addInt("Place Delay", "Ticks to wait after each block", 1, 0, 10)

    /**
     * Index 0, Strict, is the default, so batching stays off unless Packet is picked.
     */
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
    /**
     * The labels come from HotbarSwitcher.PauseMode, so the default 0 is whichever mode that list
     * puts first.
     */
    val moving = addEnum("Moving", HotbarSwitcher.PauseMode.labels, 0, "What to do with inventory moves while you move")
    val light = addBoolean("Light", "Light the portal once the frame is built", true)
    val walkIn = addBoolean("Walk In", "Walk into the portal once it is lit", false)
    val cleanUp = addBoolean("Clean Up", "Dig the throwaway blocks back out when done", true)
    val autoDisable = addBoolean("Auto Disable", "Turn off once done, or when you walk away", true)
    val pauseOnUse = addBoolean("Pause On Use", "Wait while you eat or use an item", true)
    val autoTool = addBoolean("Auto Tool", "Switch to the best tool to dig", true)
    val render = addBoolean("Render", "Show the frame blocks still to place and dig", true)
    /**
     * Likewise, the default 0 is the first entry of BoxRenderer.modeOptions, not a fixed shape.
     */
    val shape = addEnum("Shape", BoxRenderer.modeOptions, 0, "Shape for the boxes, or the client's own")
    val frameColor = addColor("Frame Color", "Frame blocks still to place", ModColor(120, 60, 255, 90))
    val digColor = addColor("Dig Color", "Blocks to dig out", ModColor(255, 80, 80, 90))
}
