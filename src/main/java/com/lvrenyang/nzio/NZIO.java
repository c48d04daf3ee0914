/*
 * Abstract printer byte channel: subclasses report whether it is open, read with a timeout, and
 * write from caller buffers.
 */
package com.lvrenyang.nzio;

/**
 * A byte stream to a printer, opened by its subclass.
 */
public abstract class NZIO {
    public abstract boolean IsOpened();

    public abstract int Read(byte[] buffer, int offset, int size, int timeout);

    public abstract int Write(byte[] buffer, int offset, int count);
}
