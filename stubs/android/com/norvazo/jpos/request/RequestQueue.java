// Stand-in for the printer vendor's RequestQueue: the one process-wide, thread-safe FIFO of
// requests (ESC/POS byte arrays) on their way to the printer. ESCPOSPrinter adds to it; the device
// side (see com.norvazo.jpos.printer.StandInPrinter) takes from it in order.
package com.norvazo.jpos.request;

import java.util.concurrent.LinkedBlockingQueue;

public final class RequestQueue {
    private static final RequestQueue INSTANCE = new RequestQueue();

    private final LinkedBlockingQueue<byte[]> requests = new LinkedBlockingQueue<>();

    private RequestQueue() {
    }

    public static RequestQueue getInstance() {
        return INSTANCE;
    }

    /** Queues a copy of the request (later changes to the caller's array do not reach it). */
    public void addRequest(byte[] request) {
        requests.add(request.clone());
    }

    /** Device side: takes the oldest request, waiting until there is one. */
    public byte[] getRequest() throws InterruptedException {
        return requests.take();
    }
}
