/*
 * Holds one public flag, false until a caller sets it.
 */
package com.gardafen.members.sdk.data;

/** How the signed-in user's data is kept: dataInMemory means cached screens are read again from the store when refreshed. */
public class UserData {
    public boolean dataInMemory;
}
