/*
 * Defines the public connection calls as thin wrappers over the abstract Impl methods that a
 * connector subclass provides. Only connect adds a step: it opens the link first, then runs
 * authenticate with the same timeout and turns a refusal into an IOException.
 */
package com.solvilio.dataman.sdk;

import android.util.Log;

import java.io.IOException;

/**
 * The calls a caller uses; each hands on to the connector's own implementation.
 */
abstract class SystemConnectorBase {

    protected abstract int connectImpl(int timeout) throws Exception;

    protected abstract void disconnectImpl() throws Exception;

    protected abstract int readImpl(byte[] buffer, int offset, int count);

    protected abstract int readImpl(byte[] buffer, int offset, int count, int timeout);

    protected abstract void writeImpl(byte[] buffer, int offset, int count) throws Exception;

    protected abstract boolean authenticate(int timeout) throws IOException;

    /**
     * Returns connectImpl's result once authenticate has accepted the connection.
     */
    public int connect(int timeout) throws Exception {
        // The same timeout goes to both steps rather than being split between them.
        int result = connectImpl(timeout);
        // A false result throws, so connect never returns a value for a link that authenticate
        // refused.
        if (!authenticate(timeout)) {
            throw new IOException("Authentication failed");
        }
        return result;
    }

    public void disconnect() throws Exception {
        disconnectImpl();
    }

    public void write(byte[] buffer, int offset, int count) throws Exception {
        writeImpl(buffer, offset, count);
    }

    /**
     * Blocks until data arrives; -1 once the connector is disconnected.
     */
    public int read(byte[] buffer, int offset, int count) {
        return readImpl(buffer, offset, count);
    }

    public int read(byte[] buffer, int offset, int count, int timeout) {
        return readImpl(buffer, offset, count, timeout);
    }

    protected void log(String tag, String message) {
        Log.d(tag, message);
    }
}
