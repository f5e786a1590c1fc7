package dev.delicate.event.events

import dev.delicate.event.Cancellable
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player

/** 玩家对实体发动攻击。可取消。 */
class AttackEvent(
    val player: Player,
    val target: Entity,
    override var cancelled: Boolean = false,
) : Cancellable
