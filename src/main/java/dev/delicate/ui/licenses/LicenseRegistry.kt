/*
 * Holds a fixed list of bundled third-party license entries and loads each entry's full text from
 * a classpath resource on demand. Loaded text is cached by file name for the life of the process,
 * so repeated lookups read the resource only once. A missing resource yields a fixed message, and
 * that message is cached too.
 */
package dev.delicate.ui.licenses

object LicenseRegistry {

    /**
     * fileName is resolved under /licenses/ on the classpath and also serves as the cache key.
     */
    class LicenseEntry(
        val name: String,
        val description: String,
        val authors: String,
        val licenseName: String,
        val spdx: String,
        val fileName: String,
        val url: String
    )

    private val LICENSES = listOf(
        LicenseEntry(
            "Google Sans Flex",
            "The font for Delicate's text",
            "The Google Sans Flex Authors",
            "SIL Open Font License 1.1",
            "SIL OFL 1.1",
            "GoogleSansFlex-OFL.txt",
            "https://github.com/googlefonts/googlesans-flex"
        ),
        LicenseEntry(
            "JetBrains Mono",
            "The monospaced font",
            "The JetBrains Mono Project Authors",
            "SIL Open Font License 1.1",
            "SIL OFL 1.1",
            "JetBrainsMono-OFL.txt",
            "https://github.com/JetBrains/JetBrainsMono"
        ),
        LicenseEntry(
            "Lucide",
            "The icons",
            "Lucide Contributors, and Rowan Ellery for the icons from Feather",
            "ISC License, and the MIT License for the icons from Feather",
            "ISC and MIT",
            "lucide-icons-LICENSE.txt",
            "https://lucide.dev"
        )
    )

    /**
     * The getter returns the same private list instance each time, typed as a read-only List.
     */
    val licenses: List<LicenseEntry> get() = LICENSES

    /**
     * Because the cache is keyed by file name, two entries that share a file name also share one
     * cached text.
     */
    private val licenseCache = HashMap<String, String>()

    fun loadLicenseText(entry: LicenseEntry): String {
        val cachedText = licenseCache[entry.fileName]

        if (cachedText != null) return cachedText

        val text =
            this::class.java.getResourceAsStream("/licenses/${entry.fileName}")?.use {
                // CRLF is normalized to LF and trailing whitespace is trimmed, so the text reads
                // the same whatever line endings the file was packaged with. use closes the
                // stream.
                it.readBytes().decodeToString().replace("\r\n", "\n").trimEnd()
            } ?: "The license text is missing from this build: licenses/${entry.fileName}."

        // The fallback message is stored as well, so a missing resource is not looked up again.
        licenseCache[entry.fileName] = text
        return text
    }

}
