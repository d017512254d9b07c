/*
 * Encodes a YuvImage region to JPEG by converting each pixel to RGB and writing the result with
 * ImageIO.
 */
package host;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for YuvImage's JPEG encoder, which Robolectric's native runtime lacks: converts the NV21
 * region to RGB and encodes it with the JDK's ImageIO.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject private YuvImage realImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] data = realImage.getYuvData();
        int width = realImage.getWidth();
        int height = realImage.getHeight();
        Rect rect = new Rect(rectangle);
        // Clips the rectangle to the image and returns false when nothing overlaps, where Android
        // throws IllegalArgumentException for a rectangle outside the image.
        if (!rect.intersect(0, 0, width, height)) return false;
        BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int luma = data[y * width + x] & 0xFF;
                // NV21: after the Y plane, one V,U pair for each 2x2 block
                int chroma = width * height + (y / 2) * width + (x & ~1);
                int v = (data[chroma] & 0xFF) - 128;
                int u = (data[chroma + 1] & 0xFF) - 128;
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                image.setRGB(x - rect.left, y - rect.top, (r << 16) | (g << 8) | b);
            }
        }
        try (ImageOutputStream output = ImageIO.createImageOutputStream(stream)) {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(output);
            writer.write(null, new IIOImage(image, null, null), param);
            writer.dispose();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
