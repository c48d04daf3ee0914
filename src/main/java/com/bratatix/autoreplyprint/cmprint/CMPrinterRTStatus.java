/*
 * Wraps a raw real-time printer status word and decodes single conditions from its four low bytes;
 * each accessor shifts one byte down and tests one bit mask. toString prints the four bytes in
 * hex, lowest byte first, then adds a bracketed tag for five of the conditions.
 */
package com.bratatix.autoreplyprint.cmprint;

public class CMPrinterRTStatus {
	public CMPrinterRTStatus(long rt_status) {
		this.rt_status = rt_status;
	}

	public long rtStatus() {
		return rt_status;
	}
    
    /**
     * Byte 0 is bits 0-7, byte 1 bits 8-15, and so on; for example, 0x00200800 makes FEED_PRESSED
     * (0x08 in byte 1) and UNRECOVERABLE_ERROR (0x20 in byte 2) true.
     */
    public boolean OFFLINE() { return (rt_status >> 0 & 0x08) == 0x08; }
	/**
	 * True when bit 0x04 of the lowest byte is clear, the opposite sense of the other accessors.
	 */
	public boolean DRAWER_OPENED() { return (rt_status >> 0 & 0x04) == 0x00; }
    public boolean FEED_PRESSED() { return (rt_status >> 8 & 0x08) == 0x08; }
    public boolean COVERUP() { return (rt_status >> 8 & 0x04) == 0x04; }
    /**
     * Either source sets it: bit 0x20 of byte 1, or both bits of 0x60 in byte 3.
     */
    public boolean NOPAPER() { return (rt_status >> 8 & 0x20) == 0x20 || (rt_status >> 24 & 0x60) == 0x60; }
    public boolean ERROR_OCCURED() { return (rt_status >> 8 & 0x40) == 0x40; }
    public boolean CUTTER_ERROR() { return (rt_status >> 16 & 0x08) == 0x08; }
    public boolean UNRECOVERABLE_ERROR() { return (rt_status >> 16 & 0x20) == 0x20; }
    public boolean DEGREE_OR_VOLTAGE_OVERRANGE() { return (rt_status >> 16 & 0x40) == 0x40; }
    public boolean PAPER_TAKEOUT() { return (rt_status >> 24 & 0x04) == 0x04; }
    public boolean PAPER_NEAREND() { return (rt_status >> 24 & 0x08) == 0x08; }

    @Override
    public String toString() {
    	// Each byte is masked to 0xff, so bits above 31 never show; 0x00200800 prints "00 08 20 00
    	// ".
    	String ret = String.format("RTStatus: %02x %02x %02x %02x ", rt_status>>0&0xff, rt_status>>8&0xff, rt_status>>16&0xff, rt_status>>24&0xff);
    	
    	if (CUTTER_ERROR()) {
    		ret += "[CUTTER_ERROR]";
    	}
    	if (DEGREE_OR_VOLTAGE_OVERRANGE()) {
    		ret += "[DEGREE_OR_VOLTAGE_OVERRANGE]";
    	}
    	if (COVERUP()) {
    		ret += "[COVERUP]";
    	}
    	if (NOPAPER()) {
    		ret += "[NOPAPER]";
    	}
    	if (PAPER_NEAREND()) {
    		ret += "[PAPER_NEAREND]";
    	}
    	
    	return ret;
    }
    
    private long rt_status = 0;
}
