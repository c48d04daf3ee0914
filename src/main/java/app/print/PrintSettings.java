/*
 * Mutable holder for one print job's options, with public fields written directly. Defaults are 0
 * for copies, page copies, rotation and alignment; -1 for printDensity; and null for the file
 * path, cache directory, page ranges and margin rect.
 */
package app.print;

import android.graphics.RectF;
import android.print.PageRange;

public class PrintSettings {
    public String filePath = null;
    public String cacheDirectory = null;
    public int maxPrintableWidth;
    public int compressionLevel;
    public int printSpeed;
    public int copies = 0;
    public int binarizationMethod;
    public int rotation = 0;
    public int lastPageCut;
    public PageRange[] pageRanges = null;
    public int pageCopies = 0;
    public int printAlignment = 0;
    public boolean middlePageWaitFinished;
    public boolean stripLRMargins;
    public boolean autoClip;
    public double paperWidth;
    public RectF marginRect = null;
    public int paperType;
    public int middlePageFeed;
    public int middlePageCut;
    public int lastPageFeed;
    /**
     * Starts at -1, which leaves the printer's own density as it is.
     */
    public int printDensity = -1;
    public boolean lastPageWaitFinished;
}
