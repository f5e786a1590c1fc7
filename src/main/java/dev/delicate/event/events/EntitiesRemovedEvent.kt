package dev.delicate.event.events

import it.unimi.dsi.fastutil.ints.IntList

/** 被移除的实体 ID 列表。 */
class EntitiesRemovedEvent(
    val ids: IntList,
)
