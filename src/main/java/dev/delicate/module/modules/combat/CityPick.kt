package dev.delicate.module.modules.combat

import net.minecraft.core.BlockPos

/** A chosen city position and whether any block may be used there. */
class CityPick(val pos: BlockPos, val anyBlock: Boolean)
