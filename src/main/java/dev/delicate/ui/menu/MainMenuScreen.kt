package dev.delicate.ui.menu

import com.mojang.blaze3d.Blaze3D
import dev.delicate.DelicateMod
import dev.delicate.config.GlobalSettings
import dev.delicate.gui.Animator
import dev.delicate.gui.MenuHintToast
import dev.delicate.gui.ThemeColors.INSTANCE as ThemeColors
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.module.setting.ModColor
import dev.delicate.render.RenderColors
import dev.delicate.render.ShapeRenderer
import dev.delicate.render.SmoothValue
import dev.delicate.ui.account.AccountScreen
import dev.delicate.ui.licenses.LicensesScreen
import dev.delicate.util.UpdateChecker
import net.minecraft.SharedConstants
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen
import net.minecraft.client.gui.screens.options.OptionsScreen
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.FontDescription
import net.minecraft.network.chat.MutableComponent
import net.minecraft.network.chat.Style
import net.minecraft.resources.Identifier
import net.minecraft.sounds.SoundEvents
import java.net.URI

/**
 * Delicate's main menu: the panorama under a tinted veil, the logo, the six primary buttons in
 * the widget font, and a quiet footer pinned to the bottom-left and -right.
 */
class MainMenuScreen : Screen(Component.literal("Delicate")) {
    companion object {
        val buttonStyle: Style = Style.EMPTY.withFont(FontDescription.Resource(Identifier.fromNamespaceAndPath("delicate", "google_sans_display")))
        /**
         * Hit boxes start 3 above posY and are BUTTON_HEIGHT tall. Because the spacing is also 20,
         * neighbouring boxes meet without overlapping: [y−3, y+17) and then [y+17, y+37).
         */
        private const val BUTTON_HEIGHT = 20
        /** Panel width, also the width the 574x182 logo is drawn at. */
        private const val PANEL_WIDTH = 124
        /** Vertical advance between buttons. */
        private const val BUTTON_SPACING = 20

        // Layout constants.
        /** Bounds of the left margin, which is 8% of the screen width. */
        private const val MIN_MARGIN = 28
        private const val MAX_MARGIN = 80
        private const val FOOTER_MARGIN = 12
        private const val FOOTER_GAP = 14
        /** Hover nudge of the label and full height of the accent bar. */
        private const val TEXT_OFFSET = 9f
        private const val BAR_HEIGHT = 11f

        // Hover and update-banner easing speeds.
        private const val ANIM_SPEED = 16f
        private const val UPDATE_FADE_SPEED = 5f
        private const val FADE_DELAY = 0.1f
        private const val STAGGER_BASE = 0.25f
        private const val STAGGER_STEP = 0.05f
        private const val HOVER_THRESHOLD = 0.5f
        private const val FADE_DURATION = 0.6f
        private const val DISCORD_URL = "https://discord.gg/example"

        /** A [ModColor] packed into an ARGB int with the given alpha. */
        fun argb(color: ModColor, alpha: Int = 255): Int = (alpha shl 24) or (color.red shl 16) or (color.green shl 8) or color.blue
    }

    /** Primary buttons, in order; each opens its screen or quits. */
    private val buttons: List<MenuButton> = listOf(
        MenuButton("Singleplayer") { openScreen(SelectWorldScreen(this)) },
        MenuButton("Multiplayer") { openScreen(JoinMultiplayerScreen(this)) },
        MenuButton("Accounts") { openScreen(AccountScreen(this)) },
        MenuButton("Options") { openScreen(OptionsScreen(this, minecraft.options)) },
        MenuButton("Modules") { openScreen(Animator(this)) },
        MenuButton("Quit") { minecraft.stop() },
    )

    /** Hover easing, updated once per frame. */
    private val smoother = SmoothValue()
    private var startTimeNanos = System.nanoTime()
    private var overlay: MenuIntroAnimation? = MenuIntroAnimation.create()
    private var overlayDone = false

    private var buttonX = 0
    /** Top of the logo, or [-1] when the window is too short for the stack and logo layout. */
    private var buttonY = 0
    /** Height the logo is drawn at. */
    private var panelHeight = 0

    // Footer geometry, measured in init, and hover easing.
    private var footerY = 0
    private var discordX = 0
    private var discordWidth = 0
    private var discordHover = 0f
    private var licensesX = 0
    private var licensesWidth = 0
    private var licensesHover = 0f

    // "Update to x.x.x" banner geometry and easing.
    private var updateX = 0
    private var updateY = 0
    private var updateWidth = 0
    private var updateHover = 0f
    private var updateFade = 0f
    private var selectedIndex = -1
    private var lastMouseX = Integer.MIN_VALUE
    private var lastMouseY = Integer.MIN_VALUE

