/*
 * Turns raw chat lines into answers for chat game rounds. findAnswer normalizes the message by
 * stripping § color codes and zero-width characters and collapsing whitespace. It then tests the
 * enabled game types in a fixed order: math, unscramble, reverse, type. Keyword substrings pick
 * the game, and extractAnswer pulls out the target text. Unscramble answers come from a
 * caller-built AnagramIndex (for example, filled from WORDS), and math answers come from the
 * recursive-descent ExpressionParser. isEndMessage and extractRevealed handle round-end messages,
 * and extractRevealed reuses the same extraction.
 */
package dev.delicate.util

import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Parses chat game prompts and produces the answer to type back into chat.
 *
 * Supported games:
 * - Typing races ("type X")
 * - Unscrambling ("unscramble <jumbled>")
 * - Math ("solve <expression>")
 * - Reversing ("type <word> backwards")
 */
object GameAnswerParser {

    /**
     * Callers pass a set of these to findAnswer, which checks them in its own fixed order rather
     * than in declaration order.
     */
    enum class GameType {
        /** A chat race to retype the given text. */
        TYPE,

        /** A scrambled word to be rearranged. */
        UNSCRAMBLE,

        /** A simple arithmetic expression to evaluate. */
        MATH,

        /** A word to be written backwards. */
        REVERSE,
    }

    /**
     * The game that matched, paired with the exact text to send back.
     */
    data class Answer(val game: GameType, val text: String)

    /** Built-in word list. */
    val WORDS = listOf(
        "minecraft", "server", "player", "survival", "creative", "adventure", "spectator", "hardcore",
        "anarchy", "enchant", "enchanting", "potion", "village", "stronghold", "fortress", "bastion",
        "portal", "dimension", "overworld", "nether", "dragon", "highway", "spawn", "coordinates",
        "inventory", "crafting", "smelting", "mining", "farming", "fishing", "trading", "hunger",
        "health", "armor", "weapon", "pickaxe", "builder", "computer", "keyboard", "mouse",
        "monitor", "internet", "discord", "youtube", "stream", "banana", "orange", "pineapple",
        "strawberry", "chocolate", "pizza", "burger", "football", "basketball", "summer", "winter",
        "spring", "autumn", "holiday", "christmas", "halloween", "birthday", "rainbow", "thunder",
        "lightning", "mountain", "ocean", "river", "forest", "desert", "jungle", "island",
        "castle", "kingdom", "knight", "wizard", "pirate", "treasure", "mystery", "galaxy",
        "planet", "rocket", "astronaut", "dinosaur", "elephant", "giraffe", "monkey", "lion",
        "tiger", "butterfly", "school", "teacher", "friend", "family", "money", "music",
        "guitar", "piano", "garden", "kitchen", "window", "bridge", "tower",
    )

    /** Maximum length of a plausible answer text. */
    private const val MAX_TEXT_LENGTH = 64

    /** Chat color codes. */
    private val COLOR_CODE_REGEX = Regex("""§.""")
    /** Zero-width characters some servers insert between glyphs. */
    private val ZERO_WIDTH_REGEX = Regex("[\u200b-\u200f\u2060\ufeff\u00ad]")

    /**
     * Lets normalize collapse whitespace runs to one space, so later code can split on ' ' alone.
     */
    private val WHITESPACE_REGEX = Regex("\\s+")

    /** A quoted span holding the answer. */
    private val QUOTED_ANSWER_REGEX =
        Regex("""["“”«»`]([^"“”«»`]{1,$MAX_TEXT_LENGTH})["“”«»`]|(?:^|(?<=[\s:(\[]))['‘’]([^'‘’]{1,$MAX_TEXT_LENGTH})['‘’](?=$|[\s.,!?:)\]])""")

    /** A candidate arithmetic expression. */
    private val NUMERIC_EXPRESSION_REGEX = Regex("""[0-9(][0-9 .+\-*/xX×·÷^()]*[0-9)]""")
    /**
     * Needs a digit or ')' on the left of an operator and a digit, '(' or '-' on its right. This
     * rejects bare numbers such as "2024" but accepts "3 x 4".
     */
    private val OPERATOR_REGEX = Regex("""[0-9)]\s*[+\-*/xX×·÷^]\s*[0-9(\-]""")

    /** Keywords that mark a chat race prompt. */
    private val RACE_KEYWORDS = listOf(
        "first", "win", "fastest", "quick", "reward", "prize", "game", "reaction", "race",
    )

