package dev.delicate.module.setting

/** Picks one label out of [values]; [Setting.value] is the chosen index. */
class EnumSetting(
    name: String,
    description: String,
    values: Array<String>,
    initial: Int = 0,
) : Setting<Int>(name, description, initial.coerceIn(0, (values.size - 1).coerceAtLeast(0))) {
    /**
     * Only replaceValues swaps the array.
     */
    var values: Array<String> = values
        private set

    val current: String get() = values[value.coerceIn(0, values.size - 1)]

    fun next() {
        // Wraps back to the first label after the last.
        value = (value + 1) % values.size
    }

    /** Swaps the choice list, keeping the current label selected when it survives. */
    fun replaceValues(next: List<String>) {
        // An empty list is ignored so current keeps a label to return.
        if (next.isEmpty()) return
        // Read before the swap, while value still indexes the old array.
        val selected = current
        values = next.toTypedArray()
        // A label missing from the new list falls back to the first entry.
        value = next.indexOf(selected).coerceAtLeast(0)
    }

    override fun format(): String = current

    override fun parse(text: String): String? {
        val wanted = normalize(text)
        // Match goes through normalize on both sides. The first match wins.
        val index = values.indexOfFirst { normalize(it) == wanted }
        if (index < 0) return "$name is one of: ${values.joinToString(", ")}"
        value = index
        return null
    }
}
