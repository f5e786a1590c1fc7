package dev.delicate.gui;

import dev.delicate.config.GlobalSettings;
import dev.delicate.module.ModuleRegistry;
import dev.delicate.module.modules.client.ColorsModule;
import dev.delicate.module.setting.BooleanSetting;
import dev.delicate.module.setting.ModColor;
import dev.delicate.render.RenderColors;

import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ThemeColors {
    @NotNull
    public static final ThemeColors INSTANCE = new ThemeColors();
    private static double progress;

    private ThemeColors() {
    }

    @Nullable
    private final ColorsModule getColorModule() {
        return ModuleRegistry.INSTANCE.findModuleByClass(ColorsModule.class);
    }

    @NotNull
    private static final ModColor baseColor = new ModColor();
    @NotNull
    private static final ModColor colorOne = new ModColor();
    @NotNull
    private static final ModColor colorTwo = new ModColor();
    @NotNull
    private static final ModColor colorThree = new ModColor();
    @NotNull
    private static final ModColor colorFour = new ModColor();
    @NotNull
    private static final ModColor colorFive = new ModColor();
    @NotNull
    private static final ModColor colorSix = new ModColor();
    private static final float ALPHA_90 = 0.9f;
    private static final float ALPHA_48 = 0.48f;
    private static final float ALPHA_35 = 0.35f;
    private static final float ALPHA_37 = 0.37f;

    public final boolean isRainbowEnabled() {
        ColorsModule colorsModule = getColorModule();
        if (colorsModule != null) {
            BooleanSetting themeClickGui = colorsModule.getThemeClickGui();
            if (themeClickGui != null) {
                return themeClickGui.getValue().booleanValue();
            }
        }
        return false;
    }

    @NotNull
    public final ModColor getColorOne() {
        return blendColor(GlobalSettings.INSTANCE.getAccentColor(), colorOne, 1.0f, progress);
    }

    @NotNull
    public final ModColor getColorTwo() {
        return blendColor(GlobalSettings.INSTANCE.getHeaderColor(), colorTwo, ALPHA_90, progress);
    }

    @NotNull
    public final ModColor getColorThree() {
        return blendColor(GlobalSettings.INSTANCE.getEnabledColor(), colorThree, ALPHA_48, progress);
    }

    @NotNull
    public final ModColor getColorFour() {
        return blendColor(GlobalSettings.INSTANCE.getHoverColor(), colorFour, ALPHA_35, progress);
    }

    @NotNull
    public final ModColor getColorFive() {
        return blendColor(GlobalSettings.INSTANCE.getBorderColor(), colorFive, ALPHA_37, progress);
    }

    @NotNull
    public final ModColor getColorSix() {
        return blendColor(GlobalSettings.INSTANCE.getAccentColor(), colorSix, 1.0f, 0.0d);
    }

    public final int getAccentArgb() {
        ColorsModule colorsModule = getColorModule();
        if (colorsModule == null) {
            return 0;
        }
        ColorsModule it = colorsModule;
        if (!(it.getThemeClickGui().getValue().booleanValue() && it.getGlow().getValue().booleanValue())) {
            return 0;
        }
        ModColor glowColor = getColorSix();
        int alpha = RangesKt.coerceIn(((Number) it.getGlowStrength().getValue()).intValue(), 0, 255);
        return (alpha << 24) | glowColor.getRgb();
    }

    public final void setProgress(int progressXP) {
        progress = ((double) progressXP) / RangesKt.coerceAtLeast(ModulePanel.Defaults.getDefaultHeight(), 1);
    }

    public final void resetProgress() {
        progress = 0.0d;
    }

    // Mixes the background toward the theme source color by the given fraction, keeping the source alpha
    private final ModColor blendColor(ModColor source, ModColor target, float fraction, double phase) {
        ColorsModule colorsModule = getColorModule();
        if (colorsModule == null) {
            return source;
        }
        ColorsModule it = colorsModule;
        if (!it.getThemeClickGui().getValue().booleanValue()) {
            return source;
        }
        double effectivePhase = phase == 0.0d ? 0.0d : (phase * ((Number) it.getCascade().getValue()).doubleValue() / 360.0d) % 1.0d;
        RenderColors.INSTANCE.resolveColor(it.currentSource(), 255, baseColor, effectivePhase);
        ModColor background = GlobalSettings.INSTANCE.getBackgroundColor();
        target.setRed(RangesKt.coerceIn((int) (background.getRed() + (baseColor.getRed() - background.getRed()) * fraction), 0, 255));
        target.setGreen(RangesKt.coerceIn((int) (background.getGreen() + (baseColor.getGreen() - background.getGreen()) * fraction), 0, 255));
        target.setBlue(RangesKt.coerceIn((int) (background.getBlue() + (baseColor.getBlue() - background.getBlue()) * fraction), 0, 255));
        target.setAlpha(source.getAlpha());
        return target;
    }
}
