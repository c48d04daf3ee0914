// Stand-in for MuPDF's Java API (com.artifex.mupdf.fitz), which no registry here serves: the members
// MuPdfRenderer calls, handing the PDF work on to Apache PDFBox.
package com.artifex.mupdf.fitz;

import com.artifex.mupdf.fitz.android.AndroidDrawDevice;

public class DisplayList {
    final Page page;

    DisplayList(Page page) {
        this.page = page;
    }

    /** Draws the page through ctm, a scale from points to the device's pixels. */
    public void run(NativeDevice device, Matrix ctm, Cookie cookie) {
        // Only an AndroidDrawDevice gets drawn on, and the cookie is ignored, where MuPDF runs any
        // device and honours the cookie.
        if (device instanceof AndroidDrawDevice) {
            ((AndroidDrawDevice) device).drawPage(page.document.renderer, page.number, ctm.a, ctm.d);
        }
    }

    public void destroy() {
    }
}
