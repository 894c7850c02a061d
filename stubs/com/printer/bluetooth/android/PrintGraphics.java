/*
 * Stand-in for the Bluetooth thermal-printer SDK com.printer.bluetooth.android (vendor library,
 * not served by any registry); not that SDK. It draws for real on an android.graphics Canvas
 * over a white Bitmap as wide as the paper; every image taken with getCanvasImage() is kept by
 * util.Utils (Utils.getPrintedBitmaps()), so a run can read the printed ticket.
 */
package com.printer.bluetooth.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.printer.bluetooth.android.util.Utils;

public class PrintGraphics {
    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint;
    private int width;
    /** Lowest row drawn so far; getCanvasImage() ends there. */
    private float bottom;

    public PrintGraphics() {
    }

    /** A canvas as wide as the printer's paper (T9: 576 dots, T5: 240) and a paint. */
    public void init(PrinterType type) {
        initCanvas(type == PrinterType.T5 ? 240 : 576);
        initPaint();
    }

    /** A white canvas of the given width; it grows downwards as things are drawn. */
    public void initCanvas(int width) {
        this.width = width;
        bottom = 0;
        bitmap = Bitmap.createBitmap(width, width * 2, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
    }

    /** Black, anti-aliased, stroked lines. */
    public void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setTextSize(int size) {
        paint.setTextSize(size);
    }

    public void setFakeBoldText(boolean bold) {
        paint.setFakeBoldText(bold);
    }

    public int getWidth() {
        return width;
    }

    /** The width of one character at that text size. */
    public float getCharacterWidth(int size) {
        Paint measure = new Paint(paint);
        measure.setTextSize(size);
        float w = measure.measureText("0");
        return w > 0 ? w : size / 2f;
    }

    /** Text with its baseline at y. */
    public void drawText(float x, float y, String text) {
        reach(y + paint.descent());
        Paint.Style style = paint.getStyle();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, x, y, paint);
        paint.setStyle(style);
    }

    public void drawLine(float x1, float y1, float x2, float y2) {
        reach(Math.max(y1, y2) + 1);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    public void drawRectangle(float left, float top, float right, float bottom) {
        reach(Math.max(top, bottom) + 1);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    public void drawImage(float left, float top, Bitmap image) {
        reach(top + image.getHeight());
        canvas.drawBitmap(image, left, top, null);
    }

    /** What was drawn, from the top to the lowest row drawn. */
    public Bitmap getCanvasImage() {
        int height = Math.max(1, Math.min(bitmap.getHeight(), (int) Math.ceil(bottom)));
        Bitmap image = Bitmap.createBitmap(bitmap, 0, 0, width, height);
        Utils.keepPrinted(image);
        return image;
    }

    /** Notes that drawing reaches row y, making the canvas taller first when needed. */
    private void reach(float y) {
        bottom = Math.max(bottom, y);
        if (y < bitmap.getHeight()) {
            return;
        }
        int height = bitmap.getHeight();
        while (height <= y) {
            height *= 2;
        }
        Bitmap taller = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(taller);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        bitmap = taller;
    }
}
