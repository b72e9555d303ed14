// Stand-in for the printer device (not a vendor class: ESCPOSPrinter only fills the process-wide
// RequestQueue and reads replies through BlockingReadStatus, and nothing in the app drains the
// queue to a port). Once started, it takes the queued requests in order on its own thread, records
// their bytes, and answers the status queries ESCPOSPrinter waits for: a request equal to a command
// given to setReply gets that reply through BlockingReadStatus.putStatus. By default it answers
// the status request DLE EOT 5 (10 04 05) with 0x12 (no error bits set) and nothing else: the
// emulation query FS E C (1C 45 43) gets an answer only once one is set with setReply.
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
        setReply(new byte[]{0x10, 0x04, 0x05}, new byte[]{0x12});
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
