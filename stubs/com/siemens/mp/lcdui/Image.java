/*
 * Both readers decode through read, which maps the phone path with Protocol.toLocalFile, and then
 * copy the ARGB pixels into a MIDP image with alpha; the writer copies pixels the other way.
 */
package com.siemens.mp.lcdui;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.sun.cdc.io.j2me.file.Protocol;

/**
 * Stand-in for the Siemens phone API: reads picture files (PNG, JPEG, BMP) from the phone's
 * drives into MIDP images, and writes MIDP images to files as PNG. Paths are phone paths such as
 * 0:/Pictures/a.png.
 */
public class Image {
    public static javax.microedition.lcdui.Image createImageFromFile(String path, int width, int height) throws IOException {
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        scaled.createGraphics().drawImage(read(path), 0, 0, width, height, null);
        return toImage(scaled);
    }

    public static javax.microedition.lcdui.Image createImageFromFile(String path, boolean unused) throws IOException {
        return toImage(read(path));
    }

    public static void writeImageToFile(javax.microedition.lcdui.Image image, String path, int type) throws IOException {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        picture.setRGB(0, 0, width, height, pixels, 0, width);
        if (!ImageIO.write(picture, "png", Protocol.toLocalFile(path))) {
            throw new IOException("cannot write " + path);
        }
    }

    private static BufferedImage read(String path) throws IOException {
        BufferedImage picture = ImageIO.read(Protocol.toLocalFile(path));
        if (picture == null) {
            throw new IOException("not a picture: " + path);
        }
        return picture;
    }

    private static javax.microedition.lcdui.Image toImage(BufferedImage picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = picture.getRGB(0, 0, width, height, null, 0, width);
        return javax.microedition.lcdui.Image.createRGBImage(pixels, width, height, true);
    }
}
