// Stand-in for Minecraft's NativeImage (an image's pixels, ARGB ints, held in memory).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Decodes a PNG (or other image ImageIO reads); throws if the bytes are no image. */
    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage decoded = ImageIO.read(in);
        if (decoded == null) throw new IOException("Not an image");
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) image.setPixel(x, y, decoded.getRGB(x, y));
        }
        return image;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /**
     * No bounds check here: an x past the width reads the next row, while Minecraft's throws.
     */
    public int getPixel(int x, int y) { return pixels[y * width + x]; }

    public void setPixel(int x, int y, int color) { pixels[y * width + x] = color; }

    /** Writes the pixels (ARGB) out as a PNG. */
    public void writeToFile(java.io.File file) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, width, height, pixels, 0, width);
        if (!ImageIO.write(out, "png", file)) throw new IOException("No PNG writer");
    }

    @Override
    public void close() {}
}
