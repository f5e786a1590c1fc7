/*
 * Draws a two-tab card for saved accounts and proxies and turns clicks and keys into calls on
 * AccountManager, ProxyManager and MicrosoftSignIn. Each frame, extractRenderState lays out the
 * card and rebuilds the hits list, and it also stores the list rectangle in listBox. mouseClicked
 * then uses the hits and listBox from the last drawn frame. Typed text goes into the text map
 * under the focused Field, and the add actions read it from there. The busy and signingIn flags
 * keep a second token check, refresh or device-code sign-in from starting while one is still
 * pending.
 */
package dev.delicate.ui.account

import com.mojang.blaze3d.Blaze3D
import dev.delicate.account.Account
import dev.delicate.account.AccountManager
import dev.delicate.account.MicrosoftSignIn
import dev.delicate.account.ProxyConfig
import dev.delicate.account.ProxyManager
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.drawText
import dev.delicate.gui.kit.Animations
import dev.delicate.gui.kit.Cursors
import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.gui.kit.WidgetDrawer
import dev.delicate.render.ShapeRenderer
import java.net.URI
import kotlin.math.min
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.input.CharacterEvent
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.network.chat.Component

/**
 * Account and proxy manager. Adds offline names, pasted session tokens (checked against Mojang
 * before they are kept) and Microsoft sign-ins through a device code.
 */
public class AccountScreen(private val parent: Screen?) : Screen(Component.literal("Accounts")) {

    private enum class Tab { ACCOUNTS, PROXIES }

    /**
     * Input boxes with their placeholder and character cap. A secret field is drawn as one
     * asterisk per stored character.
     */
    private enum class Field(val placeholder: String, val maxLength: Int, val secret: Boolean = false) {
        LOGIN("Offline name, or a session token", TOKEN_LENGTH),
        ADDRESS("host:port", ADDRESS_LENGTH),
        USERNAME("Username (optional)", ADDRESS_LENGTH),
        PASSWORD("Password (optional)", ADDRESS_LENGTH, secret = true),
    }

    /**
     * Clickable rectangle recorded while drawing. It covers x until x+w and y until y+h, so the
     * right and bottom edges are outside it.
     */
    private class Hit(val x: Int, val y: Int, val w: Int, val h: Int, val action: () -> Unit)

    private var tab = Tab.ACCOUNTS
    /**
     * Index into the current tab's rows, or -1 for no selection. Both tabs share it, so it is
     * reset whenever the tab changes or an entry is removed.
     */
    private var selected = -1
    /**
     * Field that receives typed characters and key edits. When it is null, charTyped and
     * keyPressed pass input on.
     */
    private var focus: Field? = Field.LOGIN
    /**
     * Text of each field. An absent key reads as an empty string through value().
     */
    private val text = HashMap<Field, String>()
    private var proxyType = ProxyConfig.ProxyType.SOCKS5
    private var status = ""
    private var statusColor = 0
    /**
     * Set while a token check or Microsoft account refresh is pending, so repeated clicks or Enter
     * presses are ignored.
     */
    private var busy = false
    private var signingIn = false
    /**
     * Code from the first device-login stage. While it is set, the form shows a button that
     * reopens the verification link.
     */
    private var deviceCode: MicrosoftSignIn.DeviceCode? = null
    /**
     * First visible row index. Scroll input can push it out of range, and it is clamped against
     * the row count in drawList.
     */
    private var scroll = 0
    /**
     * Rebuilt on every frame in draw order. Later entries overlap earlier ones, so clicks are
     * resolved from the end of the list.
     */
    private val hits = ArrayList<Hit>()
    /**
     * List rectangle as x, y, w, h, written by drawList and read by mouseClicked to map a click to
     * a row.
     */
    private var listBox = IntArray(4)

    /**
     * Reloads both stores whenever the screen is initialized, so the lists show what is stored on
     * disk.
     */
    override fun init() {
        AccountManager.load()
        ProxyManager.load()
    }

    private fun value(field: Field) = text.getOrDefault(field, "")

