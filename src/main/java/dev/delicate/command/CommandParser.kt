package dev.delicate.command

/**
 * Minimal tokenizer for the command line: whitespace-separated, with optional double-quoting so
 * arguments can contain spaces.
 */
object CommandParser {

    /** A token and its start offset (in characters) within the original input line. */
    class Token(val text: String, val position: Int)

    /** Tokenizes [input] into whitespace-separated tokens, with optional double-quoting.
     *  A trailing space adds a final empty token (the word being typed). */
    fun tokenize(input: String): List<Token> {
        val out = ArrayList<Token>()
        var i = 0
        var pendingWordBreak = false
        while (i < input.length) {
            while (i < input.length && input[i] == ' ') i++
            if (i >= input.length) break
            // For a quoted token, the start offset points at the opening quote, so a completion
            // replaces the quote as well.
            val start = i
            val sb = StringBuilder()
            if (input[i] == '"') {
                i++
                while (i < input.length && input[i] != '"') sb.append(input[i++])
                // With no closing quote, the quoted word is still being typed. A trailing space
                // then belongs to it and must not start a new empty token.
                if (i < input.length) i++
                else pendingWordBreak = true
            } else {
                while (i < input.length && input[i] != ' ') sb.append(input[i++])
            }
            out.add(Token(sb.toString(), start))
        }
        // A trailing space means the user is starting a new word.
        if (out.isEmpty() || (!pendingWordBreak && input.endsWith(' '))) {
            // Empty input also yields one token, "" at offset 0, so callers can always take the
            // last token.
            out.add(Token("", input.length))
        }
        return out
    }

    /** Splits [input] into args (whitespace-separated, empty tokens removed). */
    fun splitArguments(input: String): List<String> =
        tokenize(input).map { it.text }.filter { it.isNotEmpty() }

    /** Quotes [text] (if it contains spaces) for re-insertion after a completion. */
    fun quoteIfNeeded(text: String): String =
        if (text.contains(' ')) "\"$text\"" else text
}
