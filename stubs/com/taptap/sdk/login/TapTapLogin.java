// Stand-in for the TapTap login SDK: no sign-in flow; no one is signed in unless a test sets the account.
package com.taptap.sdk.login;

public class TapTapLogin {

    /** The signed-in account; null, and only a test's own code sets it. */
    public static TapTapAccount currentAccount;

    public static TapTapAccount getCurrentTapAccount() {
        return currentAccount;
    }
}
