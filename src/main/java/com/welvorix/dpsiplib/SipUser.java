/*
 * Holds a SIP username; the public constructor may prepend a two-digit prefix chosen by vendor
 * string, while the package-private one keeps the name as given.
 */
package com.welvorix.dpsiplib;

public class SipUser {
    public static final int MODE_PLAIN = 0;

    public static final int MODE_PREFIXED = 1;

    private final String vendorStlx = "stlx";
    private final String vendorQk600 = "qk600";

    String username = null;

    SipUser(String strUserName) {
        if (strUserName == null) {
            throw new NullPointerException("username is null");
        }

        this.username = strUserName;
    }

    public SipUser(String strUserName, String vendor, int userType) {
        if (strUserName == null) {
            throw new NullPointerException("username is null");
        }

        String strPrefix = "";
        if (vendor.equals(vendorStlx)) {
            strPrefix = "00";
        } else if (vendor.equals(vendorQk600)) {
            strPrefix = "06";
        }

        // Types 0 and 1 both prefix; any other type leaves username null. Example: vendor "qk600",
        // type 1, name "101" gives "06101"; an unknown vendor adds no prefix.
        switch (userType) {
            case 0:
            case 1: {
                this.username = strPrefix + strUserName;
            }
            break;
            default:
                break;
        }
    }

    public String getUsername() {
        return username;
    }
}
