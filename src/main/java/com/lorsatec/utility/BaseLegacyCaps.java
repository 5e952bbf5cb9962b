package com.lorsatec.utility;

public class BaseLegacyCaps {

    /** True when the password holds printable ASCII only, as a router accepts. */
    public static boolean checkPassword(String password) {
        return password.matches("[\\x20-\\x7E]*");
    }
}