    /**
     * Sets the single status line shown at the bottom left. A new message replaces the previous
     * one.
     */
    private fun say(message: String, good: Boolean) {
        status = message
        statusColor = if (good) ColorPalette.primaryColor else ColorPalette.warnColor
    }

    override fun extractRenderState(context: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        Animations.tick()
        // Clears the old click targets before any widget adds its own, so hits only holds what
        // this frame draws.
        hits.clear()
        val tr = font
        // The card keeps a 12 px margin on each side but never grows past CARD_W by CARD_H. For
        // example, a 400 px wide window gives w = 376 and x = 12.
        val w = min(width - 24, CARD_W)
        val h = min(height - 24, CARD_H)
        val x = (width - w) / 2
        val y = (height - h) / 2
        WidgetDrawer.drawShadowedBox(context, x, y, x + w, y + h)

        var cy = y + PAD
        drawText(context, tr, "SESSION", x + PAD, cy, ColorPalette.primaryColor)
        val tabW = 140
        val tx = x + w - PAD - tabW
        // Hover index is computed only when the mouse is on the selector's row. The 140 px
        // selector is split into two 70 px halves, matching TAB_W for the two hits below.
        val hovered = if (mouseY in cy - 3..<cy - 3 + BUTTON_H) WidgetDrawer.indexAtPosition(tx, tabW, 2, mouseX.toDouble()) else -1
        WidgetDrawer.drawSelectList(
            context, tr, tx, cy - 3, tabW, BUTTON_H, listOf("Accounts", "Proxies"),
            Animations.animate("account-tab", tab.ordinal.toFloat(), 22f), hovered, tab.ordinal,
        )
        hits.add(Hit(tx, cy - 3, TAB_W, BUTTON_H) { switchTab(Tab.ACCOUNTS) })
        hits.add(Hit(tx + TAB_W, cy - 3, TAB_W, BUTTON_H) { switchTab(Tab.PROXIES) })
        cy += tr.lineHeight + 6
        val lede = when (tab) {
            Tab.ACCOUNTS -> "Playing as ${minecraft.user.name}. Switch before joining a server."
            Tab.PROXIES -> ProxyManager.activeProxy?.let { "Connecting through ${it.toUrl()}." }
                ?: "Connecting directly, no proxy."
        }
        drawGuiText(context, tr, WidgetDrawer.truncateText(tr, lede, w - PAD * 2), x + PAD, cy, ColorPalette.sliderTrackColor)
        cy += tr.lineHeight + 8
        WidgetDrawer.drawHorizontalRule(context, x + PAD, x + w - PAD, cy)
        cy += 8

        val bodyTop = cy
        // Leaves room at the bottom for the Done button row plus an 8 px gap.
        val bodyBottom = y + h - PAD - BUTTON_H - 8
        // The list takes 38% of the card width and the form fills the rest. At the full 520 px
        // card width, the list is 197 px wide.
        val listW = (w * LIST_SHARE).toInt()
        drawList(context, mouseX, mouseY, x + PAD, bodyTop, listW, bodyBottom - bodyTop)

        val formX = x + PAD + listW + PAD
        val formW = x + w - PAD - formX
        if (tab == Tab.ACCOUNTS) drawAccountForm(context, mouseX, mouseY, formX, bodyTop, formW)
        else drawProxyForm(context, mouseX, mouseY, formX, bodyTop, formW)

        // Done is at least MIN_BUTTON_W wide. The status text is truncated to the space left of
        // it.
        val doneW = WidgetDrawer.measureLabelWidth(tr, "Done").coerceAtLeast(MIN_BUTTON_W)
        button(context, mouseX, mouseY, x + w - PAD - doneW, y + h - PAD - BUTTON_H, doneW, "Done", WidgetDrawer.ButtonStyle.PRIMARY) { onClose() }
        if (status.isNotEmpty()) {
            drawGuiText(
                context, tr, WidgetDrawer.truncateText(tr, status, w - PAD - doneW - PAD * 2),
                x + PAD, y + h - PAD - BUTTON_H + (BUTTON_H - tr.lineHeight) / 2, statusColor,
            )
        }
    }

