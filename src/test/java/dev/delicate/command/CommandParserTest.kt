/*
 * Checks CommandParser: splitArguments gives the words a command runs with, and tokenize gives
 * each word with its start index for completion.
 */
package dev.delicate.command

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CommandParserTest {
    private fun tokens(input: String) = CommandParser.tokenize(input).map { it.text to it.position }

    @Test
    fun `quotes keep spaces together and a trailing space starts a new word`() {
        assertEquals(listOf("say", "hello world", "x"), CommandParser.splitArguments("say  \"hello world\" x"))
        assertEquals(listOf("bind" to 0, "" to 5), tokens("bind "))
        // An unclosed quote is still being typed: its trailing space is part of it.
        assertEquals(listOf("say" to 0, "open " to 4), tokens("say \"open "))
        // Even an empty line yields one empty word at 0, so completion always has a word to work
        // on.
        assertEquals(listOf("" to 0), tokens(""))
        assertEquals(emptyList<String>(), CommandParser.splitArguments("   "))
    }
}
