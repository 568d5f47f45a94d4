/*
 * Holds a username and password for VPN login. The setters return the object so calls can be
 * chained, and nothing is checked until validate is called.
 */
package com.lorrovia.sdk.android;

import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.sdk.android.common.Preconditions;

public class VPNCredentials {

    private String username;
    private String password;

    public VPNCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public VPNCredentials setPassword(String password) {
        this.password = password;
        return this;
    }

    public VPNCredentials setUsername(String username) {
        this.username = username;
        return this;
    }


    /**
     * Checks the username before the password, each for null and then for emptiness, tagging every
     * check with the field name and code 5006. The method declares AtomValidationException for a
     * failed check.
     */
    public void validate() throws AtomValidationException {

        Preconditions.Conditions.checkNotNull(username, "username", 5006);
        Preconditions.Conditions.checkNotEmpty(username, "username", 5006);

        Preconditions.Conditions.checkNotNull(password, "password", 5006);
        Preconditions.Conditions.checkNotEmpty(password, "password", 5006);

    }

}
