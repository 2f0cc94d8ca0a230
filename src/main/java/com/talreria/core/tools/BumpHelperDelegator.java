/*
 * Forwards two calls to an optional helper class loaded by name through reflection, so this code
 * compiles and runs without that class. Each call looks up the class, creates a new instance
 * through its public no-argument constructor, finds the method by exact parameter types, and
 * invokes it. A missing class, or any other failure, is logged and nothing else happens.
 */
package com.talreria.core.tools;

import android.app.Activity;
import android.content.Intent;

import com.talreria.core.BaseAppActivityFragmentHelper;

import java.lang.reflect.Method;

public class BumpHelperDelegator {
    private final static String TAG ="BumpHelperDelegator";

    public static void bumpLinkClicked(BaseAppActivityFragmentHelper baseAppActivityHelper, Activity mActivity, String contentListId){

        Class<?> bumpHelperClass;
        try {
            // Looked up on every call, with no caching. ClassNotFoundException here means the
            // helper is not present, which is logged and otherwise ignored.
            bumpHelperClass = Class.forName("com.bump.api.BumpHelper");
            Object bumpHelper = bumpHelperClass.getConstructor().newInstance();
            // The parameter types must match the helper's declaration exactly, or getMethod throws
            // NoSuchMethodException and the second catch logs it.
            Method bumpLinkClickedMethod = bumpHelperClass.getMethod("bumpLinkClicked",
                    new Class[]{BaseAppActivityFragmentHelper.class, Activity.class, String.class});
            bumpLinkClickedMethod.invoke(bumpHelper, baseAppActivityHelper, mActivity, contentListId);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "No bumpHelper class - do nothing", e);
        } catch (Exception e) {
            // Also catches exceptions thrown inside the invoked method, which reach here wrapped
            // in InvocationTargetException.
            Log.e(TAG, "trying to invoke bumpLinkClicked operation failed", e);
        }
    }

    public static void onActivityResult(Activity mActivity, int requestCode, int resultCode, Intent data) {
        Class<?> bumpHelperClass;
        try {
            bumpHelperClass = Class.forName("com.bump.api.BumpHelper");
            Object bumpHelper = bumpHelperClass.getConstructor().newInstance();
            Method onActivityResultMethod = bumpHelperClass.getMethod("onActivityResult",
                    new Class[]{Activity.class, Integer.TYPE, Integer.TYPE, Intent.class});
            onActivityResultMethod.invoke(bumpHelper, mActivity, requestCode, resultCode, data);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "No bumpHelper class - do nothing ", e);
        } catch (Exception e) {
            Log.e(TAG, "trying to invoke onActivityResult operation failed", e);
        }
    }
}
