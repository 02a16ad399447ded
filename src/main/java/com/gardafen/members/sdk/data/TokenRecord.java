/*
 * ActiveAndroid row with two text columns. The base Model supplies save, delete and the row id,
 * and both tokens stay null until set.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** The stored OAuth token pair (the JWT used as access token and its refresh token). */
@Table(name = "Tokens")
public class TokenRecord extends Model {
    @Column(name = "accessToken")
    public String accessToken;
    @Column(name = "refreshToken")
    public String refreshToken;

    public TokenRecord() {
        super();
    }
}