    override fun isPauseScreen(): Boolean = false

    /**
     * Lays out the button stack and measures the footer once per screen size.
     */
    override fun init() {
        smoother.reset()
        // 8% of the width, clamped. For example 854 → 68, 1920 → 153 → 80, and 300 → 24 → 28.
        buttonX = (width * 0.08f).toInt().coerceIn(MIN_MARGIN, MAX_MARGIN)

        footerY = height - FOOTER_MARGIN - font.lineHeight

        // Center the logo and the stack between the top and the footer; leave the logo out if
        // both don't fit.
        val stackHeight = buttons.size * BUTTON_SPACING
        // The six buttons need 6 × 20 = 120 px and the logo needs 39 + 20 = 59 px, so the logo
        // needs at least 179 px of free space.
        val gap = 20
        panelHeight = 39
        val topReserve = 16
        val freeSpace = footerY - topReserve
        val hasLogo = panelHeight + gap + stackHeight <= freeSpace
        val logoBlock = if (hasLogo) panelHeight + gap else 0
        // With height 240 and a line height of 9: footerY = 219, freeSpace = 203, and the logo
        // fits. groupTop = (203 − 179) / 2 = 12. The floor of 12 keeps the group off the top edge
        // when space is tight.
        val groupTop = ((freeSpace - (stackHeight + logoBlock)) / 2).coerceAtLeast(12)
        buttonY = if (hasLogo) groupTop else -1
        var buttonTop = groupTop + logoBlock
        for (button in buttons) {
            button.posX = buttonX
            button.posY = buttonTop
            // The measured label width sets the horizontal extent of the hit box.
            button.width = font.width(button.label)
            buttonTop += BUTTON_SPACING
        }

        // Footer links pinned to the bottom-right.
        discordWidth = getTextWidth(font, "Discord")
        // The right footer links mirror the left margin, so both footers sit the same distance
        // from their edges.
        discordX = width - buttonX - discordWidth
        licensesWidth = getTextWidth(font, "Licenses")
        licensesX = discordX - FOOTER_GAP - licensesWidth
    }

    /** Draws the panorama and the tinted veils over it. */
    override fun extractBackground(extractor: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTick: Float) {
        extractPanorama(extractor, partialTick)

        // A gentle left-leaning veil keeps the logo, stack, and footer readable over the
        // panorama without flattening the sky.
        val veil = GlobalSettings.backgroundColor
        // The left 62% of the screen fades from alpha 200 to fully clear.
        ShapeRenderer.fillSideGradient(extractor, 0, 0, (width * 0.62f).toInt(), height,
            argb(veil, 200), argb(veil, 0))

        // The bottom 28% darkens from clear to alpha 140 behind the footer.
        ShapeRenderer.fillVerticalGradient(extractor, 0, (height * 0.72f).toInt(), width, height,
            argb(veil, 0),
            argb(veil, 140))
    }

    override fun extractRenderState(extractor: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTick: Float) {
        smoother.update()
        // Advance the shared color cycle while the menu is on screen.
        RenderColors.tickClock()

        if (mouseX != lastMouseX || mouseY != lastMouseY) {
            // Real mouse movement clears the keyboard selection so hover follows the pointer
            // again. The first frame only records the position, because the sentinel means no
            // position is known yet.
            if (lastMouseX != Integer.MIN_VALUE) selectedIndex = -1
            lastMouseX = mouseX
            lastMouseY = mouseY
        }

        overlay?.let { intro ->
            startTimeNanos = intro.endTime
            if (intro.isFinished) {
                overlay = null
                // overlayDone makes the logo draw at full alpha straight away, instead of running
                // its own fade after the intro.
                overlayDone = true
            }
        }

        // The hint shows only once the intro is gone.
        if (overlay == null) MenuHintToast.showHint()

        // Seconds since the reveal clock started. At 0.4 s, the first button (delay 0.25) is at
        // (0.4 − 0.25) / 0.6 = 0.25 before easing.
        val time = (System.nanoTime() - startTimeNanos) / 1e9f
        val hovered = buttonAt(mouseX.toDouble(), mouseY.toDouble())
        for (button in buttons) {
            // Only the button under the pointer, or the selected one, eases towards 1; every other
            // button eases back to 0.
            button.hoverProgress = smoother.smoothTowards(button.hoverProgress, if (button === hovered) 1f else 0f, ANIM_SPEED)
        }

        // Logo, then the stack; the footer reveals together with the last button.
        if (buttonY >= 0 && overlay == null) drawLogo(extractor, if (overlayDone) 1f else easedProgress(time, FADE_DELAY))
        drawButtons(extractor, time)
        // The footer's 0.5 s delay matches the last button's stagger, 0.25 + 5 × 0.05 = 0.5, so
        // the footer and the sixth button reveal together.
        drawFooter(extractor, mouseX, mouseY, easedProgress(time, 0.5f))

        // The overlay gets the logo rectangle, or null when the logo was left out.
        val reveal = if (buttonY >= 0)
            MenuIntroAnimation.Bounds(
                buttonX.toFloat(),
                buttonY.toFloat(),
                PANEL_WIDTH.toFloat(),
                panelHeight.toFloat(),
            )
        else null
        overlay?.render(extractor, width, height, reveal)
    }

