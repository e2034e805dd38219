/*
 * Stand-in for the Facebook Android SDK's com.facebook.android.AsyncFacebookRunner: runs a
 * Facebook object's Graph request or sign-out on a worker thread and hands the raw answer to a
 * RequestListener (callers parse it with Util.parseJson). The answers come from the stand-in
 * Facebook service (FacebookStandIn).
 */
package com.facebook.android;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
    private final Facebook fb;

    public AsyncFacebookRunner(Facebook fb) {
        this.fb = fb;
    }

    public void request(final String graphPath, final RequestListener listener) {
        run(() -> fb.request(graphPath), listener);
    }

    public void logout(final Context context, final RequestListener listener) {
        run(() -> fb.logout(context), listener);
    }

    /** A call to the stand-in Facebook service that answers raw text. */
    private interface Call {
        String answer() throws IOException;
    }

    /** Makes the call on a worker thread and hands its answer, or the failure, to the listener. */
    private static void run(final Call call, final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    listener.onComplete(call.answer(), null);
                }
                catch (FileNotFoundException e) {
                    listener.onFileNotFoundException(e, null);
                }
                catch (MalformedURLException e) {
                    listener.onMalformedURLException(e, null);
                }
                catch (IOException e) {
                    listener.onIOException(e, null);
                }
            }
        }.start();
    }

    public static interface RequestListener {
        public void onComplete(String response, Object state);

        public void onIOException(IOException e, Object state);

        public void onFileNotFoundException(FileNotFoundException e, Object state);

        public void onMalformedURLException(MalformedURLException e, Object state);

        public void onFacebookError(FacebookError e, Object state);
    }
}
