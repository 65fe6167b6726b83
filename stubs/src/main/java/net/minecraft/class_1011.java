/* Stand-in for Minecraft's native image: a decoded PNG whose pixels read as ARGB. */
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class class_1011 {
    private final BufferedImage image;

    private class_1011(BufferedImage image) {
        this.image = image;
    }

    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) {
            throw new IOException("Not an image");
        }
        return new class_1011(image);
    }

    public int method_61940(int x, int y) {
        return image.getRGB(x, y);
    }
}
