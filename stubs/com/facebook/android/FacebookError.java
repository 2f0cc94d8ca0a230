// Stand-in for com.facebook.android.FacebookError (Facebook SDK 3.x legacy API): an error the
// Facebook service reports. The stand-in sign-in never fails this way, so nothing creates one.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
