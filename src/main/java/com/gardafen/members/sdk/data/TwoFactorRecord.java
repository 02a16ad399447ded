/*
 * Adds no columns or logic. It only gives the credential table's rows a second class to be read
 * through, sharing CredentialRecord's columns.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.annotation.Table;

/**
 * The stored credential read for its two-factor token: the token ApiClient.saveCredentials keeps on
 * the credential row, which the login screen sends back as two_factor_token. Same table as
 * CredentialRecord.
 */
@Table(name = "Credentials")
public class TwoFactorRecord extends CredentialRecord {
    public TwoFactorRecord() {
        super();
    }
}
