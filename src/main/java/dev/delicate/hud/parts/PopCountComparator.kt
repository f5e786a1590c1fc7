package dev.delicate.hud.parts

/** Descending order by the numeric value of a map entry. */
class PopCountComparator<T> : Comparator<Map.Entry<T, Int>> {
    /**
     * Arguments are swapped so higher counts come first. The stable sort keeps ties in entry
     * order.
     */
    override fun compare(a: Map.Entry<T, Int>, b: Map.Entry<T, Int>): Int = b.value.compareTo(a.value)
}
