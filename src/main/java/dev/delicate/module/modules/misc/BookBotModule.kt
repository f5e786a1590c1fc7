package dev.delicate.module.modules.misc

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.component.DataComponents
import net.minecraft.network.chat.Style
import net.minecraft.network.protocol.game.ServerboundEditBookPacket
import net.minecraft.world.item.Items
import java.io.File
import java.util.Optional

/**
 * Writes a text file from config/delicate/books into the blank book and quills
 * in the hotbar, up to 100 pages a book, and optionally signs them.
 */
class BookBotModule : Module(
    "BookBot",
    "Writes a text file from config/delicate/books into your blank book and quills, and signs them",
    ModuleCategory.MISC,
) {
    private val fileName = textSetting("File", "Text file in config/delicate/books to write", "book.txt", 64)
    private val delayTicks = intSetting(
        "Delay",
        "Ticks between books; under 5 risks writing over a book the server has not confirmed yet",
        20, 5, 200,
    )
    private val signBooks = boolSetting("Sign", "Sign each book once written", true)
    private val titleSetting = textSetting("Title", "Title for signed books", "Delicate", 32)
        .visibleIf { signBooks.value }
    private val numberBooks = boolSetting("Number", "Add the book's number to the title", true)
        .visibleIf { signBooks.value }

    private var pages = ArrayDeque<String>()
    private var bookCount = 0
    private var ticksUntilWrite = 0

    override fun onEnable() {
        bookCount = 0
        ticksUntilWrite = 0
        val loaded = loadPages()
        if (loaded == null) {
            disable()
            return
        }
        pages = loaded
        EventBus.register<MinecraftStopEvent>(this) { onTick(it) }
    }

    /**
     * Read the file and wrap it to book width, one page per 14 lines, each
     * cut to [MAX_PAGE_CHARS] characters.
     */
    private fun loadPages(): ArrayDeque<String>? {
        val folder = FabricLoader.getInstance()
            .configDir.resolve("delicate").resolve("books").toFile()
        folder.mkdirs()
        val file = File(folder, fileName.value)

        if (!file.isFile) {
            CommandManager.instance.sendChatMessage(
                "§cBookBot: put a text file at §f${file.path}",
            )
            return null
        }

        // The same wrapping the client draws a book with, so a page is no wider
        // than the space it will be drawn in.
        val visualLines = mc.font.splitter
            .splitLines(file.readText().replace("\r", ""), WIDTH, Style.EMPTY)
            .map { it.string }
        val result = ArrayDeque(
            visualLines.chunked(LINES_PER_PAGE).map { page ->
                page.joinToString("\n").take(MAX_PAGE_CHARS)
            },
        )
        if (result.isEmpty()) {
            CommandManager.instance.sendChatMessage("§cBookBot: ${file.name} is empty")
            return null
        }
        return result
    }

    private fun onTick(e: MinecraftStopEvent) {
        val player = mc.player ?: return
        ticksUntilWrite--
        if (ticksUntilWrite > 0) return
        ticksUntilWrite = delayTicks.value

        writeBook(player)
    }

    private fun writeBook(player: LocalPlayer) {
        if (pages.isEmpty()) {
            finish("the whole file is written")
            return
        }
        val slot = (0..HOTBAR_SIZE).firstOrNull { index ->
            val stack = player.inventory.getItem(index)
            // A book and quill without pages is blank.
            stack.`is`(Items.WRITABLE_BOOK) &&
                stack.get(DataComponents.WRITABLE_BOOK_CONTENT)?.pages()
                    ?.isEmpty() != false
        }
        if (slot == null) {
            finish("no blank book and quill in the hotbar")
            return
        }

        val batch = ArrayList<String>(MAX_PAGES)
        while (batch.size < MAX_PAGES && pages.isNotEmpty()) batch += pages.removeFirst()

        bookCount++
        val title = if (signBooks.value) {
            val base = if (numberBooks.value) "${titleSetting.value} #$bookCount" else titleSetting.value
            Optional.of(base.take(MAX_TITLE_LENGTH))
        } else Optional.empty()

        player.connection.send(
            ServerboundEditBookPacket(slot, batch, title),
        )
    }

    private fun finish(reason: String) {
        CommandManager.instance.sendChatMessage(
            "§dBookBot §7$reason; $bookCount book${if (bookCount == 1) "" else "s"} written",
        )
        disable()
    }

    private companion object {
        /** The width a page's text is wrapped to, in GUI pixels. */
        const val WIDTH = 114

        /** Lines a page holds before the next one is started. */
        const val LINES_PER_PAGE = 14

        /** Characters kept per page. */
        const val MAX_PAGE_CHARS = 1024

        /** Pages written into one book. */
        const val MAX_PAGES = 100

        /** Characters kept of a title. */
        const val MAX_TITLE_LENGTH = 32

        /** Index of the last hotbar slot. */
        const val HOTBAR_SIZE = 8
    }
}
