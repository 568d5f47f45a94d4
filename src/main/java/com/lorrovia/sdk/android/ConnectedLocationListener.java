/*
 * Success also carries an exception object, so test for a null location or a non-zero code, not
 * for a null exception.
 */
package com.lorrovia.sdk.android;

import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.Location;

/**
 * Receives the location seen through the tunnel once a connection is up: the location with a code-0
 * exception, or null with the lookup's error.
 */
public interface ConnectedLocationListener {

    void onConnectedLocation(Location location, AtomException exception);
}
