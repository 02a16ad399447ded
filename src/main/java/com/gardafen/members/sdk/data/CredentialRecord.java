/*
 * One row of the ActiveAndroid table Credentials with four nullable text columns. It has only the
 * no-argument constructor, so the fields are assigned one by one after it is created and before it
 * is saved.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** The stored basic-auth login (user and password, or client id and token) with its refresh and two-factor tokens. */
@Table(name = "Credentials")
public class CredentialRecord extends Model {
    @Column(name = "user")
    public String user;
    @Column(name = "password")
    public String password;
    @Column(name = "refreshToken")
    public String refreshToken;
    @Column(name = "twoFactorToken")
    public String twoFactorToken;

    public CredentialRecord() {
        super();
    }
}
