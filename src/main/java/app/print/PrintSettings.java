package app.print;

import android.graphics.RectF;
import android.print.PageRange;

/**
 * Plain holder with no validation. All fields are public and set or read directly.
 */
public class PrintSettings {
    public String printerName = null;
    public String jobName = null;
    public int mediaSize;
    public int paperWidth;
    public int paperHeight;
    public int copies = 0;
    public int quality;
    public int orientation = 0;
    public int dpi;
    public PageRange[] pageRanges = null;
    public int colorMode = 0;
    public int duplexMode = 0;
    public boolean grayscale;
    public boolean fitToPage;
    public boolean collate;
    public double scale;
    public RectF marginRect = null;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    /**
     * Starts at -1, below every valid zero-based page index.
     */
    public int currentPageIndex = -1;
    public boolean autoRotate;
}
