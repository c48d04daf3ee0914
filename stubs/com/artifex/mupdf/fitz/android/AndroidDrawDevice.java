// Stand-in for MuPDF's Java API (com.artifex.mupdf.fitz), which no registry here serves: the members
// MuPdfRenderer calls, handing the PDF work on to Apache PDFBox.
package com.artifex.mupdf.fitz.android;

import android.graphics.Bitmap;

import com.artifex.mupdf.fitz.NativeDevice;

import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** Draws into an Android bitmap whose top-left corner is the page pixel (xOrigin, yOrigin). */
public class AndroidDrawDevice extends NativeDevice {
    private final Bitmap bitmap;
    private final int xOrigin;
    private final int yOrigin;

    public AndroidDrawDevice(Bitmap bitmap, int xOrigin, int yOrigin) {
        this.bitmap = bitmap;
        this.xOrigin = xOrigin;
        this.yOrigin = yOrigin;
    }

    public void drawPage(PDFRenderer renderer, int pageIndex, float scaleX, float scaleY) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            // What the page does not paint stays transparent, as in the bitmap handed in.
            graphics.setBackground(new Color(0, 0, 0, 0));
            graphics.translate(-xOrigin, -yOrigin);
            renderer.renderPageToGraphics(pageIndex, graphics, scaleX, scaleY);
        } catch (Exception e) {
            throw new RuntimeException("cannot render page " + pageIndex, e);
        } finally {
            graphics.dispose();
        }
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        // Every pixel of the bitmap is replaced, so what it held before is lost even where the
        // page paints nothing; MuPDF's device draws over the bitmap's existing content.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
