/*
 * Adapts a raw NetworkInterface enumeration so that each element comes out wrapped in a
 * NetworkInterfaceWrapper. Elements are read lazily from the delegate.
 */
package com.alrilio.japi.net;

import java.net.NetworkInterface;
import java.util.Enumeration;

class NetworkInterfaceEnumeration implements Enumeration {

    private final Enumeration delegate;
    NetworkInterfaceEnumeration(Enumeration delegate) {
        this.delegate = delegate;
    }

    public boolean hasMoreElements() {
        return delegate.hasMoreElements();
    }

    public Object nextElement() {
        return new NetworkInterfaceWrapper((NetworkInterface) delegate.nextElement(), null);
    }
}
