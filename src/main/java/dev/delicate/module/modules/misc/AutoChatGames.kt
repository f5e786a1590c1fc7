/*
 * Watches system chat packets from the server and, when GameAnswerParser finds an answer to a game
 * type switched on in the settings, holds that answer until a delay has passed and then sends it
 * to chat. The packet handler hands each non-overlay message to the client thread through
 * mc.execute. There, forwardChat adds revealed words to a word bank that is built on first use,
 * then picks the answer. onTick runs from the registered MinecraftStopEvent handler and sends the
 * answer once its deadline is reached. currentAnswer and answerDeadline link these two steps, and
 * a newer answer replaces one that is still waiting.
 */
package dev.delicate.module.modules.misc

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.PacketReceiveEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.GameAnswerParser
import dev.delicate.util.GameAnswerParser.AnagramIndex
import dev.delicate.util.GameAnswerParser.Answer
import dev.delicate.util.GameAnswerParser.GameType
import dev.delicate.util.TwoB2tChatGuard
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket
import net.minecraft.world.item.ItemStack
import kotlin.random.Random

class AutoChatGames : Module(
    name = "AutoChatGames",
    description = "Answers a server's chat games: type the word, unscramble, sums and backwards words",
    category = ModuleCategory.MISC,
) {
    private val answerTypeSetting = boolSetting(
        "Type",
        "Answer games that ask you to be the first to type a word",
        true,
    )
    private val unscrambleSetting = boolSetting(
        "Unscramble",
        "Answer unscrambles, from Minecraft's own names, common words and answers seen in earlier games",
        true,
    )
    private val mathSetting = boolSetting("Math", "Answer sums", true)
    private val reverseSetting = boolSetting("Reverse", "Answer games that ask for a word backwards", true)
    private val delaySetting = intSetting(
        "Delay",
        "Milliseconds to wait before answering: an instant answer gives you away",
        1500,
        0,
        10000,
    )
    private val randomDelaySetting = intSetting(
        "Random Delay",
        "Up to this many milliseconds more, different every time",
        1000,
        0,
        5000,
    )
    private val notifySetting = boolSetting("Notify", "Say in your own chat what was answered", true)
    private val on2b2tSetting = boolSetting(
        "On 2b2t",
        "Answer on 2b2t too, whose rules can mute or ban an account for automated chat",
        false,
    )

    // The answer waiting to be sent.
    private var currentAnswer: Answer? = null

    // When the waiting answer may be sent.
    private var answerDeadline = 0L

    /**
     * Built by getWordBank on first use and never reset by onEnable or onDisable, so it lasts
     * across sessions and keeps growing with words the server reveals.
     */
    private var wordBank: AnagramIndex? = null

    override fun onEnable() {
        // Cleared here as well as in onDisable, so no answer left waiting from an earlier session
        // gets sent.
        currentAnswer = null
        TwoB2tChatGuard.warnIfBlocked(this, on2b2tSetting.value)
        EventBus.register<PacketReceiveEvent>(this, priority = 0) {
            val packet = it.packet as? ClientboundSystemChatPacket ?: return@register
            if (packet.overlay()) return@register
            val message = packet.content().string
            // The text is read where the packet arrives, but forwardChat, and with it the word
            // bank and currentAnswer, runs on the client thread.
            mc.execute { forwardChat(message) }
        }
        EventBus.register<MinecraftStopEvent>(this, priority = 0) { onTick() }
    }

    override fun onDisable() {
        currentAnswer = null
    }

    // Handles one system chat message from the server.
    private fun forwardChat(message: String) {
        val bank = getWordBank()
        // Words the server reveals go into the bank for later unscrambles.
        GameAnswerParser.extractRevealed(message)?.let { bank.add(it) }

        val answer = GameAnswerParser.findAnswer(message, enabledGames(), bank)
        if (answer != null) {
            currentAnswer = answer
            // With Delay 1500 and Random Delay 1000, nextInt(1001) adds 0 to 1000, so the answer
            // goes out 1500 to 2500 ms later; the +1 makes the top value reachable and keeps the
            // bound positive when Random Delay is 0.
            answerDeadline = System.currentTimeMillis() + delaySetting.value + Random.nextInt(randomDelaySetting.value + 1)
            return
        }
        // A waiting answer is dropped only when this message gave no answer itself, so a game that
        // ends before the delay runs out is not answered late.
        if (currentAnswer != null && GameAnswerParser.isEndMessage(message)) currentAnswer = null
    }

    private fun onTick() {
        val answer = currentAnswer ?: return
        if (System.currentTimeMillis() < answerDeadline) return
        // Cleared before the guard and connection checks, so each answer is tried at most once,
        // even when the 2b2t guard refuses it.
        currentAnswer = null

        if (!TwoB2tChatGuard.allowChatSend(this, on2b2tSetting.value)) return
        // With no connection the elvis returns, so no notification is shown for an answer that was
        // never sent.
        mc.connection?.sendChat(answer.text) ?: return
        if (notifySetting.value) {
            CommandManager.sendChatMessage("§5[AutoChatGames] §r" + "answered §f${answer.text} §7(${answer.game.name.lowercase()})")
        }
    }

    /** The game types switched on in the settings. */
    private fun enabledGames(): Set<GameType> = buildSet {
        if (answerTypeSetting.value) add(GameType.TYPE)
        if (unscrambleSetting.value) add(GameType.UNSCRAMBLE)
        if (mathSetting.value) add(GameType.MATH)
        if (reverseSetting.value) add(GameType.REVERSE)
    }

    /**
     * Starts from GameAnswerParser.WORDS and adds the display name and registry path of every item
     * and entity type, so an unscramble of a registry name like "diamond_sword" can be solved from
     * either form.
     */
    private fun getWordBank(): AnagramIndex {
        wordBank?.let { return it }
        val bank = AnagramIndex(GameAnswerParser.WORDS)
        // Item and entity names, both as shown and as registry paths.
        for (item in BuiltInRegistries.ITEM) {
            addWordAndParts(bank, ItemStack(item).hoverName.string)
            addWordAndParts(bank, BuiltInRegistries.ITEM.getKey(item).path)
        }
        for (entityType in BuiltInRegistries.ENTITY_TYPE) {
            addWordAndParts(bank, entityType.description.string)
            addWordAndParts(bank, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).path)
        }
        return bank.also { wordBank = it }
    }

    // Adds the whole name and each of its parts that is at least MIN_PART_LENGTH long.
    private fun addWordAndParts(bank: AnagramIndex, name: String) {
        bank.add(name)
        // "diamond_sword" adds "diamond_sword", "diamond" and "sword"; a two-letter part such as
        // "of" is skipped, but the whole name is always added however short it is.
        name.split(' ', '_')
            .filter { it.length >= MIN_PART_LENGTH }
            .forEach { bank.add(it) }
    }

    private companion object {
        const val MIN_PART_LENGTH = 3
    }
}