    /**
     * Matched as plain substrings of the lowercased message, not as whole words.
     */
    private val MATH_KEYWORDS = listOf("solve", "math", "what is", "what's", "calculate", "equation", "sum", "answer")

    private val UNSCRAMBLE_KEYWORDS = listOf("unscramble", "scrambled", "unjumble", "jumbled", "descramble")

    /**
     * "unreverse" already contains "reverse", so either word triggers the reverse game.
     */
    private val REVERSE_KEYWORDS = listOf("unreverse", "reverse", "backwards")

    private val TYPE_KEYWORDS = listOf("type", "retype")

    /** Phrases that mark the end of a game round. */
    private val END_PHRASES = listOf(
        " won", "winner", "was the first", "answered", "guessed", "nobody", "no one",
        "time's up", "times up", "time is up", "expired", "ended",
        "the answer was", "the word was", "correct answer",
    )

    /**
     * Used both as a gate in extractRevealed and as the fallback anchor words for extractAnswer
     * there.
     */
    private val REVEAL_PHRASES = listOf(
        "the answer was", "the word was", "correct answer was", "answer:",
    )

    /** Filler words skipped when taking the word after a keyword. */
    private val ANSWER_STOPWORDS = setOf(
        "the", "this", "word", "words", "following", "phrase", "these", "letters",
        "out", "in", "chat", "-", ":", "»", "to", "a",
    )

    /** Words that end the answer taken from after a colon. */
    private val RACE_STOPWORDS = setOf("to", "first", "and", "for", "-", "wins", "win")

    /**
     * This check runs on the raw lowercased text without normalize, so a color code inside a
     * phrase stops it from matching.
     */
    fun isEndMessage(message: String): Boolean {
        val lowered = message.lowercase()
        return END_PHRASES.any { lowered.contains(it) }
    }

    /** Returns the answer revealed in a round-end message, if any. */
    fun extractRevealed(message: String): String? {
        val normalized = normalize(message)
        if (REVEAL_PHRASES.none { normalized.lowercase().contains(it) }) return null
        // The message is already normalized here; extractAnswer tries quotes, then the colon, then
        // the word after the earliest reveal phrase.
        return extractAnswer(normalized, REVEAL_PHRASES)
    }

    /**
     * Once unscramble, reverse or type is chosen by keyword, a failed extraction returns null
     * without trying later games; only math falls through. For "First to type 'hello' wins!",
     * "first" makes it race-like and "type" selects TYPE; the quoted match then gives Answer(TYPE,
     * "hello").
     */
    fun findAnswer(
        message: String,
        enabled: Set<GameType>,
        words: AnagramIndex,
    ): Answer? {
        val normalized = normalize(message)
        val lowered = normalized.lowercase()
        // Reverse and type games only count when the prompt reads like a race.
        val raceLike = RACE_KEYWORDS.any { it in lowered }

        if (GameType.MATH in enabled && MATH_KEYWORDS.any { it in lowered }) {
            evaluateMath(normalized)?.let { return Answer(GameType.MATH, it) }
        }
        if (GameType.UNSCRAMBLE in enabled && UNSCRAMBLE_KEYWORDS.any { it in lowered }) {
            val scrambled = extractAnswer(normalized, UNSCRAMBLE_KEYWORDS) ?: return null
            // findOtherAnagram skips the scrambled word itself, so an already-unscrambled prompt
            // yields a different anagram or null.
            val match = words.findOtherAnagram(scrambled) ?: return null
            // Keeps all-caps prompts in caps, so "NERSVER" answers "SERVER" instead of the index's
            // lowercase entry.
            val value = if (scrambled == scrambled.uppercase()) match.uppercase() else match
            return Answer(GameType.UNSCRAMBLE, value)
        }
        if (GameType.REVERSE in enabled && raceLike && REVERSE_KEYWORDS.any { it in lowered }) {
            val scrambled = extractAnswer(normalized, REVERSE_KEYWORDS) ?: return null
            // The extracted word is the forward text, reversed char by char; "dragon" becomes
            // "nogard".
            return Answer(GameType.REVERSE, scrambled.reversed())
        }
        if (GameType.TYPE in enabled && raceLike && TYPE_KEYWORDS.any { it in lowered }) {
            val target = extractAnswer(normalized, TYPE_KEYWORDS) ?: return null
            return Answer(GameType.TYPE, target)
        }
        return null
    }

