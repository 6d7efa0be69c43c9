/*
 * Stand-in for the Samsung Accessory SDK (no registry serves it): the agent's end of a connection to a watch.
 * What it sends goes straight to the peer it is tied to.
 */
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {
    SAPeerAgent peerAgent;

    protected SASocket(String name) {
    }

    /**
     * Ignores channelId; the real socket sends on that channel.
     */
    public void send(int channelId, byte[] data) throws IOException {
        peerAgent.received.add(data);
    }

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);
}
