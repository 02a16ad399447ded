/*
 * One row of the ActiveAndroid table AuthData, holding a single JSON text column; the no-argument
 * constructor is the one the library calls when it loads a row, and the other fills the column
 * before a save.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** The stored "data" object of the last login (JSON text), sent back in the authentication-data header. */
@Table(name = "AuthData")
public class AuthDataRecord extends Model {
    @Column(name = "authData")
    public String authData;

    public AuthDataRecord() {
        super();
    }

    public AuthDataRecord(String authData) {
        super();
        this.authData = authData;
    }
}