    /** Apply the global easing curve to a reveal progress `time` over the given delay. */
    private fun easedProgress(time: Float, delay: Float): Float =
        GlobalSettings.applyEasing(((time - delay) / FADE_DURATION).coerceIn(0f, 1f))

    /** The keyboard-selected button, else the button under [mouseX], [mouseY], or null. */
    private fun buttonAt(mouseX: Double, mouseY: Double): MenuButton? {
        // A keyboard selection overrides the mouse, so the selected button stays highlighted even
        // when the pointer is elsewhere.
        if (selectedIndex in buttons.indices) return buttons[selectedIndex]
        return buttons.firstOrNull { it.contains(mouseX, mouseY) }
    }

    /**
     * The Delicate logo at the panel, faded in by [alpha]. One blit of the full
     * 574x182 texture at the panel size.
     */
    private fun drawLogo(extractor: GuiGraphicsExtractor, alpha: Float) {
        val logoAlpha = (alpha * 255f).toInt().coerceIn(0, 255)
        if (logoAlpha == 0) return
        // The logo rises 4 px into place as alpha goes from 0 to 1.
        val rise = (1f - alpha) * 4f
        val pose = extractor.pose()
        pose.pushMatrix(); pose.translate(0f, rise)
        // The whole 574×182 texture is scaled into PANEL_WIDTH × panelHeight. The tint is white
        // with the fade alpha.
        extractor.blit(RenderPipelines.GUI_TEXTURED, LogoLayout.TEXTURE, buttonX, buttonY,
            0f, 0f, PANEL_WIDTH, panelHeight, 574, 182,
            574, 182, (logoAlpha shl 24) or 0x00FF_FFFF)
        pose.popMatrix()
    }

    /**
     * The six primary buttons. Each reveals from the left after its predecessor, brightens on
     * hover, and slides right with an accent bar growing at its left edge.
     */
    private fun drawButtons(extractor: GuiGraphicsExtractor, time: Float) {
        val baseColor = argb(GlobalSettings.textColor)
        val dimColor = ShapeRenderer.withAlphaScaled(baseColor, 0.62f)
        val accent = argb(ThemeColors.colorOne)
        val pose = extractor.pose()
        for ((index, button) in buttons.withIndex()) {
            val fade = easedProgress(time, STAGGER_BASE + index * STAGGER_STEP)
            // Nearly invisible buttons are skipped, along with their matrix pushes.
            if (fade <= 0.002f) continue

            // Reveal slide from the left; the hover nudge is applied inside it.
            val nudge = button.hoverProgress * TEXT_OFFSET
            // Each button slides in from 8 px left at fade 0 to its place at fade 1.
            pose.pushMatrix(); pose.translate((fade - 1f) * 8f, 0f)

            if (button.hoverProgress > 0.01f) {
                // A 2×1 rect is scaled vertically to barWidth and shifted up by half of it. This
                // grows the bar about barY, up to 11 px at full hover.
                val barWidth = button.hoverProgress * BAR_HEIGHT
                val barY = button.posY + font.lineHeight / 2f + 1f
                pose.pushMatrix(); pose.translate(button.posX.toFloat(), barY - barWidth / 2f); pose.scale(1f, barWidth)
                ShapeRenderer.fillRect(extractor, 0, 0, 2, 1,
                    ShapeRenderer.withAlphaScaled(accent, button.hoverProgress * fade))
                pose.popMatrix()
            }

            // The hover nudge shifts only the label; the accent bar stays at posX.
            pose.pushMatrix(); pose.translate(nudge, 0f)
            val color = ShapeRenderer.lerpColor(dimColor, baseColor, button.hoverProgress)
            extractor.text(font, button.label, button.posX, button.posY, ShapeRenderer.withAlphaScaled(color, fade), false)
            pose.popMatrix()

            pose.popMatrix()
        }
    }

