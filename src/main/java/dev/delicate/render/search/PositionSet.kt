/*
 * Stores block positions in one column as a 4096-bit mask for each 16-high section, allocating a
 * mask on its first add. It keeps the count and the per-axis coordinate sums in step with every
 * real add or remove, and it holds the quads that MeshBuilder writes.
 */
package dev.delicate.render.search

class PositionSet(val minY: Int, sectionCount: Int) {
    val sections = arrayOfNulls<LongArray>(sectionCount)

    var count = 0
    var sumX = 0L
    var sumY = 0L
    var sumZ = 0L

    var quads = IntArray(0)
    var quadCount = 0
    var dirty = true

    /**
     * The arithmetic shift floors, so a y one below minY gives -1, which callers reject; minY -64
     * and y -50 give section 0.
     */
    fun sectionIndex(y: Int): Int = (y - minY) shr 4

    fun contains(x: Int, y: Int, z: Int): Boolean {
        val idx = sectionIndex(y)
        if (idx < 0 || idx >= sections.size) return false
        val bits = sections[idx] ?: return false
        // Only the low four bits of x and z are used, so callers have to pass positions that
        // belong to this column.
        val li = indexOf(x, y, z)
        return bits[li ushr 6] and (1L shl (li and 63)) != 0L
    }

    fun add(x: Int, y: Int, z: Int) {
        val idx = sectionIndex(y)
        if (idx < 0 || idx >= sections.size) return
        val bits = sections[idx] ?: LongArray(64).also { sections[idx] = it }
        val li = indexOf(x, y, z)
        val word = li ushr 6
        val bit = 1L shl (li and 63)
        // Re-adding a position that is already present returns early, so the count and the sums
        // are not changed twice.
        if (bits[word] and bit != 0L) return
        bits[word] = bits[word] or bit
        count++
        sumX += x
        sumY += y
        sumZ += z
    }

    fun remove(x: Int, y: Int, z: Int): Boolean {
        val idx = sectionIndex(y)
        if (idx < 0 || idx >= sections.size) return false
        val bits = sections[idx] ?: return false
        val li = indexOf(x, y, z)
        val word = li ushr 6
        val bit = 1L shl (li and 63)
        if (bits[word] and bit == 0L) return false
        bits[word] = bits[word] and bit.inv()
        count--
        sumX -= x
        sumY -= y
        sumZ -= z
        return true
    }

    companion object {
        /** Bit index of a position inside its 16x16x16 section, using the low four bits of each coordinate. */
        private fun indexOf(x: Int, y: Int, z: Int): Int = (y and 15 shl 8) or (z and 15 shl 4) or (x and 15)

        /**
         * Masks z so that a negative value does not fill the high half with sign bits.
         */
        fun pack(sx: Int, sz: Int): Long = (sx.toLong() shl 32) or (sz.toLong() and 0xFFFF_FFFFL)
    }
}
