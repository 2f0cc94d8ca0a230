// Stand-in for com.facebook.android.DialogError (Facebook SDK 3.x legacy API): the error a
// Facebook dialog reports. The stand-in sign-in never fails this way, so nothing creates one.
package com.facebook.android;

public class DialogError extends Throwable {
}
