/*
 * Empty interface with no members.
 */
package com.alrilio.japi.marker;

public interface Marker {
    
}
