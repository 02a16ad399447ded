// A stand-in for the QuickBlox SDK's Performer: a prepared request to the QuickBlox service. No
// QuickBlox service is available, so nothing performs one.
package com.quickblox.core.server;

public interface Performer<T> {
}
