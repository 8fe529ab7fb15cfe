package com.cybelio.etech.sarkar_207ml.bluetooth.aem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the AEM printer SDK's printer (a device's SDK, not to be had here). It writes to
 * the printer's Bluetooth socket: text as UTF-8, and images as the ESC/POS raster command
 * GS v 0 with their size in bytes a row and rows, one bit a pixel, set for a dark pixel.
 */
public class AEMPrinter {

    private final OutputStream out;

    AEMPrinter(OutputStream out) {
        this.out = out;
    }

    public void print(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    public void setCarriageReturn() throws IOException {
        out.write('\r');
        out.flush();
    }

    public void setLineFeed(int lines) throws IOException {
        for (int i = 0; i < lines; i++) {
            out.write('\n');
        }
        out.flush();
    }

    public void printImage(Bitmap bitmap) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] raster = new byte[8 + rowBytes * height];
        byte[] command = {0x1D, 0x76, 0x30, 0, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)};
        System.arraycopy(command, 0, raster, 0, command.length);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    raster[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        out.write(raster);
        out.flush();
    }

    public void printBitImage(Bitmap bitmap, Context context, byte mode) throws IOException {
        printImage(bitmap);
    }

    // The printer renders the text itself, so it goes as text.
    public void printTextAsImage(String text) throws IOException {
        print(text);
    }
}
