// Stand-in for the printer vendor's BlockingReadStatus: waits, up to a timeout, for the printer's
// next status reply. Replies arrive from the device side through putStatus (see
// com.norvazo.jpos.printer.StandInPrinter), one byte array per reply, in order.
package com.norvazo.jpos.request;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BlockingReadStatus {
    private static final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();

    private final int timeoutMillis;

    public BlockingReadStatus(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Waits for the next reply and copies it into buffer (at most buffer.length bytes). Returns the
     * number of bytes copied: 0 when no reply came within the timeout.
     */
    public int readData(byte[] buffer) throws InterruptedException {
        byte[] reply = replies.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        if (reply == null) {
            return 0;
        }
        int n = Math.min(reply.length, buffer.length);
        System.arraycopy(reply, 0, buffer, 0, n);
        return n;
    }

    /** Device side: hands one status reply to the next (or a waiting) readData. */
    public static void putStatus(byte[] reply) {
        replies.add(reply.clone());
    }
}