    /**
     * Also applied to every word that AnagramIndex.add stores, so index entries and prompts are
     * cleaned the same way.
     */
    private fun normalize(message: String): String =
        message.replace(COLOR_CODE_REGEX, "").replace(ZERO_WIDTH_REGEX, "").replace(WHITESPACE_REGEX, " ").trim()

    /**
     * Extracts the answer text from [message], using [keywords] as a fallback anchor.
     */
    private fun extractAnswer(message: String, keywords: List<String>): String? {
        // Quoted text first, then the text after the last colon, then the word after the earliest keyword.
        val quoted = QUOTED_ANSWER_REGEX.find(message)
        val raw = when {
            // Group 1 holds double, angle or backtick quotes and group 2 holds single quotes; the
            // group that did not match is empty, so ifEmpty falls to the other.
            quoted != null -> quoted.groupValues[1].ifEmpty { quoted.groupValues[2] }
            else -> extractAfterColon(message) ?: extractAfterKeyword(message, keywords) ?: return null
        }
        val cleaned = raw.trim().trimEnd('.', ',', '!', '?').trim()
        // Drops results longer than 64 chars, slash commands and anything with "://", so none of
        // these is ever returned as an answer.
        return cleaned.takeIf { it.isNotEmpty() && it.length <= MAX_TEXT_LENGTH && !it.startsWith("/") && "://" !in it }
    }

    /**
     * Takes the text after the last colon. With at most three tokens it keeps tokens until a race
     * stopword, so "Type: hello to win" gives "hello". With more tokens it returns only the first
     * one, so "Type: red green blue now" gives "red".
     */
    private fun extractAfterColon(message: String): String? {
        val afterColon = message.substringAfterLast(':', "").trim()
        if (afterColon.isEmpty()) return null
        val tokens = afterColon.split(' ')
        if (tokens.size <= 3) {
            return tokens.takeWhile { it.lowercase() !in RACE_STOPWORDS }.joinToString(" ").takeIf { it.isNotEmpty() }
        }
        return tokens.first()
    }

    private fun extractAfterKeyword(message: String, keywords: List<String>): String? {
        val lowered = message.lowercase()
        // Finds where each found keyword ends and keeps the smallest offset, which means the
        // earliest keyword in the text wins.
        val scaffold = keywords.mapNotNull { keyword ->
            lowered.indexOf(keyword).takeIf { it >= 0 }?.plus(keyword.length)
        }.minOrNull() ?: return null

        // For "please unscramble the word ervser", the tokens after the keyword are [the, word,
        // ervser]; stopwords are skipped and "ervser" is returned.
        val rest = message.substring(scaffold).split(' ', '\t').map { it.trim(',', '!', '?', '.') }.filter(String::isNotEmpty)
        return rest.firstOrNull { it.lowercase() !in ANSWER_STOPWORDS }
    }

    /**
     * Collects every numeric span, keeps those with an operator and tries the longest first. The
     * first span that parses decides the result.
     */
    fun evaluateMath(message: String): String? {
        val expressions = NUMERIC_EXPRESSION_REGEX.findAll(message)
            .map { it.value.trim() }
            .filter(::looksLikeMath)
            .sortedByDescending { it.length }

        for (expression in expressions) {
            val value = ExpressionParser(expression).evaluate() ?: continue
            // A NaN or infinite result, such as from a huge power, ends the search instead of
            // trying shorter spans.
            if (value.isNaN() || value.isInfinite()) return null
            val rounded = value.roundToLong()
            if (abs(value - rounded) < 1e-9) return rounded.toString()
            // Non-integers get two decimals with trailing zeros trimmed: 10/4 gives "2.50", then
            // "2.5", and 1/3 gives "0.33". Locale.ROOT keeps '.' as the separator.
            return String.format(Locale.ROOT, "%.2f", value).trimEnd('0').trimEnd('.')
        }
        return null
    }

    private fun looksLikeMath(expression: String): Boolean {
        if (expression.none { it.isDigit() }) return false
        return OPERATOR_REGEX.containsMatchIn(expression)
    }

    /**
     * Maps a sorted bag of letters and digits to the distinct lowercased words sharing it. Spacing
     * and punctuation are ignored, so multi-word phrases can match.
     */
    class AnagramIndex(words: Iterable<String> = emptyList()) {
        private val index = HashMap<String, MutableList<String>>()

        init {
            words.forEach(::add)
        }

        fun add(word: String) {
            val normalized = normalize(word).lowercase()
            // Entries with fewer than two letters or digits are never stored.
            if (normalized.count { it.isLetterOrDigit() } < 2) return
            val bag = before(normalized)
            val entry = index.getOrPut(bag) { ArrayList(1) }
            if (normalized !in entry) entry += normalized
        }

