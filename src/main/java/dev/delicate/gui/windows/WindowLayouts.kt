/*
 * Keeps a global registry of window rectangles by key plus a z-order list whose last key is the
 * frontmost window. toJson writes each rectangle as an object of x, y, w and h, with the order
 * under a reserved "order" key, and fromJson replaces both collections from that shape.
 */
package dev.delicate.gui.windows

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Holds the layout state of windows by key, plus the global z-order
 * across all windows.
 */
object WindowLayouts {
    class Bounds(var x: Int, var y: Int, var w: Int, var h: Int) {
        fun copy(): Bounds = Bounds(x, y, w, h)

        fun toRect(): WindowBounds = WindowBounds(x, y, w, h)
    }

    val windows: LinkedHashMap<String, Bounds> = LinkedHashMap()
    val order: ArrayList<String> = ArrayList()

    /**
     * Removing before appending moves a known key to the end without duplicating it; an unknown
     * key is simply appended.
     */
    fun bringToFront(key: String) {
        order.remove(key)
        order.add(key)
    }

    /**
     * Only the bounds are dropped; keys stay in order.
     */
    fun remove(key: String? = null) {
        if (key == null) windows.clear() else windows.remove(key)
    }

    fun toJson(): JsonObject {
        val root = JsonObject()
        for ((key, b) in windows) {
            val o = JsonObject()
            o.addProperty("x", b.x)
            o.addProperty("y", b.y)
            o.addProperty("w", b.w)
            o.addProperty("h", b.h)
            root.add(key, o)
        }
        if (order.isNotEmpty()) {
            val arr = JsonArray()
            for (k in order) arr.add(k)
            root.add("order", arr)
        }
        return root
    }

    fun fromJson(element: JsonElement?) {
        windows.clear()
        order.clear()
        // Input that is not an object leaves both collections empty.
        val obj = element as? JsonObject ?: return
        for ((key, value) in obj.entrySet()) {
            if (key == "order") continue
            val b = value as? JsonObject ?: continue
            // An entry missing any of the four fields is skipped rather than stored partly.
            val x = b.get("x")?.asInt ?: continue
            val y = b.get("y")?.asInt ?: continue
            val w = b.get("w")?.asInt ?: continue
            val h = b.get("h")?.asInt ?: continue
            windows[key] = Bounds(x, y, w, h)
        }
        val orderArr = obj.get("order") as? JsonArray ?: return
        // Each element is added on its own, so one whose asString fails is skipped without losing
        // the rest.
        for (e in orderArr) runCatching { order.add(e.asString) }
    }
}
