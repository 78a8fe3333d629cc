// Stand-in for the SecureKeys library's hidden key store. This copy holds no keys: every name
// gives back an empty string, and nothing is decoded.
package com.u.securekeys;

public final class SecureEnvironment {

    private SecureEnvironment() {
    }

    public static String a(String name) {
        return "";
    }
}
