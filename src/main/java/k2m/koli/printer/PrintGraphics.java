/*
 * Composes a print page as one bitmap. init picks a canvas width from the printer type and sets up
 * the paint. Each draw call paints onto a tall white canvas and pushes length down to the lowest y
 * it reached. getCanvasImage crops the canvas to full width and that length, and the save and
 * print methods turn the crop into a file or printer bytes. init, or initCanvas plus initPaint,
 * must run before any draw or font call, since canvas and paint start as null.
 */
package k2m.koli.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.printer.bluetooth.android.PrinterType;
import com.printer.bluetooth.android.util.Utils;

import java.util.Locale;

/**
 * 拼接各组件成一张图片，以便方便打印
 */
public class PrintGraphics {
    private Canvas canvas = null;
    public Paint paint = null;
    private Bitmap bm = null;
    /**
     * Lowest y reached by drawing so far; getLength truncates it to int, and that value is the
     * crop height used by getCanvasImage.
     */
    private float length = 0;
    private int width;

    public int getLength() {
        return (int) length;
    }

    public int getWidth() {
        return width;
    }

    /**
     * 初始化画布
     */
    public void initCanvas(int width) {
        // The height is five times the width, so 384 gives 384x1920. length is not reset here, so
        // a reused instance keeps the previous page's value.
        bm = Bitmap.createBitmap(width, width * 5, Bitmap.Config.ARGB_4444);
        canvas = new Canvas(bm);
        canvas.drawColor(Color.WHITE);
        this.width = width;
    }

    public void initCanvas(int width, int height) {
        // This variant allocates twice the height on white and sets length to that full height, so
        // the crop returns the whole bitmap.
        bm = Bitmap.createBitmap(width, height * 2, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bm);
        canvas.drawColor(Color.WHITE);
        this.width = width;
        this.length = height * 2;
    }


    public void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Sets the canvas pixel width by printer type; any other type, null included, gets 384.
     */
    public void init(PrinterType printerType) {
        if (printerType == PrinterType.T9) {
            initCanvas(576);
        } else if (printerType == PrinterType.T5) {
            initCanvas(240);
        } else {
            initCanvas(384);
        }
        initPaint();

    }

    public void setFontProperty(FontProperty fontProperty) {
        // Falls back to the default typeface when none is given or when setting it throws.
        if (null != fontProperty.sFace) {
            try {
                paint.setTypeface(fontProperty.sFace);
            } catch (Exception e) {
                paint.setTypeface(Typeface.DEFAULT);    //系统默认
            }
        } else
            paint.setTypeface(Typeface.DEFAULT);

        //设置字体特效:粗体,斜体...
        if (fontProperty.bBold) {
            paint.setFakeBoldText(true);
        } else {
            paint.setFakeBoldText(false);
        }
        if (fontProperty.bItalic) {
            // A negative skew slants the glyphs to the right, which stands in for italic.
            paint.setTextSkewX(-0.5f);
        } else {
            paint.setTextSkewX(0);
        }
        if (fontProperty.bUnderLine) {
            paint.setUnderlineText(true);
        } else {
            paint.setUnderlineText(false);
        }
        if (fontProperty.bStrikeout) {
            paint.setStrikeThruText(true);
        } else {
            paint.setStrikeThruText(false);
        }

        paint.setTextSize(fontProperty.iSize); //字体大小
    }

    public void setLineWidth(float width) {
        paint.setStrokeWidth(width);
    }

    public void setTextSize(int textSize) {
        paint.setTextSize(textSize);
    }

    public void setItalic(boolean b) {
        if (b) {
            paint.setTextSkewX(-0.5f);
        } else {
            paint.setTextSkewX(0);
        }
    }

    public void setStrikeThruText(boolean b) {
        paint.setStrikeThruText(b);
    }

    public void setUnderlineText(boolean b) {
        paint.setUnderlineText(b);
    }

    /**
     * 设置是否加粗  false 不加粗    true 加粗
     */
    public void setFakeBoldText(boolean b) {
        paint.setFakeBoldText(b);
    }

    /**
     * 写入字符串
     */
    public void drawText(float x, float y, String text) {
        canvas.drawText(text, x, y, paint);
        // length records the baseline y, not the lower edge of the glyphs.
        if (length < y) {
            length = y;
        }
    }

