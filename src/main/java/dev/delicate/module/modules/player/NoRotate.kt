/*
 * Declares a player-category module; its class body adds no settings or logic.
 */
package dev.delicate.module.modules.player

import dev.delicate.module.ModuleCategory
import dev.delicate.module.Module

class NoRotate :
    Module(
        "NoRotate",
        "Ignores server-side rotation packets",
        ModuleCategory.PLAYER,
        0,
    )
