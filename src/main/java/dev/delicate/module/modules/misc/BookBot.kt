/*
 * Loads a text file when enabled, wraps it into book pages, then on a tick timer sends one
 * edit-book packet per book. Each packet fills the first blank book and quill in the hotbar with
 * up to 100 pages and, if signing is on, a title. The pages queue is the shared state: load fills
 * it, writeNext drains it from the front, and the module disables itself when the queue empties,
 * when the file is missing or empty, or when no blank book is left.
 */
package dev.delicate.module.modules.misc

import dev.delicate.command.CommandManager
import dev.delicate.event.events.TickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.visibleWhen
import java.io.File
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.core.component.DataComponents
import net.minecraft.network.chat.Style
import net.minecraft.network.protocol.game.ServerboundEditBookPacket
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.item.Items

/** Writes a text file from config/delicate/books into blank books, optionally signing them. */
class BookBot : Module(
    "BookBot",
    "Writes a text file from config/delicate/books into your blank book and quills, and signs them",
    Category.MISC,
) {
    private val fileName = text("File", "Text file in config/delicate/books to write", "book.txt", 64)
    private val delay = int("Delay", "Ticks between books; under 5 risks writing over a book the server has not confirmed yet", 20, 5, 200)
    private val sign = bool("Sign", "Sign each book once written", true)
    private val title = text("Title", "Title for signed books", "Delicate", 32).visibleWhen { sign.value }
    private val number = bool("Number", "Add the book's number to the title", true).visibleWhen { sign.value }

    /**
     * Pages not yet sent; it is replaced on each enable, so a rerun starts again from the top of
     * the file.
     */
    private var pages = ArrayDeque<String>()
    /**
     * Books sent so far, used in numbered titles and the final message.
     */
    private var written = 0
    private var wait = 0

    override fun onEnable() {
        written = 0
        wait = 0
        // On null, load has already said why in chat, so the module disables and returns before
        // the tick handler is registered.
        pages = load() ?: run {
            disable()
            return
        }
        onEvent<TickEvent> {
            val player = mc.player ?: return@onEvent
            // wait starts at 0, so the first book goes out on the first tick with a player, then
            // one every delay ticks.
            if (--wait > 0) return@onEvent
            wait = delay.value
            writeNext(player)
        }
    }

    /** Pages read from the file, word wrapped to the editor's character limits. */
    private fun load(): ArrayDeque<String>? {
        val dir = FabricLoader.getInstance().configDir.resolve("delicate").resolve("books").toFile()
        dir.mkdirs()
        val file = File(dir, fileName.value)
        if (!file.isFile) {
            CommandManager.chat("§cBookBot: put a text file at §f${file.path}")
            return null
        }
        // Lines are wrapped to PAGE_WIDTH pixels in the default style; carriage returns are
        // removed so CRLF files wrap like LF ones.
        val lines = mc.font.splitter
            .splitLines(file.readText().replace("\r", ""), PAGE_WIDTH, Style.EMPTY)
            .map { it.string }
        val out = ArrayDeque<String>()
        // Every 14 lines become one page, capped at 1024 characters.
        for (chunk in lines.chunked(LINES_PER_PAGE)) {
            out.addLast(chunk.joinToString("\n").take(PAGE_LENGTH))
        }
        if (out.isEmpty()) {
            CommandManager.chat("§cBookBot: ${file.name} is empty")
            return null
        }
        return out
    }

    private fun writeNext(player: LocalPlayer) {
        if (pages.isEmpty()) {
            finish("the whole file is written")
            return
        }
        val slot = (0..HOTBAR_END).firstOrNull { index ->
            val stack = player.inventory.getItem(index)
            // A book counts as blank when it has no content component or its page list is empty.
            stack.`is`(Items.WRITABLE_BOOK) && stack.get(DataComponents.WRITABLE_BOOK_CONTENT)?.pages()?.isEmpty() != false
        } ?: return finish("no blank book and quill in the hotbar")
        // Takes up to 100 pages from the front; with 130 left, this book gets 100 and the next
        // gets 30.
        val content = List(BOOK_PAGES) { pages.removeFirstOrNull() ?: return@List null }
            .filterNotNull()
        // Counted before the title is built, so the first title reads "Delicate #1".
        written++
        val bookTitle = if (sign.value) {
            // The cut to 32 characters comes after numbering, so a long title can lose its number.
            java.util.Optional.of((if (number.value) "${title.value} #$written" else title.value).take(TITLE_LENGTH))
        } else {
            java.util.Optional.empty()
        }
        // An empty title leaves the book unsigned.
        player.connection.send(ServerboundEditBookPacket(slot, content, bookTitle))
    }

    private fun finish(why: String) {
        CommandManager.chat("§dBookBot §7$why; $written book${if (written == 1) "" else "s"} written")
        disable()
    }

    private companion object {
        /** The book editor's page width and limits, and the last hotbar slot. */
        const val PAGE_WIDTH = 114
        const val LINES_PER_PAGE = 14
        const val PAGE_LENGTH = 1024
        const val BOOK_PAGES = 100
        const val TITLE_LENGTH = 32
        const val HOTBAR_END = 8
    }
}
