/*
 * Wraps one client TCP socket and its streams behind connect, write and close. connect first
 * closes any earlier connection, then applies the timeout both to connecting and to reads; writes
 * flush at once and, on an I/O error, close the connection before rethrowing. close releases each
 * resource while ignoring errors and ends in reset, so after a failure isOpen reports false and
 * write throws SocketException until connect succeeds again.
 */
package com.alrilio.japi.util;

import com.alrilio.japi.packet2.Packet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * <p>
 * Mediates communication with the server over a TCP socket.
 * 
 */
public class SocketConnection {
    private Socket          socket          = null;
    private OutputStream    outputStream    = null;
    private InputStream     inputStream     = null;
    
    private boolean         open            = false;

    /**
     * Milliseconds, as the Socket API takes them; 6000 is six seconds. setTimeout affects only
     * later connect calls, since the value is applied there.
     */
    private int timeout = 6000;

    public SocketConnection() {
        reset();
    }

    /**
     * Releases the socket if the object is garbage-collected while still connected.
     */
    public void finalize() {
        close();
    }

    /**
     * Drops the references and clears the flag without closing anything; close calls it after
     * releasing the streams and socket.
     */
    private void reset() {
        socket       = null;
        outputStream = null;
        inputStream  = null;
        
        open         = false;
    }

    /**
     * <p>
     * Connects to the given host and port via TCP.
     * 
     */
    public int connect(String serverName, int port) throws SocketTimeoutException, IOException {
        close();
        try {
            InetSocketAddress endpoint = null;

            endpoint = new InetSocketAddress(serverName, port);
            socket = new Socket();
            // Just timeout for connect.
            socket.connect(endpoint, timeout);
            // Timeout for read message.
            socket.setSoTimeout(timeout);
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();
            endpoint = null;
            open = true;
        } catch (IOException ex) { // on connected error
            // Leaves the object in its closed state before rethrowing, so isOpen stays false.
            reset();
            throw ex;
        }
        return 0;
    }

    public InputStream getInputStream() throws IOException {
        // Throws instead of returning a stream when the connection is closed or was never opened.
        if (isOpen()) {
            return socket.getInputStream();
        } else {
            throw new SocketException("Socket is closed");
        }
    }

    /**
     * <p>
     * Sends a {@link Packet} packet over the connected socket.
     * 
     */
    public int sendMessage(Packet packet) throws IOException {
        int success = -1;
        // Returns -1 without sending when MDBUtils.isExist rejects the packet; otherwise the byte
        // count written.
        if (MDBUtils.isExist(packet)) {
            success = send(packet.toPacket().toByteArray());
        }
        return success;
    }

    /**
     * <p>
     * Sends byte[] over the connected socket.
     * 
     */
    public int send(byte[] message) throws IOException {
        return write(message, 0, message.length);
    }

    /**
     * <p>
     * Sends byte[] over the connected socket.
     * 
     */
    public int write(byte[] message, int offset, int length) throws IOException {
        if (outputStream != null && message != null) {
            try {
                outputStream.write(message, offset, length);
                outputStream.flush();
            } catch (IOException ex) {
                // Closing here makes isOpen false after a failed write, so callers must reconnect.
                close();
                throw ex;
            }
        } else if (outputStream == null) {
            throw new SocketException("Socket is closed");
        }
        // Reports the requested length; OutputStream.write either writes it all or throws.
        return length;
    }

    /**
     * <p>
     * Checks if the connected socket is valid.
     * 
     */
    public boolean isOpen() {
        boolean opened = false;
        // The open flag is needed because Socket.isConnected keeps returning true after the socket
        // is closed.
        if (open && socket != null && socket.isConnected()) {
            opened = true;
        }
        return opened;
    }

    /**
     * <p>
     * Closes the connection.
     * 
     */
    public void close() {
        // Each close has its own catch so a failure on one resource does not stop the others from
        // being closed.
        if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException ex) {
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ex) {
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
            }
        }
        reset();
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String toString() {
        String str = "not initialized";
        if (socket != null) {
            str = socket.toString();
        }
        return str;
    }
}
