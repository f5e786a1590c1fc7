/*
 * Picks one variant from a pipe-separated template and fills its {name} placeholders through a
 * callback supplied by the caller. It also formats second counts as short durations.
 * formatTemplate splits the template with splitVariants, chooses an index, then runs the regex
 * replacement on the chosen variant.
 */
package dev.delicate.util.discord

import kotlin.random.Random

object TemplateFormatter {
    /**
     * Only lowercase letters and underscores match, so {Name} stays as written.
     */
    private val PLACEHOLDER_PATTERN = Regex("\\{([a-z_]+)}")

    fun formatTemplate(
        template: String,
        seed: Long,
        randomize: Boolean,
        epochDay: Int,
        replacePlaceholder: (String) -> String?
    ): String {
        val variants = splitVariants(template)
        if (variants.isEmpty()) return ""
        // A given seed and day always give the same choice, and the choice can change when
        // epochDay changes. Without randomize, floorMod keeps the index non-negative, so seed -1
        // with three variants picks index 2.
        val chosenIndex = if (randomize) {
            val rnd = Random(seed * 31 + epochDay)
            rnd.nextInt(variants.size)
        } else {
            Math.floorMod(seed, variants.size.toLong()).toInt()
        }
        val chosen = variants[chosenIndex]
        // Unknown placeholders are left as written.
        return PLACEHOLDER_PATTERN.replace(chosen) { m ->
            replacePlaceholder(m.groupValues[1]) ?: m.value
        }
    }

    /**
     * For example, 59 gives "under a minute", 125 gives "2m" and 3725 gives "1h 2m"; negative
     * input also gives "under a minute".
     */
    fun formatDuration(sec: Long): String {
        return if (sec < 60) "under a minute"
        else if (sec < 3600) "${sec / 60}m"
        else "${sec / 3600}h ${(sec % 3600) / 60}m"
    }

    /**
     * Splits a template string on unescaped `|`, letting authors write `\|` to embed a literal pipe.
     */
    private fun splitVariants(template: String): List<String> {
        val variants = mutableListOf<String>()
        val current = StringBuilder()
        var i = 0
        while (i < template.length) {
            val ch = template[i]
            if (ch == '\\' && i + 1 < template.length && template[i + 1] == '|') {
                current.append('|')
                i += 2
                continue
            }
            if (ch == '|') {
                variants.add(current.toString())
                current.setLength(0)
                i++
                continue
            }
            current.append(ch)
            i++
        }
        variants.add(current.toString())
        // Empty variants are dropped, so "a||b" yields two variants, and a blank template yields
        // none, which makes formatTemplate return "".
        return variants.map { it.trim() }.filter { it.isNotEmpty() }
    }
}
