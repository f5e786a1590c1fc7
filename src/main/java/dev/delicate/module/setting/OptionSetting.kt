package dev.delicate.module.setting

/**
 * Choice among named [options]; the value is the index of the selected option.
 */
class OptionSetting(
    name: String,
    description: String,
    options: Array<String>,
    defaultIndex: Int = 0,
) : Setting<Int>(name, description, defaultIndex.coerceIn(0, (options.size - 1).coerceAtLeast(0))) {

    var options: Array<String> = options
        private set

    val selected: String
        get() = options[value.coerceIn(0, options.size - 1)]

    /** The selected option's label; setting it selects that label (first option when absent). */
    var mode: String
        get() = selected
        set(label) = set(options.indexOf(label).coerceAtLeast(0))

    /**
     * Wraps from the last option to the first: with 3 options, index 2 goes to 0.
     */
    fun cycle() {
        set((value + 1) % options.size)
    }

    /** Replaces the option list, keeping the current selection when it survives. */
    fun setOptions(list: List<String>) {
        // An empty list is ignored, so this never leaves no options.
        if (list.isEmpty()) return
        // Read before replacing, because selected indexes into options.
        val keep = selected
        // If the old selection is gone, indexOf gives -1, which falls back to index 0.
        options = list.toTypedArray()
        set(list.indexOf(keep).coerceAtLeast(0))
    }

    override fun toDisplayString(): String = selected

    override fun applyText(text: String): String? {
        val norm = text.normalize()
        val idx = options.indexOfFirst { it.normalize() == norm }
        if (idx < 0) return "$name is one of: ${options.joinToString(", ")}"
        set(idx)
        return null
    }
}