    /**
     * Builds one title and detail pair per saved entry for the active tab. Row indices match the
     * manager lists, so selected can index those lists directly.
     */
    private fun rows(): List<Pair<String, String>> = if (tab == Tab.ACCOUNTS) {
        AccountManager.accounts.map { account ->
            val kind = when (account.type) {
                Account.AccountType.OFFLINE -> "Offline"
                Account.AccountType.SESSION -> "Session token"
                Account.AccountType.MICROSOFT -> "Microsoft"
            }
            // Accounts are marked in use through AccountManager.isActive. Proxies are marked by
            // identity comparison with activeProxy.
            val current = if (AccountManager.isActive(account)) "$kind · in use" else kind
            account.name to current
        }
    } else {
        ProxyManager.proxies.map { proxy ->
            val login = if (proxy.username.isNotEmpty()) "${proxy.username}, " else ""
            val active = if (proxy === ProxyManager.activeProxy) " · in use" else ""
            "${proxy.host}:${proxy.port}" to "$login${proxy.type.name}$active"
        }
    }

    private fun drawList(context: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, x: Int, y: Int, w: Int, h: Int) {
        val tr = font
        // Saved here so mouseClicked can hit-test rows with the same geometry that was drawn.
        listBox = intArrayOf(x, y, w, h)
        ShapeRenderer.drawRoundedRect(context, x, y, x + w, y + h, ColorPalette.blurRadius.toInt(), ColorPalette.selectedBackground)
        val rows = rows()
        if (rows.isEmpty()) {
            val empty = if (tab == Tab.ACCOUNTS) "No accounts saved yet" else "No proxies saved yet"
            drawGuiText(context, tr, WidgetDrawer.truncateText(tr, empty, w - 12), x + 6, y + 6, ColorPalette.sliderFillColor)
            return
        }
        // At least one row counts as visible even in a very short box. With 10 rows and a 120 px
        // box, visible is 5 and scroll is clamped to 0..5.
        val visible = (h / ROW_H).coerceAtLeast(1)
        scroll = scroll.coerceIn(0, (rows.size - visible).coerceAtLeast(0))
        // Rows are clipped to the list box so that a partly visible last row cannot draw outside
        // it.
        ShapeRenderer.enableScissor(context, x, y, x + w, y + h)
        for (i in scroll until min(rows.size, scroll + visible)) {
            val ry = y + (i - scroll) * ROW_H
            val hot = mouseX in x until x + w && mouseY in ry until ry + ROW_H
            // Hover fades in and out per row index. The highlight is drawn for the selected row,
            // or once the fade passes 0.01.
            val hover = Animations.animateToggle("account-row" to i, hot, 22f)
            if (i == selected || hover > 0.01f) {
                val fill = if (i == selected) ColorPalette.shadowColor else ColorPalette.withAlpha(ColorPalette.tooltipColor, hover)
                ShapeRenderer.drawRoundedRect(context, x + 2, ry + 1, x + w - 2, ry + ROW_H - 1, ColorPalette.blurRadius.toInt(), fill)
            }
            val (title, detail) = rows[i]
            drawGuiText(
                context, tr, WidgetDrawer.truncateText(tr, title, w - 14), x + 7, ry + 4,
                if (i == selected) ColorPalette.textColor else ColorPalette.sliderTrackColor,
            )
            drawGuiText(
                context, tr, WidgetDrawer.truncateText(tr, detail, w - 14), x + 7, ry + 5 + tr.lineHeight, ColorPalette.sliderFillColor,
            )
            if (hot) context.requestCursor(Cursors.pointingHandCursor())
        }
        ShapeRenderer.disableScissor(context)
        // The scroll bar reflects the same rows.size, visible and scroll values that picked which
        // rows to draw.
        WidgetDrawer.drawScrollBar(context, (x + w - 4).toFloat(), (y + 2).toFloat(), (y + h - 2).toFloat(), rows.size.toFloat(), visible.toFloat(), scroll.toFloat(), 1f)
    }