    /** `Delicate` plus the version and an optional update link, bottom-left; `Licenses` and `Discord`, bottom-right. */
    private fun drawFooter(extractor: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, alpha: Float) {
        if (alpha <= 0.002f) return
        val baseColor = argb(GlobalSettings.textColor)
        // The dim label is the base color at 42%, scaled by the reveal alpha.
        val dimColor = ShapeRenderer.withAlphaScaled(baseColor, 0.42f * alpha)

        val name = "Delicate"
        val version = "  ${DelicateMod.VERSION}" +
                "  ·  Minecraft ${SharedConstants.getCurrentVersion().name()}"
        val nameWidth = getTextWidth(font, name)
        drawGuiText(extractor, font, name, buttonX, footerY,
            ShapeRenderer.withAlphaScaled(argb(ThemeColors.colorOne), alpha))
        drawGuiText(extractor, font, version, buttonX + nameWidth, footerY, dimColor)
        // The banner starts where the version text ends.
        drawUpdateBanner(extractor, mouseX, mouseY, buttonX + nameWidth + getTextWidth(font, version), alpha)

        val discordHovered = isHovered(mouseX, mouseY, discordX, discordWidth)
        discordHover = smoother.smoothTowards(discordHover, if (discordHovered) 1f else 0f, ANIM_SPEED)
        drawGuiText(extractor, font, "Discord", discordX, footerY,
            ShapeRenderer.lerpColor(dimColor, ShapeRenderer.withAlphaScaled(baseColor, alpha), discordHover))

        val licensesHovered = isHovered(mouseX, mouseY, licensesX, licensesWidth)
        licensesHover = smoother.smoothTowards(licensesHover, if (licensesHovered) 1f else 0f, ANIM_SPEED)
        drawGuiText(extractor, font, "Licenses", licensesX, footerY,
            ShapeRenderer.lerpColor(dimColor, ShapeRenderer.withAlphaScaled(baseColor, alpha), licensesHover))
    }

    /**
     * "Update to x.x.x": an install link next to the version, or on a row above the footer, when a
     * newer build exists and the option is enabled, and otherwise nothing. It fades in once shown and
     * is hidden the instant either condition stops holding.
     */
    private fun drawUpdateBanner(extractor: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, nameEndX: Int, alpha: Float) {
        // This is reset every frame, so it stays 0 whenever the banner isn't drawn. The click
        // handler relies on that to ignore a hidden banner.
        updateWidth = 0
        // The banner is skipped when no newer version is known or the notice is turned off.
        val shown = UpdateChecker.latestVersion?.takeIf { GlobalSettings.updateNotice } ?: return

        updateFade = smoother.smoothTowards(updateFade, 1f, UPDATE_FADE_SPEED)

        // The banner fades with both the footer reveal and its own fade-in.
        val banner = alpha * updateFade
        if (banner <= 0.002f) return

        val label = "Update to $shown"
        val separator = "  ·  "
        updateWidth = getTextWidth(font, label)

        // Keep it in line next to the version when it fits, else move it to a row above the
        // footer at its left edge.
        val inlineX = nameEndX + getTextWidth(font, separator)
        // The banner stays inline only if it ends at least FOOTER_GAP before the Licenses link.
        val inline = inlineX + updateWidth <= licensesX - FOOTER_GAP
        if (inline) {
            val baseColor = argb(GlobalSettings.textColor)
            // A faint separator echoing the "Delicate  ·  version" divider, so the banner reads as
            // one more footer entry rather than an orphan.
            drawGuiText(extractor, font, separator, nameEndX, footerY,
                ShapeRenderer.withAlphaScaled(baseColor, 0.42f * banner))
            updateX = inlineX; updateY = footerY
        } else {
            // The fallback row sits one line height plus 5 px above the footer, at the left
            // margin.
            updateX = buttonX; updateY = footerY - font.lineHeight - 5
        }

        val hovered = isHovered(mouseX, mouseY, updateX, updateWidth, updateY)
        updateHover = smoother.smoothTowards(updateHover, if (hovered) 1f else 0f, ANIM_SPEED)
        val base = ShapeRenderer.lerpColor(argb(ThemeColors.colorOne), argb(GlobalSettings.textColor), updateHover)
        drawGuiText(extractor, font, label, updateX, updateY, ShapeRenderer.withAlphaScaled(base, banner))
    }

    /** Hit test for a footer link, padded so it isn't a razor-thin target. */
    private fun isHovered(mouseX: Int, mouseY: Int, x: Int, width: Int, y: Int = footerY): Boolean =
        (mouseX >= x - 4) && (mouseX < x + width + 4) && (mouseY >= y - 3) && (mouseY < y + font.lineHeight + 3)

