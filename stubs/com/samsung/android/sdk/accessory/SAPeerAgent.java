/*
 * Stand-in for the Samsung Accessory SDK (no registry serves it): the watch at the other end. Besides what the
 * agent reads of it, it has the watch's side: ask an agent for a connection, send bytes to the socket the
 * agent gave it, take what that socket sent, and drop the connection.
 */
package com.samsung.android.sdk.accessory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SAPeerAgent {
    private static final int CONNECTION_LOST_PEER_DISCONNECTED = 0;

    final SAAuthenticationToken authenticationToken;
    final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
    SASocket socket;

    public SAPeerAgent(SAAuthenticationToken authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    public void requestServiceConnection(SAAgent agent) {
        agent.onServiceConnectionRequested(this);
    }

    /**
     * Runs the agent socket's onReceive on the caller's thread; a peer that was never accepted, or
     * was closed, has no socket.
     */
    public void send(int channelId, byte[] data) {
        socket.onReceive(channelId, data);
    }

    /** What the agent's socket sent, waiting up to timeoutMillis; null when nothing came. */
    public byte[] receive(long timeoutMillis) throws InterruptedException {
        return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void close() {
        SASocket lost = socket;
        socket = null;
        lost.onServiceConnectionLost(CONNECTION_LOST_PEER_DISCONNECTED);
    }
}
