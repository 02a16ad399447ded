/*
 * One row of the ActiveAndroid table Authentication, holding the authentication_sso JSON as text
 * in one column; the empty constructor serves the library when it loads rows, and the one-argument
 * form sets the column before saving.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** The stored "authentication_sso" object of the last login (JSON text), sent back in the authentication-sso header. */
@Table(name = "Authentication")
public class AuthenticationRecord extends Model {
    @Column(name = "authentication")
    public String authentication;

    public AuthenticationRecord() {
        super();
    }

    public AuthenticationRecord(String authentication) {
        super();
        this.authentication = authentication;
    }
}