    /** The menu can't be closed. */
    override fun onClose() = Unit

    /** Show [screen]. */
    private fun openScreen(screen: Screen) {
        minecraft.setScreenAndShow(screen)
    }

    /** The standard Minecraft button-click sound. */
    private fun playClickSound() {
        minecraft.soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f))
    }

    override fun mouseClicked(mouseButtonEvent: MouseButtonEvent, bl: Boolean): Boolean {
        // Any click while the intro is present only starts it and is consumed, so nothing
        // underneath reacts.
        val intro = overlay
        if (intro != null) {
            intro.start()
            return true
        }

        if (mouseButtonEvent.button() == 1) {
            // Clicking the logo replays the intro when one is available.
            if (buttonY >= 0 && mouseButtonEvent.x() >= buttonX && mouseButtonEvent.x() < buttonX + PANEL_WIDTH && mouseButtonEvent.y() >= buttonY && mouseButtonEvent.y() < buttonY + panelHeight) {
                val replay = MenuIntroAnimation.create()
                if (replay != null) {
                    // Restoring the overlay hides the logo and pins the reveal clock again until
                    // the replay finishes. Clearing overlayDone makes the logo fade in afresh
                    // afterwards.
                    overlay = replay; overlayDone = false
                    return true
                }
            }

            buttons.firstOrNull { it.contains(mouseButtonEvent.x(), mouseButtonEvent.y()) }?.let { button ->
                playClickSound()
                button.action()
                return true
            }

            // Licenses and update clicks are only taken while the Discord link's eased hover is at
            // or below one half. This keeps them from competing with a Discord click.
            if (discordHover <= HOVER_THRESHOLD) {
                if (isHovered(mouseButtonEvent.x().toInt(), mouseButtonEvent.y().toInt(), licensesX, licensesWidth)) {
                    playClickSound()
                    openScreen(LicensesScreen(this))
                    return true
                }

                if (updateWidth > 0 && isHovered(mouseButtonEvent.x().toInt(), mouseButtonEvent.y().toInt(), updateX, updateWidth, updateY)) {
                    playClickSound()
                    Blaze3D.openUri(URI("https://client.example/install/"))
                    return true
                }
            }

            // The Discord click is decided by the hover progress from the last frame, not by a
            // fresh hit test on the click position.
            if (discordHover > HOVER_THRESHOLD) {
                playClickSound()
                Blaze3D.openUri(URI(DISCORD_URL))
                return true
            }
        }
        return super.mouseClicked(mouseButtonEvent, bl)
    }

    override fun keyPressed(keyEvent: KeyEvent): Boolean {
        // Any key while the intro is present only starts it and is consumed.
        val intro = overlay
        if (intro != null) {
            intro.start()
            return true
        }

        val shiftDown = keyEvent.hasShiftDown()
        // HID usage codes: Enter, Tab, Space, Down, Up, keypad Enter.
        when (keyEvent.key()) {
            40, 44, 88 -> {
                // The activation keys do nothing without a selection. Returning false reports the
                // key as unhandled.
                if (selectedIndex !in buttons.indices) return false
                playClickSound()
                buttons[selectedIndex].action()
            }

            // Tab moves forward and Shift+Tab moves back.
            43 -> moveSelection(if (shiftDown) -1 else 1)
            81 -> moveSelection(1)
            82 -> moveSelection(-1)
            else -> return super.keyPressed(keyEvent)
        }
        return true
    }

    /** Move the selection by one index in the given direction. */
    private fun moveSelection(direction: Int) {
        // From no selection, moving forward picks the first button and moving back picks the last.
        // Otherwise the index wraps, so 5 + 1 becomes 0 and 0 − 1 becomes 5.
        selectedIndex = if (selectedIndex !in buttons.indices) {
            if (direction > 0) 0 else buttons.lastIndex
        } else {
            (selectedIndex + direction).mod(buttons.size)
        }
    }

    /** A primary menu entry: its styled label, click action, and current hover progress. */
    private class MenuButton(text: String, val action: () -> Unit) {
        val label: MutableComponent = Component.literal(text).setStyle(buttonStyle)
        var posX = 0
        var posY = 0
        var width = 0
        var hoverProgress = 0f

        /** Whether (mouseX, mouseY) lies on this button (with a small hit margin). */
        fun contains(mouseX: Double, mouseY: Double): Boolean =
            (mouseX >= posX - 4) && (mouseX < posX + width + 12) && (mouseY >= posY - 3) && (mouseY < posY + BUTTON_HEIGHT - 3)
    }
}
