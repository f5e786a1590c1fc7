/*
 * Holds one container click: slot index, mouse button and click type.
 */
package dev.delicate.kit

import net.minecraft.world.inventory.ContainerInput

class ClickAction(
    val slot: Int,
    val button: Int,
    val clickType: ContainerInput
)
