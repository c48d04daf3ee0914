// Stand-in for MuPDF's Java API (com.artifex.mupdf.fitz), which no registry here serves: the members
// MuPdfRenderer calls, handing the PDF work on to Apache PDFBox.
package com.artifex.mupdf.fitz;

/** A scaling matrix: a scales x and d scales y. */
public class Matrix {
    /**
     * Only a and d are kept, where MuPDF's Matrix also holds b, c, e and f.
     */
    public float a;
    public float d;

    public Matrix(float a, float d) {
        this.a = a;
        this.d = d;
    }

    public Matrix scale(float sx, float sy) {
        a *= sx;
        d *= sy;
        return this;
    }
}
