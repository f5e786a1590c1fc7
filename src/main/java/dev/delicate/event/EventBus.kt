package dev.delicate.event

import dev.delicate.module.FaultHandler

import java.util.concurrent.ConcurrentHashMap

import kotlin.reflect.KClass

object EventBus {
    // Guards the write side so concurrent registration/unregistration are safe.
    private val lock = Any()

    // Map of Java Class → listeners for that type. Used as the write-side store.
    private val listenersByType = HashMap<Class<*>, List<Listener>>()

    // Cache: Class → pre-sorted Listener array (read by post()).
    // Cleared by register/unregister so invalidation is automatic.
    private val listenerCache = ConcurrentHashMap<Class<*>, Array<Listener>>()

    // Cache: Class → all supertypes (BFS walk).
    private val supertypeCache = ConcurrentHashMap<Class<*>, List<Class<*>>>()

    // Shared empty array for event types without listeners.
    private val EMPTY_LISTENERS: Array<Listener> = emptyArray()

    // Registers a handler for events of type [kc].
    // Ordering: higher priority executes first (sorted descending via listenerCache).
    fun <T : Any> register(target: Any?, kc: KClass<T>, priority: Int = Priority.NORMAL, handler: (T) -> Unit) {
        val javaClass = kc.java
        synchronized(lock) {
            val existing = listenersByType[javaClass] ?: emptyList()
            listenersByType[javaClass] = existing + Listener(target, priority, handler as (Any) -> Unit)
            // Invalidate the listener cache—a new listener changes the lists and their order.
            listenerCache.clear()
        }
    }

    // Public API for callers that don't supply an owner (tagged with null).
    inline fun <reified T : Any> register(priority: Int = Priority.NORMAL, noinline handler: (T) -> Unit) =
        register(null, T::class, priority, handler)

    inline fun <reified T : Any> register(owner: Any, priority: Int = Priority.NORMAL, noinline handler: (T) -> Unit) =
        register(owner, T::class, priority, handler)

    // Snapshot the listener array for this instance's class once, then walk it.
    // Listeners registered mid-post are invisible until the next post.
    fun <T : Any> post(event: T): T {
        val eventType = event.javaClass
        // Fast path: already ordered and cached; only a miss takes the lock.
        val listeners = listenerCache[eventType] ?: getListeners(eventType)
        if (listeners.isEmpty()) return event

        // Togglable and Cancellable events stop dispatch once cancelled.
        val cancelSource = event as? Togglable
        val cancellable = event as? Cancellable
        for (listener in listeners) {
            if (cancelSource?.isCancelled == true || cancellable?.cancelled == true) return event
            try {
                listener.handler(event)
            } catch (e: Throwable) {
                // Report the owning object; anonymous lambdas (target == null) fall
                // back to the event name.
                val source = listener.target
                    ?: "A ${eventType.simpleName} listener"
                FaultHandler.handle(source, e)
            }
        }
        return event
    }

    // Remove all listeners owned by [owner].
    fun unregister(owner: Any) {
        synchronized(lock) {
            var changed = false
            val it = listenersByType.entries.iterator()
            while (it.hasNext()) {
                val entry = it.next()
                if (entry.value.any { it.target === owner }) {
                    changed = true
                    entry.setValue(entry.value.filter { it.target !== owner })
                    if (entry.value.isEmpty()) it.remove()
                }
            }
            if (changed) listenerCache.clear()
        }
    }

    // Get the listener array for a class. Called by post() on a cache miss.
    // Building and caching happen under the lock so a concurrent register() can't
    // mutate listenersByType while it is being read.
    private fun getListeners(eventType: Class<*>): Array<Listener> = synchronized(lock) {
        listenerCache[eventType]?.let { return it }
        val ordered = mutableListOf<Listener>()
        for (superType in getSupertypes(eventType)) {
            listenersByType[superType]?.let { ordered.addAll(it) }
        }
        val result = if (ordered.isEmpty()) EMPTY_LISTENERS
                     else ordered.sortedWith(ListenerComparator()).toTypedArray()
        listenerCache[eventType] = result
        result
    }

    // Used by getListeners to build the supertype chain for a given event class.
    // BFS walk up both the superclass chain and the interface graph, excluding Object,
    // so a listener on a supertype or interface receives the event too.
    private fun getSupertypes(eventType: Class<*>): List<Class<*>> {
        supertypeCache[eventType]?.let { return it }
        val types = mutableListOf<Class<*>>()
        val visited = mutableSetOf<Class<*>>()
        val queue = ArrayDeque<Class<*>>()
        queue += eventType
        while (queue.isNotEmpty()) {
            val type = queue.removeFirst()
            if (!visited.add(type) || type == Any::class.java) continue
            types += type
            type.superclass?.let { queue += it }
            for (iface in type.interfaces) queue += iface
        }
        return supertypeCache.putIfAbsent(eventType, types) ?: types
    }

    private class Listener(
        val target: Any?,
        val priority: Int,
        val handler: (Any) -> Unit
    )

    private class ListenerComparator : Comparator<Listener> {
        override fun compare(o1: Listener, o2: Listener): Int = compareValues(o2.priority, o1.priority) /* higher priority first */
    }

    object Priority {
        const val HIGHEST = 200
        const val HIGH = 100
        const val NORMAL = 0
        const val LOW = -100
        const val LOWEST = -200
    }

}
