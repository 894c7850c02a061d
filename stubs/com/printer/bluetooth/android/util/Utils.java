/*
 * Stand-in for the Bluetooth thermal-printer SDK com.printer.bluetooth.android (vendor library,
 * not served by any registry); not that SDK. Besides the conversions the app calls it keeps
 * every bitmap it is handed to print (and every PrintGraphics canvas image), so that a run can
 * read the printed ticket: getPrintedBitmaps().
 */
package com.printer.bluetooth.android.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Utils {
    private static final int KEEP = 100;
    private static final List<Bitmap> printed = Collections.synchronizedList(new ArrayList<Bitmap>());

    /**
     * The bitmaps handed over for printing, oldest first (the last 100); the list is live and
     * synchronized, so a test may clear it.
     */
    public static List<Bitmap> getPrintedBitmaps() {
        return printed;
    }

    /** Keeps image as printed, once even when it is handed over twice in a row. */
    public static void keepPrinted(Bitmap image) {
        synchronized (printed) {
            if (!printed.isEmpty() && printed.get(printed.size() - 1) == image) {
                return;
            }
            printed.add(image);
            if (printed.size() > KEEP) {
                printed.remove(0);
            }
        }
    }

    /** ESC/POS raster image (GS v 0, the given mode): one bit per dot, set for a dark dot. */
    public static byte[] bitmap2PrinterBytes(Bitmap bitmap, int mode) {
        keepPrinted(bitmap);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int rowBytes = (w + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1D);
        out.write(0x76);
        out.write(0x30);
        out.write(mode);
        out.write(rowBytes & 0xFF);
        out.write(rowBytes >> 8);
        out.write(h & 0xFF);
        out.write(h >> 8);
        for (int y = 0; y < h; y++) {
            for (int b = 0; b < rowBytes; b++) {
                int bits = 0;
                for (int i = 0; i < 8; i++) {
                    int x = b * 8 + i;
                    if (x < w && dark(bitmap.getPixel(x, y))) {
                        bits |= 0x80 >> i;
                    }
                }
                out.write(bits);
            }
        }
        return out.toByteArray();
    }

    /**
     * ESC/POS bit-image lines (ESC * m): columns of 8 dots for modes 0 and 1, of 24 dots for 32
     * and 33; each band ends with a line feed. The last value is not used by this stand-in.
     */
    public static byte[] bitmap2PrinterBytesDot(Bitmap bitmap, int mode, int unused) {
        keepPrinted(bitmap);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int dots = mode >= 32 ? 24 : 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int top = 0; top < h; top += dots) {
            out.write(0x1B);
            out.write('*');
            out.write(mode);
            out.write(w & 0xFF);
            out.write(w >> 8);
            for (int x = 0; x < w; x++) {
                for (int k = 0; k < dots / 8; k++) {
                    int bits = 0;
                    for (int i = 0; i < 8; i++) {
                        int y = top + k * 8 + i;
                        if (y < h && dark(bitmap.getPixel(x, y))) {
                            bits |= 0x80 >> i;
                        }
                    }
                    out.write(bits);
                }
            }
            out.write('\n');
        }
        return out.toByteArray();
    }

    /** The bitmap scaled to the given width, keeping its proportions. */
    public static Bitmap compressBitmap(Bitmap bitmap, int width) {
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Printed width in character cells: 2 for a wide (East Asian) character, 1 otherwise. */
    public static int getStringCharacterLength(String text) {
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            length += cells(text.charAt(i));
        }
        return length;
    }

    /** How many leading characters of text fit in the given number of character cells. */
    public static int getSubLength(String text, int width) {
        int used = 0;
        int i = 0;
        while (i < text.length() && used + cells(text.charAt(i)) <= width) {
            used += cells(text.charAt(i));
            i++;
        }
        return i;
    }

    public static boolean isNum(byte b) {
        return b >= '0' && b <= '9';
    }

    /** Writes the bitmap as PNG; 0 when written, -1 otherwise. */
    public static int printBitmap2File(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) ? 0 : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    private static int cells(char c) {
        return c >= 0x2E80 ? 2 : 1;
    }

    private static boolean dark(int pixel) {
        int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
        return Color.alpha(pixel) >= 128 && luminance < 128;
    }
}
