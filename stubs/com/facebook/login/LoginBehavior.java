/** Stand-in for the Facebook SDK's choice of login UI. */
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK, WEB_ONLY
}