    /**
     * Layout from top to bottom: the add field with two add buttons, the Microsoft sign-in
     * controls, a note, then actions for the selected account if there is one.
     */
    private fun drawAccountForm(context: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, x: Int, y: Int, w: Int) {
        var cy = y
        caption(context, "Add an account", x, cy)
        cy += font.lineHeight + 4
        field(context, mouseX, mouseY, Field.LOGIN, x, cy, w)
        cy += FIELD_H + 6
        // Two side-by-side buttons share the width with a 6 px gap. The right one takes any odd
        // pixel left over by the integer division.
        val half = (w - 6) / 2
        button(context, mouseX, mouseY, x, cy, half, "Add Offline") { addOffline() }
        button(context, mouseX, mouseY, x + half + 6, cy, w - half - 6, if (busy) "Checking..." else "Add Token") { addToken() }
        cy += BUTTON_H + 10

        caption(context, "Microsoft sign-in", x, cy)
        cy += font.lineHeight + 4
        if (signingIn) {
            button(context, mouseX, mouseY, x, cy, w, "Cancel Sign-In", WidgetDrawer.ButtonStyle.DANGER) { MicrosoftSignIn.cancel() }
        } else {
            button(context, mouseX, mouseY, x, cy, w, "Sign In With Microsoft", WidgetDrawer.ButtonStyle.PRIMARY) { startMicrosoft() }
        }
        cy += BUTTON_H + 4
        // Shown only between the two device-login stages, so the user can reopen the verification
        // page if the browser did not open.
        deviceCode?.let { code ->
            button(context, mouseX, mouseY, x, cy, w, "Open ${code.verificationUri.removePrefix("https://")} and enter ${code.userCode}") {
                Blaze3D.openUri(URI(code.verificationLinkWithCode))
            }
            cy += BUTTON_H + 4
        }
        note(
            context,
            "Approve the sign-in in your browser; nothing else is needed. Tokens are kept in config/delicate/accounts.json.",
            x, cy, w,
        )
        // Skips the height of two note lines, which matches the two-line cap in note().
        cy += (font.lineHeight + 2) * 2 + 8

        // Ends the form when nothing valid is selected. This covers -1 and an index that is out of
        // range after the list changed.
        val account = AccountManager.accounts.getOrNull(selected) ?: return
        caption(context, account.name, x, cy)
        cy += font.lineHeight + 4
        button(context, mouseX, mouseY, x, cy, half, "Log In", WidgetDrawer.ButtonStyle.PRIMARY) { login(account) }
        // Clears the selection so it does not move onto the account that slides into the removed
        // index.
        button(context, mouseX, mouseY, x + half + 6, cy, w - half - 6, "Remove", WidgetDrawer.ButtonStyle.DANGER) {
            AccountManager.removeAccount(account)
            selected = -1
        }
    }

    /**
     * Same layout pattern as the account form: a type toggle with an address field, the optional
     * login fields, add and direct-connection buttons, then actions for the selected proxy.
     */
    private fun drawProxyForm(context: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, x: Int, y: Int, w: Int) {
        var cy = y
        caption(context, "Add a proxy", x, cy)
        cy += font.lineHeight + 4
        val typeW = WidgetDrawer.measureLabelWidth(font, "SOCKS5").coerceAtLeast(MIN_BUTTON_W)
        button(context, mouseX, mouseY, x, cy, typeW, proxyType.name) {
            // Flips between the two proxy types. Any value other than SOCKS5 becomes SOCKS5.
            proxyType = if (proxyType == ProxyConfig.ProxyType.SOCKS5) ProxyConfig.ProxyType.HTTP else ProxyConfig.ProxyType.SOCKS5
        }
        field(context, mouseX, mouseY, Field.ADDRESS, x + typeW + 6, cy, w - typeW - 6)
        cy += FIELD_H + 4
        val half = (w - 6) / 2
        field(context, mouseX, mouseY, Field.USERNAME, x, cy, half)
        field(context, mouseX, mouseY, Field.PASSWORD, x + half + 6, cy, w - half - 6)
        // Advances by BUTTON_H, which equals FIELD_H, to get past the login fields.
        cy += BUTTON_H + 6
        button(context, mouseX, mouseY, x, cy, half, "Add") { addProxy() }
        // Enabled only while a proxy is active, since there is otherwise nothing to clear.
        button(
            context, mouseX, mouseY, x + half + 6, cy, w - half - 6, "Connect Directly",
            enabled = ProxyManager.activeProxy != null,
        ) {
            ProxyManager.selectProxy(null)
            say("Connecting directly from now on", true)
        }
        cy += BUTTON_H + 4
        note(
            context, "Applies to the server list and every server joined after it is chosen; this machine is always direct.",
            x, cy, w,
        )
        cy += (font.lineHeight + 2) * 2 + 10

        val proxy = ProxyManager.proxies.getOrNull(selected) ?: return
        caption(context, proxy.toUrl(), x, cy)
        cy += font.lineHeight + 4
        // Disabled when this exact proxy object is already active.
        button(
            context, mouseX, mouseY, x, cy, half, "Use", WidgetDrawer.ButtonStyle.PRIMARY,
            enabled = ProxyManager.activeProxy !== proxy,
        ) {
            ProxyManager.selectProxy(proxy)
            say("Connecting through ${proxy.toUrl()} from now on", true)
        }
        button(context, mouseX, mouseY, x + half + 6, cy, w - half - 6, "Remove", WidgetDrawer.ButtonStyle.DANGER) {
            ProxyManager.removeProxy(proxy)
            selected = -1
        }
    }

