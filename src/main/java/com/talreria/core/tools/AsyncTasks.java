/*
 * Provides AsyncTask bases whose subclasses record a failure in error and errorMsg during
 * background work. On completion the base logs that failure, and the callback variant then passes
 * the result to its PostExecutor.
 */
package com.talreria.core.tools;

import android.os.AsyncTask;

public class AsyncTasks {

    public interface PostExecutor<T> {
        abstract public void onPostExecute(T result);
    }

    public static abstract class PostExecutorTask<T> extends AsyncTask<Void, Void, T> {

        /**
         * Must be non-null, because onPostExecute calls it unconditionally.
         */
        protected PostExecutor<T> postExecutor;
        protected String TAG = PostExecutorTask.class.getSimpleName();
        protected String errorMsg = "";
        protected Exception error;

        public PostExecutorTask(PostExecutor<T> postExecutor) {
            this.postExecutor = postExecutor;
        }

        @Override
        protected void onPostExecute(T result) {

            // The result is passed on even when an error was recorded. The callback receives
            // whatever the background step returned.
            if (error!=null) Log.d(TAG, errorMsg , error);
            postExecutor.onPostExecute(result);
        }
    }

    public static abstract class VoidTask extends AsyncTask<Void, Void, Void>{

        protected String TAG = VoidTask.class.getSimpleName();
        protected String errorMsg = "";
        protected Exception error;

        @Override
        protected void onPostExecute(Void result) {
            // This variant has no callback, so logging a recorded error is the only completion
            // step.
            if (error != null) {
                Log.d(TAG, errorMsg, error);
            }
        }
    }
}
