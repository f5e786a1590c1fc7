/*
 * Reads an image file and puts it on the system clipboard. The image is redrawn into an RGB buffer
 * and wrapped in a Transferable that offers only the image flavor.
 */
package dev.delicate.util

import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

object ImageClipboard {
    fun copyImageToClipboard(file: File) {
        // On macOS this throws IllegalStateException before the file is read.
        if (System.getProperty("os.name", "").startsWith("Mac")) error("not on macOS")

        // ImageIO.read returns null when no reader handles the file, which becomes an error.
        val source = ImageIO.read(file) ?: error("not an image")
        // The system clipboard is unavailable while AWT runs headless. Set before the redraw
        // below, which fixes the headless state for good.
        System.setProperty("java.awt.headless", "false")
        // TYPE_INT_RGB has no alpha channel, so transparent pixels lose their transparency in the
        // copy.
        val image = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_RGB).also {
            val graphics = it.createGraphics()
            graphics.drawImage(source, 0, 0, null)
            graphics.dispose()
        }

        Toolkit.getDefaultToolkit().systemClipboard.setContents(ImageTransferable(image), null)
    }

    private class ImageTransferable(private val image: Image) : Transferable {
        override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.imageFlavor)

        override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == DataFlavor.imageFlavor

        /**
         * Any other flavor throws UnsupportedFlavorException, as the Transferable contract
         * requires.
         */
        override fun getTransferData(flavor: DataFlavor): Any =
            if (isDataFlavorSupported(flavor)) image else throw UnsupportedFlavorException(flavor)
    }
}
