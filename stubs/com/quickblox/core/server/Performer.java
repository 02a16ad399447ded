// A stand-in for the QuickBlox SDK's Performer: a prepared request to the QuickBlox service that
// gives its result when performed.
package com.quickblox.core.server;

import errors.ChatException;

public interface Performer<T> {
    T perform() throws ChatException;
}
