package com.obnezo.app;

import android.content.Context;
import android.content.Intent;

import unnamed.MessagingManager;
import unnamed.UserService;

/**
 * The session check that the messaging screens make when they resume and when a request failed
 * with a retryable error.
 */
public final class App {

    private App() {
    }

    /**
     * Returns false while a user is signed in (a stored session and a current user). Otherwise
     * the app is started again at LaunchActivity, which leads to sign-up, and true tells the
     * caller to skip its work.
     */
    public static boolean restartIfNeeded() {
        UserService userService = MessagingManager.getConversationHandler();
        if (userService != null && userService.hasSession() && UserService.getCurrentUser() != null) {
            return false;
        }
        Context context = MessagingManager.getInstance().context;
        if (context != null) {
            Intent intent = new Intent(context, LaunchActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
        return true;
    }
}