    private fun caption(context: GuiGraphicsExtractor, label: String, x: Int, y: Int) {
        drawGuiText(context, font, label, x, y, ColorPalette.textColor)
    }

    /**
     * Wraps to the given width and draws at most two lines. Callers reserve exactly two lines of
     * height.
     */
    private fun note(context: GuiGraphicsExtractor, label: String, x: Int, y: Int, w: Int) {
        val tr = font
        WidgetDrawer.wrapText(tr, label, w).take(2).forEachIndexed { i, line ->
            drawGuiText(context, tr, line, x, y + i * (tr.lineHeight + 2), ColorPalette.sliderFillColor)
        }
    }

    private fun field(context: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, field: Field, x: Int, y: Int, w: Int) {
        val hot = mouseX in x until x + w && mouseY in y until y + FIELD_H
        // The mask length follows the stored length, and the stored text is left unchanged.
        val shown = if (field.secret) "*".repeat(value(field).length) else value(field)
        WidgetDrawer.drawTextField(context, font, x, y, w, FIELD_H, shown, field.placeholder, focus == field,
            Animations.animateToggle("account-field" to field, hot, 22f))
        // Clicking the box only moves focus. Editing happens in charTyped and keyPressed.
        hits.add(Hit(x, y, w, FIELD_H) { focus = field })
    }

    private fun button(
        context: GuiGraphicsExtractor,
        mouseX: Int,
        mouseY: Int,
        x: Int,
        y: Int,
        w: Int,
        label: String,
        style: WidgetDrawer.ButtonStyle = WidgetDrawer.ButtonStyle.NORMAL,
        enabled: Boolean = true,
        action: () -> Unit,
    ) {
        // Disabled buttons get no hover, no pointer cursor and no hit, so they cannot be clicked.
        val hot = enabled && mouseX in x until x + w && mouseY in y until y + BUTTON_H
        WidgetDrawer.drawButton(
            context, font, x, y, w, BUTTON_H, label, style = style,
            progress = Animations.animateToggle("account-button" to label, hot, 22f), enabled = enabled,
        )
        if (hot) context.requestCursor(Cursors.pointingHandCursor())
        // The hover animation key is the label, so buttons with the same label share one fade
        // state.
        if (enabled) hits.add(Hit(x, y, w, BUTTON_H, action))
    }

    private fun switchTab(next: Tab) {
        if (tab == next) return
        tab = next
        selected = -1
        scroll = 0
        status = ""
        // Focus moves to the first input of the new tab. Typed text for both tabs stays in the
        // text map.
        focus = if (next == Tab.ACCOUNTS) Field.LOGIN else Field.ADDRESS
    }

