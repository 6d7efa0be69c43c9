/*
 * Stand-in for the Samsung Accessory SDK (no registry serves it): the service a watch connects to. Accepting a
 * peer creates the agent's socket class (an inner class is built with the agent as its outer instance) and ties
 * the two together; authenticating hands the peer's token to onAuthenticationResponse.
 */
package com.samsung.android.sdk.accessory;

import android.app.Service;

import java.lang.reflect.Constructor;

public abstract class SAAgent extends Service {
    public static final int CONNECTION_SUCCESS = 0;

    private final Class<? extends SASocket> socketClass;

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        this.socketClass = socketClass;
    }

    protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        acceptServiceConnectionRequest(peerAgent);
    }

    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
    }

    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
    }

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
    }

    /**
     * This connects at once, on the caller's thread; the real SDK calls
     * onServiceConnectionResponse later, from the framework.
     */
    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        SASocket socket;
        try {
            Constructor<?> constructor = socketClass.getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            socket = (SASocket) (constructor.getParameterCount() == 0
                    ? constructor.newInstance() : constructor.newInstance(this));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        socket.peerAgent = peerAgent;
        peerAgent.socket = socket;
        onServiceConnectionResponse(peerAgent, socket, CONNECTION_SUCCESS);
    }

    protected void authenticatePeerAgent(SAPeerAgent peerAgent) {
        // The real SDK gets the token from the framework, not from the peer object.
        onAuthenticationResponse(peerAgent, peerAgent.authenticationToken, 0);
    }
}
