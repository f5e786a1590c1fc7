/*
 * Turns the positions of one column's PositionSet into run-length quads along the exposed edges of
 * its cells. buildMesh visits every set bit and asks visibleFaces which of the cell's twelve edges
 * are open. It files each open edge as a packed key in one of three lists, by axis. emitQuads
 * sorts each list and merges consecutive keys into runs, and emitQuad stores four ints per run.
 * Neighbour lookups go through isSolid, which can reach into adjacent columns through the shared
 * map.
 */
package dev.delicate.render.search

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap
import it.unimi.dsi.fastutil.longs.LongArrayList

class MeshBuilder(private val sections: Long2ObjectOpenHashMap<PositionSet>) {
    private val faceKeys = LongArrayList()
    private val edgeKeys = LongArrayList()
    private val vertexKeys = LongArrayList()

    /**
     * Four ints per quad. This array is reused across builds and only ever grows.
     */
    private var quadData = IntArray(1024)
    private var quadCount = 0

    /**
     * Column key and set of the last isSolid lookup, kept so that repeated lookups in one column
     * skip the map.
     */
    private var cachedKey = Long.MIN_VALUE
    private var cachedSection: PositionSet? = null

    fun buildMesh(key: Long, section: PositionSet, baseY: Int) {
        // Clears the lookup cache first, because the map may have changed since the last build and
        // a stale column would give wrong neighbours.
        invalidateCache()
        // The key uses the PositionSet.pack layout, with chunk x in the high half and chunk z in
        // the low half; shifting left by four gives the block origin, so chunk x 3 gives baseX 48.
        val baseX = (key shr 32).toInt() shl 4
        val baseZ = key.toInt() shl 4
        faceKeys.clear()
        edgeKeys.clear()
        vertexKeys.clear()

        for (si in section.sections.indices) {
            val bits = section.sections[si] ?: continue
            val baseWorldY = section.minY + (si shl 4)
            for (wi in 0 until 64) {
                var word = bits[wi]
                while (word != 0L) {
                    val bit = word.countTrailingZeroBits()
                    word = word and (word - 1L)
                    // Rebuilds the index made by PositionSet.indexOf: bits 0-3 are x, bits 4-7 are
                    // z and bits 8-11 are y within the section.
                    val li = (wi shl 6) or bit
                    val x = baseX + (li and 15)
                    val z = baseZ + (li ushr 4 and 15)
                    val y = baseWorldY + (li ushr 8)

                    val f = visibleFaces(x, y, z)
                    if (f == 0) continue

                    val lx = x - baseX
                    val lz = z - baseZ
                    val ly = y - baseY

                    // Keys are relative to the column and to baseY, with the coordinate along the
                    // edge in the lowest field, so neighbouring edges get consecutive keys: face
                    // keys run along x, edge keys along y and vertex keys along z.
                    if (f and 0x001 != 0) faceKeys.add(faceKey(ly, lz, lx))
                    if (f and 0x002 != 0) faceKeys.add(faceKey(ly, lz + 1, lx))
                    if (f and 0x004 != 0) faceKeys.add(faceKey(ly + 1, lz, lx))
                    if (f and 0x008 != 0) faceKeys.add(faceKey(ly + 1, lz + 1, lx))
                    if (f and 0x010 != 0) edgeKeys.add(edgeKey(lx, lz, ly))
                    if (f and 0x020 != 0) edgeKeys.add(edgeKey(lx, lz + 1, ly))
                    if (f and 0x040 != 0) edgeKeys.add(edgeKey(lx + 1, lz, ly))
                    if (f and 0x080 != 0) edgeKeys.add(edgeKey(lx + 1, lz + 1, ly))
                    if (f and 0x100 != 0) vertexKeys.add(vertexKey(lx, ly, lz))
                    if (f and 0x200 != 0) vertexKeys.add(vertexKey(lx, ly + 1, lz))
                    if (f and 0x400 != 0) vertexKeys.add(vertexKey(lx + 1, ly, lz))
                    if (f and 0x800 != 0) vertexKeys.add(vertexKey(lx + 1, ly + 1, lz))
                }
            }
        }

        quadCount = 0
        emitQuads(faceKeys, TYPE_FACE, baseX, baseY, baseZ)
        emitQuads(edgeKeys, TYPE_EDGE, baseX, baseY, baseZ)
        emitQuads(vertexKeys, TYPE_CORNER, baseX, baseY, baseZ)

        // Copies only the used part, so the section keeps its own array while quadData is reused
        // by the next build.
        section.quads = quadData.copyOf(quadCount * 4)
        section.quadCount = quadCount
        section.dirty = false
    }

