// Stand-in for the printer maker's native library, part two (see AutoReplyPrint): a memory-buffer
// port that collects command bytes, and the flag that tells a print-result query to stop waiting.
package com.bratatix.autoreplyprint;

import com.sun.jna.Pointer;

import java.io.ByteArrayOutputStream;

public class NZPrivate {
    public static final NZPrivate INSTANCE = new NZPrivate();

    public Pointer CP_Port_OpenMemoryBuffer(int size) {
        return AutoReplyPrint.INSTANCE.addPort(new ByteArrayOutputStream(size));
    }

    /** A non-zero value makes CP_Pos_QueryPrintResult on this handle answer false. */
    public void CP_Pos_SetExitQueryCmd(Pointer handle, int exit) {
        if (handle != null) {
            AutoReplyPrint.INSTANCE.exitQuery.put(Pointer.nativeValue(handle), exit != 0);
        }
    }

    public static class CP_Port_GetMemoryBufferData_Helper {
        public static byte[] GetMemoryBufferData(Pointer handle) {
            Object port = AutoReplyPrint.INSTANCE.port(handle);
            if (!(port instanceof ByteArrayOutputStream)) {
                return null;
            }
            synchronized (port) {
                return ((ByteArrayOutputStream) port).toByteArray();
            }
        }
    }
}
