/*
 * Carries integer entity ids in a primitive fastutil IntList.
 */
package dev.delicate.event.events

import it.unimi.dsi.fastutil.ints.IntList

class EntityIdsEvent(
    val ids: IntList,
)