    private fun emitQuads(keys: LongArrayList, type: Int, baseX: Int, baseY: Int, baseZ: Int) {
        val n = keys.size
        if (n == 0) return
        // Sorts the list's backing array in place; this is harmless because every build clears the
        // lists first.
        val sorted = keys.elements()
        sorted.sort(0, n)
        var i = 0
        while (i < n) {
            val start = sorted[i]
            var len = 1
            // A run grows while the next key is exactly one higher. For example, face keys 5187,
            // 5188 and 5189 (ly 5, lz 2, lx 3 to 5) become one quad of length 3. The low field
            // never exceeds 16, so a step of one never carries into the next field. A duplicate
            // key ends the current run and starts its own quad.
            while (i + len < n && sorted[i + len] == start + len) len++
            val (lx, ly, lz) = when (type) {
                TYPE_FACE -> {
                    val lx = (start and 0x1F).toInt()
                    val lz = (start shr 5 and 0x1F).toInt()
                    val ly = (start shr 10).toInt()
                    Triple(lx, ly, lz)
                }
                TYPE_EDGE -> {
                    val ly = (start and 0xFFFFF).toInt()
                    val lz = (start shr 20 and 0x1F).toInt()
                    val lx = (start shr 25 and 0x1F).toInt()
                    Triple(lx, ly, lz)
                }
                else -> {
                    val lz = (start and 0x1F).toInt()
                    val ly = (start shr 5 and 0xFFFFF).toInt()
                    val lx = (start shr 25 and 0x1F).toInt()
                    Triple(lx, ly, lz)
                }
            }
            emitQuad(baseX + lx, baseY + ly, baseZ + lz, type, len)
            i += len
        }
    }

    private fun emitQuad(x: Int, y: Int, z: Int, type: Int, length: Int) {
        if ((quadCount + 1) * 4 > quadData.size) {
            quadData = quadData.copyOf(maxOf(256, quadData.size * 2))
        }
        val off = quadCount * 4
        quadData[off] = x
        quadData[off + 1] = y
        quadData[off + 2] = z
        // The type goes in the top byte and the run length in the low bits of the fourth int.
        quadData[off + 3] = (type shl 24) or length
        quadCount++
    }

    private fun faceKey(x: Int, y: Int, z: Int): Long =
        (x.toLong() shl 10) or (y.toLong() shl 5) or z.toLong()

    private fun edgeKey(x: Int, y: Int, z: Int): Long =
        (x.toLong() shl 25) or (y.toLong() shl 20) or z.toLong()

    private fun vertexKey(x: Int, y: Int, z: Int): Long =
        (x.toLong() shl 25) or (y.toLong() shl 5) or z.toLong()

    /**
     * Sets an edge's bit when both cells sharing a face along that edge and the cell diagonally
     * across it are all empty. Bits 0x001-0x008 cover edges along x, 0x010-0x080 along y and
     * 0x100-0x800 along z, each group in the order low/low, low/high, high/low, high/high of its
     * two other axes.
     */
    private fun visibleFaces(x: Int, y: Int, z: Int): Int {
        val wSolid = isSolid(x - 1, y, z)
        val eSolid = isSolid(x + 1, y, z)
        val dSolid = isSolid(x, y - 1, z)
        val uSolid = isSolid(x, y + 1, z)
        val nSolid = isSolid(x, y, z - 1)
        val sSolid = isSolid(x, y, z + 1)

        var f = 0
        if (!dSolid && !nSolid && !isSolid(x, y - 1, z - 1)) f = f or 0x001
        if (!dSolid && !sSolid && !isSolid(x, y - 1, z + 1)) f = f or 0x002
        if (!uSolid && !nSolid && !isSolid(x, y + 1, z - 1)) f = f or 0x004
        if (!uSolid && !sSolid && !isSolid(x, y + 1, z + 1)) f = f or 0x008
        if (!wSolid && !nSolid && !isSolid(x - 1, y, z - 1)) f = f or 0x010
        if (!wSolid && !sSolid && !isSolid(x - 1, y, z + 1)) f = f or 0x020
        if (!eSolid && !nSolid && !isSolid(x + 1, y, z - 1)) f = f or 0x040
        if (!eSolid && !sSolid && !isSolid(x + 1, y, z + 1)) f = f or 0x080
        if (!wSolid && !dSolid && !isSolid(x - 1, y - 1, z)) f = f or 0x100
        if (!wSolid && !uSolid && !isSolid(x - 1, y + 1, z)) f = f or 0x200
        if (!eSolid && !dSolid && !isSolid(x + 1, y - 1, z)) f = f or 0x400
        if (!eSolid && !uSolid && !isSolid(x + 1, y + 1, z)) f = f or 0x800
        return f
    }

    fun invalidateCache() {
        cachedKey = Long.MIN_VALUE
        cachedSection = null
    }

    private fun isSolid(x: Int, y: Int, z: Int): Boolean {
        // The arithmetic shift floors negative coordinates, so x -1 lands in column -1.
        val key = PositionSet.pack(x shr 4, z shr 4)
        if (key != cachedKey) {
            cachedKey = key
            cachedSection = sections.get(key)
        }
        // A missing column counts as empty, and its null result is cached as well, so repeated
        // misses skip the map.
        return cachedSection?.contains(x, y, z) ?: false
    }

    companion object {
        const val TYPE_FACE = 0
        const val TYPE_EDGE = 1
        const val TYPE_CORNER = 2
    }
}