    private fun addOffline() {
        // A non-null return is an error message, which is shown while the field is kept for
        // editing. On success, the trimmed name is reported and the field is cleared.
        AccountManager.addOfflineAccount(value(Field.LOGIN))?.let { say(it, false); return }
        say("Saved ${value(Field.LOGIN).trim()}", true)
        text[Field.LOGIN] = ""
    }

    private fun addToken() {
        // The check runs asynchronously. The flag stays set until the callback runs, and that
        // callback also shows the outcome.
        if (busy) return
        busy = true
        say("Checking the token with Mojang...", true)
        AccountManager.loginWithSessionToken(value(Field.LOGIN)) { error ->
            busy = false
            if (error != null) say(error, false) else {
                // Reports the last account in the list, which assumes a successful check appends
                // the new account at the end.
                say("Saved ${AccountManager.accounts.last().name}", true)
                text[Field.LOGIN] = ""
            }
        }
    }

    private fun login(account: Account) {
        // Offline and session accounts switch at once, with an error string or null as the result.
        // Only Microsoft accounts go through the asynchronous refresh below.
        if (account.type != Account.AccountType.MICROSOFT) {
            AccountManager.selectAccount(account)?.let { say(it, false); return }
            say("Playing as ${account.name}", true)
            return
        }
        if (busy) return
        busy = true
        say("Signing in to ${account.name}...", true)
        AccountManager.refreshAccount(account) { error ->
            busy = false
            if (error != null) say(error, false) else say("Playing as ${account.name}", true)
        }
    }

    private fun startMicrosoft() {
        if (signingIn) return
        signingIn = true
        say("Asking Microsoft for a code...", true)
        // Two-stage device flow. The first future yields the code, and the second yields the
        // account after browser approval. Each callback is moved onto the client thread with
        // minecraft.execute before it touches screen state.
        MicrosoftSignIn.startDeviceLogin().whenComplete { code, error ->
            minecraft.execute {
                if (error != null) {
                    signingIn = false
                    say(MicrosoftSignIn.describeFailure(error), false)
                    return@execute
                }
                deviceCode = code
                // Copies the code and opens the link with the code already included, so the user
                // only needs to approve.
                minecraft.keyboardHandler.setClipboard(code.userCode)
                Blaze3D.openUri(URI(code.verificationLinkWithCode))
                say("Code ${code.userCode} copied; approve the sign-in in your browser", true)
                MicrosoftSignIn.completeDeviceLogin(code).whenComplete { account, failure ->
                    minecraft.execute {
                        // Both flags are reset whether the second stage succeeds or fails, so the
                        // sign-in button comes back either way.
                        signingIn = false
                        deviceCode = null
                        if (failure != null) say(MicrosoftSignIn.describeFailure(failure), false)
                        else say("Saved ${AccountManager.addMicrosoftAccount(account).name}; Log In to play as them", true)
                    }
                }
            }
        }
    }

    /**
     * ProxyManager validates the type, the address and the optional login. A non-null result is an
     * error, and the fields are then kept.
     */
    private fun addProxy() {
        ProxyManager.addProxy(proxyType, value(Field.ADDRESS), value(Field.USERNAME), value(Field.PASSWORD))?.let {
            say(it, false)
            return
        }
        say("Saved ${ProxyManager.proxies.last().toUrl()}", true)
        text[Field.ADDRESS] = ""
        text[Field.USERNAME] = ""
        text[Field.PASSWORD] = ""
    }

    override fun mouseClicked(click: MouseButtonEvent, doubled: Boolean): Boolean {
        // Only button number 1 is handled here. Other buttons go straight to the default Screen
        // handling.
        if (click.button() != 1) return super.mouseClicked(click, doubled)
        val mx = click.x()
        val my = click.y()
        // Uses the last matching hit, which is the widget drawn last at that point.
        hits.lastOrNull { mx >= it.x && mx < it.x + it.w && my >= it.y && my < it.y + it.h }?.let {
            it.action()
            return true
        }
        // Clicks that miss all widgets but land in the list box select a row.
        val (lx, ly, lw, lh) = listBox
        if (mx >= lx && mx < lx + lw && my >= ly && my < ly + lh) {
            // Converts the vertical offset into a row. For example, with ly = 100, my = 150 and
            // scroll = 3, (150-100)/24 gives 2, so the row is 5.
            val row = scroll + ((my - ly) / ROW_H).toInt()
            if (row < rows().size) {
                selected = row
                // A double click acts like the row's main action: Log In for accounts and Use for
                // proxies.
                if (doubled) activate(row)
                return true
            }
        }
        // Neutral space clears the field caret, so typing never reaches a field from outside.
        focus = null
        return super.mouseClicked(click, doubled)
    }

