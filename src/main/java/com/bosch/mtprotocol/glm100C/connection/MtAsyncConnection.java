package com.bosch.mtprotocol.glm100C.connection;

/**
 * A byte connection to a measuring device that opens and closes in the background. Observers
 * hear every state change; data observers get the bytes as they arrive, on the connection's own
 * thread.
 */
public interface MtAsyncConnection {

    int STATE_NONE = 0;
    int STATE_CONNECTING = 1;
    int STATE_CONNECTED = 2;
    /** The connection could not be made in time, or failed while being made. */
    int STATE_TIMEOUT = 3;

    interface MTAsyncConnectionObserver {
        void onConnectionStateChanged(MtAsyncConnection connection);
    }

    interface MTAsyncConnectionDataObserver {
        void onDataReceived(byte[] data, int length);
    }

    int getState();

    boolean isOpen();

    void openConnection();

    void closeConnection();

    void addObserver(MTAsyncConnectionObserver observer);

    void removeObserver(MTAsyncConnectionObserver observer);

    void addDataObserver(MTAsyncConnectionDataObserver observer);

    void removeDataObserver(MTAsyncConnectionDataObserver observer);

    /**
     * Sends the bytes; returns false when the connection is not open or the write failed.
     */
    boolean write(byte[] data);
}
