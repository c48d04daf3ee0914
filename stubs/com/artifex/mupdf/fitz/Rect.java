// Stand-in for MuPDF's Java API (com.artifex.mupdf.fitz), which no registry here serves: the members
// MuPdfRenderer calls, handing the PDF work on to Apache PDFBox.
package com.artifex.mupdf.fitz;

public class Rect {
    public float x0, y0, x1, y1;

    public Rect(float x0, float y0, float x1, float y1) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
    }

    public Rect transform(Matrix m) {
        // Returns a new Rect, where MuPDF's transform changes this Rect in place and returns it.
        return new Rect(x0 * m.a, y0 * m.d, x1 * m.a, y1 * m.d);
    }
}
