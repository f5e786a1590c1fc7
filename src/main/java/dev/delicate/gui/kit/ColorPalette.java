package dev.delicate.gui.kit;

import dev.delicate.config.GlobalSettings;
import dev.delicate.gui.ThemeColors;
import dev.delicate.module.modules.client.ClickGuiModule;
import dev.delicate.module.setting.IntSetting;
import dev.delicate.render.ShapeRenderer;

import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;

public final class ColorPalette {
    @NotNull
    public static final ColorPalette INSTANCE = new ColorPalette();
    private static final int COLOR_WARN = -42396;
    private static final int COLOR_SHADOW = -11870592;
    private static final int COLOR_HIGHLIGHT = -278748;
    public static final float CORNER_RADIUS = 10.0f;

    private ColorPalette() {
    }

    public final int mixColor(int color1, int color2, float amount) {
        return ShapeRenderer.INSTANCE.lerpColor(color1, color2, amount);
    }

    public final int blendColor(int color, int alpha) {
        return ShapeRenderer.INSTANCE.withAlpha(color, alpha);
    }

    public final int withAlpha(int color, float alpha) {
        return ShapeRenderer.INSTANCE.withAlphaScaled(color, alpha);
    }

    public final int getPrimaryColor() {
        return ThemeColors.INSTANCE.getColorOne().withAlpha(255);
    }

    public final int getSecondaryColor() {
        return ThemeColors.INSTANCE.getColorTwo().withAlpha(255);
    }

    public final int getTertiaryColor() {
        return ThemeColors.INSTANCE.getColorThree().withAlpha(255);
    }

    public final int getQuaternaryColor() {
        return ThemeColors.INSTANCE.getColorFour().withAlpha(255);
    }

    public final int getQuinaryColor() {
        return ThemeColors.INSTANCE.getColorFive().withAlpha(255);
    }

    public final int getAccentColor() {
        return GlobalSettings.INSTANCE.getTextColor().withAlpha(255);
    }

    public final int getBackground() {
        return GlobalSettings.INSTANCE.getBackgroundColor().getArgb();
    }

    private final int getBackgroundOpaque() {
        return GlobalSettings.INSTANCE.getBackgroundColor().withAlpha(255);
    }

    public final int getDefaultBackground() {
        return getBackground();
    }

    public final int getHoverBackground() {
        int opaqueBackground = getBackgroundOpaque();
        int mixColor = mixColor(opaqueBackground, getAccentColor(), 0.06f);
        return blendColor(mixColor, Math.max(GlobalSettings.INSTANCE.getBackgroundColor().getAlpha(), 230));
    }

    public final int getSelectedBackground() {
        int mixColor = mixColor(getBackgroundOpaque(), -16777216, isDarkTheme() ? 0.06f : 0.38f);
        return blendColor(mixColor, Math.max(GlobalSettings.INSTANCE.getBackgroundColor().getAlpha(), 230));
    }

    public final boolean isDarkTheme() {
        return getLuminance(getBackgroundOpaque()) > 0.5f;
    }

    public final int getBorderColor() {
        return mixColor(getBackgroundOpaque(), getAccentColor(), 0.09f);
    }

    public final int getDisabledColor() {
        int mixColor = mixColor(getQuinaryColor(), getAccentColor(), 0.10f);
        return blendColor(mixColor, 230);
    }

    public final int getSeparatorColor() {
        return blendColor(getAccentColor(), 20);
    }

    public final int getOutlineColor() {
        return blendColor(getAccentColor(), 31);
    }

    public final int getTextColor() {
        return getAccentColor();
    }

    public final int getSliderTrackColor() {
        return mixColor(getAccentColor(), getBackgroundOpaque(), 0.36f);
    }

    public final int getSliderFillColor() {
        return mixColor(getAccentColor(), getBackgroundOpaque(), 0.58f);
    }

    public final int getSliderKnobColor() {
        return mixColor(getAccentColor(), getBackgroundOpaque(), 0.72f);
    }

    public final int getTextOnAccent() {
        return getLuminance(getPrimaryColor()) > 0.62f ? -15724520 : -1;
    }

    public final int getTooltipColor() {
        return blendColor(mixColor(getQuaternaryColor(), getAccentColor(), 0.18f), 92);
    }

    public final int getScrollbarColor() {
        return blendColor(getTertiaryColor(), 140);
    }

    public final int getShadowColor() {
        return blendColor(getPrimaryColor(), 56);
    }

    public final int getGlowColor() {
        return mixColor(getPrimaryColor(), -1, 0.16f);
    }

    public final int getScrimColor() {
        return 1929379840;
    }

    public final int getWarnColor() {
        return COLOR_WARN;
    }

    public final int getShadowTint() {
        return COLOR_SHADOW;
    }

    public final int getHighlightColor() {
        return COLOR_HIGHLIGHT;
    }

    public final float getBlurRadius() {
        ClickGuiModule instance = ClickGuiModule.Companion.getInstance();
        if (instance != null) {
            IntSetting rounding = instance.getRounding();
            if (rounding != null) {
                return ((Number) rounding.getValue()).floatValue();
            }
        }
        return 6.0f;
    }

    public final float getBlurStrength() {
        return RangesKt.coerceIn(getBlurRadius() * 0.6f, 1.0f, 4.0f);
    }

    // Relative luminance of an RGB color, from 0 to 1
    public final float getLuminance(int color) {
        float red = (float) ((color >> 16) & 255);
        float green = (float) ((color >> 8) & 255);
        float blue = (float) (color & 255);
        return ((0.2126f * red) + (0.7152f * green) + (0.0722f * blue)) / 255.0f;
    }
}
