// Stand-in for android.graphics.pdf.PdfRenderer under Robolectric, whose real class fails on any
// PDF there: a Robolectric shadow, registered in robolectric.properties, for the members
// DocumentRenderer calls, handing the PDF on to Apache PDFBox.
package shadows;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The stream is left open: the descriptor belongs to the caller, who closes it.
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected void close() throws IOException {
        // Closes only the parsed document, while Android's PdfRenderer also closes the descriptor
        // it was given.
        document.close();
    }
}
