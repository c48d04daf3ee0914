/*
 * Plain data holder. Every field starts at false or zero, so a field the producer never sets reads
 * as zero.
 */
package com.bratatix.autoreplyprint.caprint;

/**
 * What printBitmap measured: image height in mm, the speed it set, and how the write went.
 */
public class CAPrintResult {
    public boolean printResult = false;
    public double sourceImageHeight = 0;
    public int settedPrintSpeed = 0;
    public long writeDataSize = 0;
    public double writeTimeUsed = 0;
    public double writeDataSpeed = 0;
}
