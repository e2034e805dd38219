package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.AppResponse;
import com.obnezo.sdk.data.ServiceError;
import com.obnezo.sdk.service.MessagingService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base for all service handlers. handleMessage records busy, what and payload around
 * processMessage, which HandlerManager reads to route sync and refresh work.
 */
public abstract class ServiceHandler extends Handler {

    public MessagingService service;

    private void setState(boolean isBusy, int what, Object payload) {
        busy = isBusy;
        currentPayload = payload;
        currentWhat = what;
    }

    boolean busy;
    // reference to the manager
    public HandlerManager manager;
    // payload of the message being processed
    Object currentPayload;
    int currentWhat;

    public ServiceHandler(MessagingService inService, HandlerManager inManager,
            Looper looper) {
        super(looper);
        this.service = inService;
        this.manager = inManager;
    }

    @Override
    public void handleMessage(Message msg) {
        // The connection is checked before every message on every handler.
        this.service.waitForReady();

        // indicate that we are busy and what we are processing
        setState(true, msg.what, msg.obj);

        // pass through the Message
        processMessage(msg);

        // we are no longer busy
        setState(false, 0, null);
    }


    /**
     * Processes a message passed on through the message loop
     *
     * @param inMsg (android.Message) the message sent onto the handler
     */
    public abstract void processMessage(final Message inMsg);

    /**
     * Gets the context
     *
     * @return (android.content.Context) the context of the service
     */
    public Context getContext() {
        return this.service;
    }

    public void onShutdown() {
        // subclasses may override this
    }

    /**
     * Loads the requested class name
     *
     * @param inClassName (String) the class name to load
     */
    public static Class<?> loadClass(String inClassName) {
        Class<?> clazz = null;
        // check for null
        if (inClassName == null || inClassName.length() == 0) {
            return clazz;
        }

        try {
            clazz = Class.forName(inClassName);
        } catch (ClassNotFoundException cnfe) {
        }

        return clazz;
    }

    /**
     * Sends the error as response, handling a forbidden error
     */
    final void sendResponse(AppRequest req,
            ServiceError error,
            Message msg) {
        sendResponse(req, error, msg, true);
    }

    /**
     * Sends the error as response; a forbidden error is handled
     * by the service when sendViaCallback is set
     */
    final void sendResponse(AppRequest req, ServiceError error, Message msg,
            boolean sendViaCallback) {
        // A forbidden error reports the authentication failure to the service before the response
        // is delivered.
        if (sendViaCallback && error.isForbidden()) {
            this.service.requestShutdown();
        }

        final AppResponse response = new AppResponse(req.serial, error);
        deliver(req, response, msg);
    }

    /**
     * Invoke the general error handler
     *
     * @param req    (com.obnezo.sdk.app.request)
     * @param reason (String) the reason forthe error
     */
    final void sendError(AppRequest req, Message msg, String reason) {
        // Uses a forbidden error with the callback, so this also triggers the service's
        // authentication failure handling.
        sendResponse(req, ServiceError.createForbidden(reason), msg);
    }

    /**
     * Invoke the general error handler, but don't
     * do anything else.
     *
     * @param req    (com.obnezo.sdk.app.request)
     * @param reason (String) the reason forthe error
     */
    final void sendSilentError(AppRequest req, Message msg, String reason) {
        // A conflict error without the authentication callback.
        sendResponse(req, ServiceError.createConflict(reason), msg, false);
    }

    /**
     * Handles the standard error handler
     *
     * @param req
     * @param msg
     * @param ex
     */
    final void sendInternalError(AppRequest req, Message msg, Throwable ex) {
        new StringBuilder("handleFailedInternalError: ").append(ex);
        sendResponse(req, ServiceError.createFromThrowable(ex), msg, false);
    }

    /**
     * Handles the standard error handler
     *
     * @param req
     * @param reason
     */
    final void sendFailure(AppRequest req, Message msg, String reason) {
        sendResponse(req, ServiceError.createUnauthorized(reason), msg, false);
    }

    final void sendServiceError(AppRequest req, Message msg, String reason) {
        sendResponse(req, ServiceError.createUnprocessable(reason), msg, false);
    }

    /**
     * Handles the standard success handler
     *
     * @param req (com.obnezo.sdk.app.request)
     * @param msg (android.Message)
     */
    static void sendSuccess(final AppRequest req, Message msg) {
        // create a response message
        final AppResponse res = new AppResponse(req.serial);
        // add any client reference id
        Bundle b = msg.getData();
        if (b != null && b.containsKey("key_client_ref_id")) {
            res.extras.putString("key_client_ref_id",
                    b.getString("key_client_ref_id"));
        }

        // deliver the message
        deliver(req, res, msg);
    }

    /**
     * Delivers the message
     *
     * @param req (com.obnezo.sdk.app.request)
     * @param res (com.obnezo.sdk.app.response)
     * @param msg (android.os.Message)
     */
    static void deliver(final AppRequest req,
            AppResponse res,
            Message msg) {

        // get the bundle
        Bundle b = msg.getData();
        // Nothing is delivered without a replyTo. The response is put into the request's data
        // bundle and sent with the response code.
        if (req.replyTo != null && b != null) {
            // add this into the bundle
            b.putParcelable("int_appresponse", res);

            req.replyTo.send(res.code, b);
        }
    }

    /**
     * Gets the length of the asset
     *
     * @param uri (String) the asset path
     */
    final long getAssetLength(String uri) throws IOException,
            SecurityException,
            OutOfMemoryError {
        // The descriptor is closed and close errors are ignored. A null descriptor gives 0.
        AssetFileDescriptor fd = service.getAssets().openFd(uri);

        long ret = 0L;
        if (fd != null) {
            ret = fd.getLength();
            try {
                fd.close();
            } catch (IOException ex) {
            }
        }

        // return the length
        return ret;
    }

    /**
     * Reads the whole content into memory. readAllBytes closes the stream.
     */
    final byte[] readContentBytes(String contentUri) throws IOException,
            SecurityException,
            OutOfMemoryError {
        return readAllBytes(openContentStream(contentUri));
    }

    final InputStream openContentStream(String contentUri) throws IOException,
            SecurityException {
        ContentResolver re = this.service.getContentResolver();
        Uri uri = Uri.parse(contentUri);

        return re.openInputStream(uri);
    }

    final boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) this.service.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only an active network that is connected counts.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private static byte[] readAllBytes(InputStream in) throws IOException,
            SecurityException,
            OutOfMemoryError {
        // ContentResolver.openInputStream may return null, which is reported as an IOException
        // here.
        if (in == null) {
            throw new IOException("Inputstream is null");
        }

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            // Copies in 1024-byte chunks. The finally block closes the input even when a read
            // fails.
            byte[] buffer = new byte[1024];
            int read = 0;

            while ((read = in.read(buffer)) != -1) {
                b.write(buffer, 0, read);
            }

        } finally {
            // close the in stream
            in.close();
        }

        return b.toByteArray();
    }

    static void closeQuietly(InputStream closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException io) {
        }
    }
}