        /**
         * Returns a known word made of the same letters as [scrambled], preferring one with the same word lengths.
         */
        fun findOtherAnagram(scrambled: String): String? {
            val word = scrambled.lowercase()
            // The prompt is only lowercased here, not normalized; before still drops its
            // non-alphanumeric chars, so the bag lookup matches.
            val candidates = index[before(word)]?.filter { it != word } ?: return null
            val lengths = wordLengths(word)
            // Prefers a candidate with the same word-length pattern; "ab cde" favors entries whose
            // lengths are [2, 3], else the first candidate.
            return candidates.firstOrNull { wordLengths(it) == lengths } ?: candidates.firstOrNull()
        }

        /**
         * Counts stored words, not distinct letter bags.
         */
        fun size(): Int = index.values.sumOf { it.size }

        /**
         * Normalize an individual word to a character bag.
         */
        private fun before(word: String): String =
            word.filter(Char::isLetterOrDigit).toCharArray().sorted().joinToString("")

        /**
         * Normalize a phrase to a collection of lengths.
         */
        private fun wordLengths(phrase: String): List<Int> =
            phrase.split(' ').filter(String::isNotEmpty).map(String::length)
    }

    /**
     * Parses and evaluates an arithmetic expression using recursive descent.
     */
    private class ExpressionParser(private val expression: String) {
        /**
         * A single cursor shared by all parse methods, so each instance evaluates one expression
         * once.
         */
        private var position = 0

        fun evaluate(): Double? {
            val result = parseSum() ?: return null
            skipSpaces()
            // Rejects input that was not fully consumed; "3 + 4)" stops at ')' and yields null.
            return if (position != expression.length) null else result
        }

        /**
         * The loop makes + and - left-associative: 10 - 3 - 2 gives 5.
         */
        private fun parseSum(): Double? {
            var result = parseTerm() ?: return null
            while (true) {
                skipSpaces()
                when (peek()) {
                    '+' -> { position++; result += parseTerm() ?: return null }
                    '-' -> { position++; result -= parseTerm() ?: return null }
                    else -> return result
                }
            }
        }

        private fun parseTerm(): Double? {
            var result = parsePower() ?: return null
            while (true) {
                skipSpaces()
                val op = peek()
                // Letters 'x' and 'X' count as multiplication, so "3x4" gives 12.
                if (op !in MULTIPLY_OPS && op !in DIVIDE_OPS) return result
                position++
                val rhs = parsePower() ?: return null
                if (op in DIVIDE_OPS) {
                    // Returning null makes evaluateMath move on to the next candidate span.
                    if (rhs == 0.0) return null // division by zero
                    result /= rhs
                } else {
                    result *= rhs
                }
            }
        }

        private fun parsePower(): Double? {
            val base = parseUnary() ?: return null
            skipSpaces()
            if (peek() != '^') return base
            position++
            val exponent = parsePower() ?: return null
            return base.pow(exponent)
        }

        /**
         * Repeated signs nest, so "--3" gives 3.
         */
        private fun parseUnary(): Double? {
            skipSpaces()
            return when (peek()) {
                '+' -> { position++; parseUnary() }
                '-' -> { position++; parseUnary()?.unaryMinus() }
                else -> parseNumber()
            }
        }

        private fun parseNumber(): Double? {
            skipSpaces()
            if (peek() == '(') {
                position++
                val result = parseSum() ?: return null
                skipSpaces()
                if (peek() != ')') return null
                position++
                return result
            }
            val start = position
            while (position < expression.length && (expression[position].isDigit() || expression[position] == '.')) {
                position++
            }
            // Accepts digits and dots only; "1.2.3" or an empty span, such as an operator with no
            // operand, gives null.
            return expression.substring(start, position).toDoubleOrNull()
        }

        private fun skipSpaces() {
            while (position < expression.length && expression[position] == ' ') position++
        }

        /**
         * Returns NUL at the end of input so that every when and comparison falls to its default
         * branch.
         */
        private fun peek(): Char = if (position < expression.length) expression[position] else '\u0000'

        /**
         * Operator sets that parseTerm checks to choose between multiplying and dividing.
         */
        companion object {
            val MULTIPLY_OPS = setOf('*', 'x', 'X', '×', '·')
            val DIVIDE_OPS = setOf('/', '÷')
        }
    }
}
