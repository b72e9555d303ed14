// Stand-in for the printer device (not a vendor class: ESCPOSPrinter only fills the process-wide
// RequestQueue and reads replies through BlockingReadStatus, and nothing in the app drains the
// queue to a port). Once started, it takes the queued requests in order on its own thread, records
// their bytes, and answers the status queries ESCPOSPrinter waits for: a request equal to a command
// given to setReply gets that reply through BlockingReadStatus.putStatus. Default replies:
//   DLE EOT n (10 04 n, n = 1..5)  -> 0x12 (no error bits set)
//   ESC ` (1B 60), battery/temp.   -> 106, 57 (ESCPOSPrinter reads 7.4 V and 25.0 degrees)
// FS E C (1C 45 43, emulation) has no default reply: set one with setReply if a run needs it.
// One stand-in at a time: the queue and the reply channel are process-wide.
package com.norvazo.jpos.printer;

import com.norvazo.jpos.request.BlockingReadStatus;
import com.norvazo.jpos.request.RequestQueue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInPrinter {
    private final Map<String, byte[]> replies = new HashMap<>();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final List<byte[]> requests = new ArrayList<>();
    private Thread thread;

    public StandInPrinter() {
        for (int n = 1; n <= 5; n++) {
            setReply(new byte[]{0x10, 0x04, (byte) n}, new byte[]{0x12});
        }
        setReply(new byte[]{0x1B, 0x60}, new byte[]{106, 57});
    }

    /** Answers every later request equal to command with reply. */
    public synchronized void setReply(byte[] command, byte[] reply) {
        replies.put(Arrays.toString(command), reply.clone());
    }

    /** Starts taking requests from RequestQueue.getInstance() (a daemon thread). */
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(this::run, "StandInPrinter");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops taking requests; requests queued afterwards stay in the queue. */
    public void stop() throws InterruptedException {
        Thread t;
        synchronized (this) {
            t = thread;
            thread = null;
        }
        if (t != null) {
            t.interrupt();
            t.join();
        }
    }

    private void run() {
        RequestQueue queue = RequestQueue.getInstance();
        while (!Thread.currentThread().isInterrupted()) {
            byte[] request;
            try {
                request = queue.getRequest();
            } catch (InterruptedException e) {
                return;
            }
            byte[] reply;
            synchronized (this) {
                requests.add(request);
                printed.write(request, 0, request.length);
                reply = replies.get(Arrays.toString(request));
            }
            if (reply != null) {
                BlockingReadStatus.putStatus(reply);
            }
        }
    }

    /** Every byte received so far, in order. */
    public synchronized byte[] getBytes() {
        return printed.toByteArray();
    }

    /** Every request received so far, in order (copies). */
    public synchronized List<byte[]> getRequests() {
        List<byte[]> copy = new ArrayList<>();
        for (byte[] r : requests) {
            copy.add(r.clone());
        }
        return copy;
    }
}
