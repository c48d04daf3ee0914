/*
 * Immutable printer geometry, set once in the constructor. Dots per mm and width in mm have
 * getters; the continuous paper length has none.
 */
package com.bratatix.autoreplyprint.caprint;

public class CAPrinterResolution {
    private final int dots_per_mm;
    private final int width_mm;
    private final int continuous_paper_length_mm;

    public CAPrinterResolution(int dots_per_mm, int width_mm, int continuous_paper_length_mm) {
        this.dots_per_mm = dots_per_mm;
        this.width_mm = width_mm;
        this.continuous_paper_length_mm = continuous_paper_length_mm;
    }

    public int getDotsPerMM() {
        return dots_per_mm;
    }

    public int getWidthMM() {
        return width_mm;
    }
}
