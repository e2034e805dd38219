/*
 * Receives delivery responses for a gallery send and removes every pending id that the response
 * carries. If any of those requests was not OK, sendFailed is set. Once pendingIds is empty, the
 * failure flag is reported through sendListener. A retryable error is ignored only when
 * App.restartIfNeeded returns true.
 */
package com.obnezo.app.camera;

import com.obnezo.app.App;
import com.obnezo.sdk.app.AppResponse;

import java.util.Iterator;

import unnamed.ConversationListener;

final class GalleryResponseListener extends ConversationListener {
    private GalleryView galleryView;

    GalleryResponseListener(GalleryView gv) {
        this.galleryView = gv;
    }

    @Override
    public final void onResponse(AppResponse msr) {
        if(!msr.isRetryableError() || !App.restartIfNeeded()) {
            Iterator i = this.galleryView.pendingIds.iterator();

            while(i.hasNext()) {
                Integer code = (Integer)i.next();
                if(msr.hasCode(code.intValue())) {
                    if(!msr.isOk()) {
                        this.galleryView.sendFailed = true;
                    }

                    // Removing through the iterator lets the code drop ids from the same list it
                    // is scanning without a ConcurrentModificationException.
                    i.remove();
                }
            }

            if(this.galleryView.pendingIds.size() == 0) {
                this.galleryView.sendListener.onLoadingChanged(this.galleryView.sendFailed);
            }

        }
    }
}
