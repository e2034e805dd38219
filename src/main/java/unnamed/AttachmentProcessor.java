package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;

import com.obnezo.sdk.data.MessageAttachment;

/**
 * This class can be used to process downloaded message attachments. Usually, this class is overridden
 * and new functionality is placed inside a process method.
 */
public abstract class AttachmentProcessor {
    private Context appContext;

    /**
     * Stores the application context. getContext returns null before init and after onDestroy.
     */
    public final void init(final @NonNull Context context) {
        appContext = context.getApplicationContext();
    }

    public Context getContext() {
        return appContext;
    }

    public abstract void process(MessageAttachment attachment);

    public void onDestroy() {
        appContext = null;
    }
}
