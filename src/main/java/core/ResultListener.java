/*
 * Callback pair: onSuccess receives the typed result plus an extras Bundle, and onError receives a
 * ChatException.
 */
package core;

import android.os.Bundle;

import errors.ChatException;

public interface ResultListener<T> {
    public void onSuccess(T result, Bundle extras);

    public void onError(ChatException exception);
}