    /**
     * Width of the last image drawn successfully, set by each drawImage method.
     */
    int intPicWidth = 0;

    /**
     * 画线
     */
    public void drawLine(float x1, float y1, float x2, float y2) {
        canvas.drawLine(x1, y1, x2, y2, paint);
        // Only the larger of the two y values can extend length.
        y1 = y1 > y2 ? y1 : y2;
        if (length < y1) {
            length = y1;
        }
    }

    /**
     * 创建矩形
     */
    public void drawRectangle(float left, float top, float right, float bottom) {
        canvas.drawRect(left, top, right, bottom, paint);
        // Whichever of top and bottom is lower can extend length, in either argument order.
        top = top > bottom ? top : bottom;
        if (length < top) {
            length = top;
        }
    }

    /**
     * 画椭圆
     */
    public void drawEllips(float left, float top, float right, float bottom) {
        RectF reF = new RectF(left, top, right, bottom);
        canvas.drawOval(reF, paint);
        top = top > bottom ? top : bottom;
        if (length < top) {
            length = top;
        }
    }

    /**
     * 绘制图片 存在则打印否则不做处理
     */
    public void drawImage(float left, float top, String path) {
        try {
            // decodeFile returns null for a missing or undecodable file. The null then raises an
            // exception that the catch only logs, leaving length and intPicWidth as they were.
            Bitmap image = BitmapFactory.decodeFile(path);
            canvas.drawBitmap(image, left, top, null);
            if (length < top + image.getHeight()) {
                length = top + image.getHeight();
            }
            intPicWidth = image.getWidth();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绘制图片 存在则打印否则不做处理
     */
    public void drawImage(float left, float top, Context context, int resource) {
        try {
            // A resource id that does not decode is handled the same way.
            Bitmap image = BitmapFactory.decodeResource(context.getResources(), resource);
            canvas.drawBitmap(image, left, top, null);
            if (length < top + image.getHeight()) {
                length = top + image.getHeight();
            }
            intPicWidth = image.getWidth();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绘制图片
     */
    public void drawImage(float left, float top, Bitmap image) {
        try {
            // A null bitmap also ends in the catch, with nothing recorded.
            canvas.drawBitmap(image, left, top, null);
            if (length < top + image.getHeight()) {
                length = top + image.getHeight();
            }
            intPicWidth = image.getWidth();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存图片
     */
    public int saveCanvasImage(String filePath) {
        // Returns whatever the printer library's printBitmap2File returns for the cropped image.
        Bitmap printBitmap = getCanvasImage();
        return Utils.printBitmap2File(printBitmap, filePath);
    }

    /**
     * 获取画布部分图片
     */
    public Bitmap getCanvasImage() {
        // Crops from the top at full width. If nothing has been drawn since a one-argument
        // initCanvas on a new instance, length is 0, and createBitmap rejects a zero height.
        return Bitmap.createBitmap(bm, 0, 0, width, (getLength()));
    }

    public void printPng() {
        // Writes the cropped image to a fixed path on external storage.
        saveCanvasImage("/sdcard/0.png");
    }

    /**
     * Both byte converters hand the cropped image to the printer library's Utils, which defines
     * the byte layout.
     */
    public byte[] printDraw() {
        return Utils.bitmap2PrinterBytes(getCanvasImage(), 0);
    }

    public byte[] printDrawDot() {
        return Utils.bitmap2PrinterBytesDot(getCanvasImage(), 1, 0);
    }

    public float getCharacterWidth(int intSize) {
        // Font spacing is read at the requested size and the old size is then restored, so the
        // paint's text size is unchanged for later drawing.
        float oldTextSize = paint.getTextSize();
        paint.setTextSize(intSize);
        float floatWidth = paint.getFontSpacing();
        paint.setTextSize(oldTextSize);

        // 中日韩文字为全角，其余语言按半角计算
        String strLocaleLanguage = Locale.getDefault().getLanguage();
        // Font spacing counts as one full-width character for Japanese, Korean and Chinese locales
        // and is halved otherwise, so a spacing of 24 gives 12.
        if (strLocaleLanguage.equals("ja") || strLocaleLanguage.equals("ko") || strLocaleLanguage.equals("zh")) {
            return floatWidth;
        }
        return (floatWidth / 2);
    }


}