    /**
     * Looks the row up again with getOrNull, so an index that no longer exists does nothing.
     */
    private fun activate(row: Int) {
        if (tab == Tab.ACCOUNTS) AccountManager.accounts.getOrNull(row)?.let { login(it) }
        else ProxyManager.proxies.getOrNull(row)?.let {
            ProxyManager.selectProxy(it)
            say("Connecting through ${it.toUrl()} from now on", true)
        }
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontal: Double, vertical: Double): Boolean {
        // Positive vertical input moves toward the top. Out-of-range values are clamped in the
        // next drawList.
        scroll -= vertical.toInt()
        return true
    }

    override fun charTyped(event: CharacterEvent): Boolean {
        // Without a focused field, typing is reported as unhandled.
        val field = focus ?: return false
        if (!event.isAllowedChatCharacter()) return false
        val current = value(field)
        // Characters past maxLength are dropped, but still reported as handled.
        if (current.length < field.maxLength) text[field] = current + event.codepointAsString()
        return true
    }

    override fun keyPressed(input: KeyEvent): Boolean {
        val field = focus ?: return super.keyPressed(input)
        when {
            // Backspace
            input.key() == 42 -> {
                // Holding control clears the whole field. Otherwise, one character is removed from
                // the end.
                text[field] = if (input.hasControlDown()) "" else value(field).dropLast(1)
                return true
            }
            input.isPaste() -> {
                // Line breaks and surrounding spaces are stripped from the clipboard, and the
                // result is cut at the field's length cap.
                val pasted = minecraft.keyboardHandler.clipboard.replace("\n", "").replace("\r", "").trim()
                text[field] = (value(field) + pasted).take(field.maxLength)
                return true
            }
            // Enter or keypad enter
            input.key() == 40 || input.key() == 88 -> {
                if (field == Field.LOGIN) {
                    // Text longer than MAX_NAME (16) is treated as a session token, and shorter
                    // text as an offline name. So a 20-character entry triggers addToken.
                    if (value(field).length > MAX_NAME) addToken() else addOffline()
                } else {
                    addProxy()
                }
                return true
            }
            // Tab
            input.key() == 43 -> {
                // The accounts tab has one input, so Tab keeps focus there. If the focused field
                // is not in the order, indexOf returns -1 and focus moves to the first entry.
                val order = if (tab == Tab.ACCOUNTS) listOf(Field.LOGIN)
                else listOf(Field.ADDRESS, Field.USERNAME, Field.PASSWORD)
                focus = order[(order.indexOf(field) + 1) % order.size]
                return true
            }
        }
        return super.keyPressed(input)
    }

    override fun onClose() {
        // A pending device sign-in is cancelled before the parent screen is shown again.
        if (signingIn) MicrosoftSignIn.cancel()
        minecraft.gui.setScreen(parent)
    }

    override fun isPauseScreen() = false

    /**
     * Layout sizes are in GUI pixels. TOKEN_LENGTH and ADDRESS_LENGTH cap field input, and
     * MAX_NAME sets the token threshold for the Enter key.
     */
    private companion object {
        const val CARD_W = 520
        const val CARD_H = 340
        const val PAD = 14
        const val ROW_H = 24
        const val BUTTON_H = 18
        const val FIELD_H = 18
        const val TAB_W = 70
        const val MIN_BUTTON_W = 64
        const val LIST_SHARE = 0.38f
        const val TOKEN_LENGTH = 4096
        const val ADDRESS_LENGTH = 128
        const val MAX_NAME = 16
    }
}
