/*
 * Static helpers: a cached user agent built from the platform and the app's package version,
 * manifest meta-data lookup, one lazily built Gson that the JSON helpers go through, JSON parsing
 * that returns null for most bad input, a bounded random number, and WebView setup.
 * configureWebView installs a WebViewClient whose link routing loads only hosts in allowedDomains
 * inside the WebView, passes tel and mailto links to the system, and hands every other link to
 * openExternalBrowser.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * PoppersUtils
 */

public class PoppersUtils {
    private static final String TAG = "pop_" + PoppersUtils.class.getSimpleName();

    /**
     * Built once by getUserAgent and reused for the life of the process.
     */
    private static String userAgent;
    private static Random random = new Random();
    private static Gson gson;

    /**
     * Matched case-insensitively against a link's host in handleUrl, either exactly or as a parent
     * domain.
     */
    static final String[] allowedDomains = {"content-host.example", "media-host.example", "short-host.example"};

    /**
     * Builds user agent string in the following format:
     * Android/OS ver. code[/OS full build][ Manufacturer][/Product name][ app_version/app_version_name/app_version_code]
     *
     * @param ctx  Android application or activity context
     * @return user agent string
     */
    @NonNull
    public static String getUserAgent(@NonNull final Context ctx) {
        // After the first call the cached value is returned whatever context is passed, so the app
        // version comes from the first caller's package.
        if (userAgent != null) {
            return userAgent;
        }

        // Example: SDK 30, release 11, manufacturer Maker, model M1 and app 1.2 with code 12 give
        // Android/30/11 Maker/M1 app_version/1.2/12; an empty build field drops its separator too.
        final StringBuilder buffer = new StringBuilder();

        buffer.append("Android");

        // Android/OS ver. code
        buffer.append("/");
        buffer.append(Integer.toString(Build.VERSION.SDK_INT));

        // [/OS full build]
        if (!TextUtils.isEmpty(Build.VERSION.RELEASE)) {
            buffer.append("/");
            buffer.append(Build.VERSION.RELEASE);
        }

        // [ Manufacturer]
        if (!TextUtils.isEmpty(Build.MANUFACTURER)) {
            buffer.append(" ");
            buffer.append(Build.MANUFACTURER);
        }

        // [/Product name]
        if (!TextUtils.isEmpty(Build.MODEL)) {
            buffer.append("/");
            buffer.append(Build.MODEL);
        }

        appendAppVersion(ctx, buffer);

        userAgent = buffer.toString();
        return userAgent;
    }

    @NonNull
    private static StringBuilder appendAppVersion(@NonNull final Context ctx,
                                                  @NonNull final StringBuilder buffer) {
        // [ app_version/app_version_name/app_version_code]
        if (ctx != null) {
            // A null context or an empty package name leaves the buffer unchanged; a null
            // versionName is appended as the text null.
            try {
                final String packageName = ctx.getPackageName();
                if (!TextUtils.isEmpty(packageName)) {
                    final PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
                    final String versionName = pinfo.versionName;
                    final int versionCode = pinfo.versionCode;
                    buffer.append(" app_version/");
                    buffer.append(versionName);
                    buffer.append("/");
                    buffer.append(versionCode);
                }
            } catch (PackageManager.NameNotFoundException nnfe) {
                // version info is left out
            }
        }

        return buffer;
    }

    /**
     * Get application meta data stored in application manifest file.
     *
     * @param ctx Application context
     * @param key Meta data key
     * @return value for meta data
     */
    @Nullable
    public static String getMetaData(@NonNull Context ctx, @NonNull String key) {
        String value = null;
        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            value = bundle != null ? bundle.getString(key) : null;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup failure is swallowed and null returned, the same as for an absent key.
            e.toString();
        }

        return value;
    }

    @NonNull
    public static Gson getGson() {
        // The lock is taken only while gson is still null; the inner check stops two first callers
        // from both building one.
        if (gson != null) {
            return gson;
        }
        synchronized(PoppersUtils.class) {
            if (gson == null) {
                // LOWER_CASE_WITH_UNDERSCORES maps a field named myField to the JSON key my_field.
                // Pretty printing adds newlines and indentation to toJson output.
                GsonBuilder gsonBuilder = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                gsonBuilder.setPrettyPrinting();
                gson = gsonBuilder.create();
            }
        }
        return gson;
    }

    @Nullable
    public static <T> T fromJson(@NonNull String jsonString, @NonNull Class<T> clazz) {
        T result = null;
        try {
            // Only syntax errors become null here; empty input also yields null from Gson, while
            // other Gson exceptions still propagate.
            result = getGson().fromJson(jsonString, clazz);
        } catch (JsonSyntaxException ignored) {
        }
        return result;
    }

    @NonNull
    public static String toJson(@NonNull Object src) {
        return getGson().toJson(src);
    }

    @Nullable
    public static JsonObject parseObject(@NonNull String in) {
        JsonObject jObject = null;
        if (in != null) {
            try {
                JsonParser parser = new JsonParser();
                JsonElement element = parser.parse(in);
                jObject = element.getAsJsonObject();
                // JSON that is not an object (an array, a value, or nothing) gives null too.
            } catch (JsonParseException | IllegalStateException parseException) {
            }
        }
        return jObject;
    }

    @Nullable
    public static JsonArray parseArray(@NonNull String in) {
        JsonArray jArray = null;
        if (in != null) {
            try {
                JsonParser parser = new JsonParser();
                JsonElement element = parser.parse(in);
                // An object, a primitive or empty input makes getAsJsonArray throw
                // IllegalStateException, which becomes null.
                jArray = element.getAsJsonArray();
            } catch (JsonParseException | IllegalStateException parseException) {
            }
        }
        return jArray;
    }

    @Nullable
    public static List<String> parseStringList(@NonNull String json) {
        // Null, empty or invalid JSON gives null.
        if (json == null) {
            return null;
        }
        JsonArray array;
        try {
            array = getGson().fromJson(json, JsonArray.class);
        } catch (JsonParseException ex) {
            // invalid data
            return null;
        }
        // Gson gives null, not an error, for "", blank text and the literal null.
        if (array == null) {
            return null;
        }
        final List<String> resultList = new ArrayList<>();
        for (JsonElement element : array) {
            // Primitives turn into text, so ["a",1,true] gives a, 1 and true; an object or JSON
            // null element throws from getAsString, and that is not caught here.
            resultList.add(element.getAsString());
        }
        return resultList;
    }

    public static int randomUpTo(final int upperBounds) {
        // nextInt excludes its bound, so the +1 makes upperBounds reachable: 5 gives 0 through 5.
        // A negative argument, or Integer.MAX_VALUE overflowing to a negative bound, makes nextInt
        // throw IllegalArgumentException.
        return random.nextInt(upperBounds+1);
    }

    /**
     * Open the link in external browser (switching away from app).
     *
     * @return true if the link was successfully traversed, false otherwise
     */
    public static boolean openExternalBrowser(@NonNull Uri uri, @NonNull Context context) {
        // Any exception from startActivity, such as no app able to take the link, gives false
        // instead of propagating.
        boolean handled = true;
        try {
            Intent openLinkIntent = new Intent(Intent.ACTION_VIEW);
            // CATEGORY_BROWSABLE limits the match to activities that accept links opened from a
            // browser.
            openLinkIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            openLinkIntent.setData(uri);
            context.startActivity(openLinkIntent);
        } catch (Exception e) {
            handled = false;
        }
        return handled;
    }

    /**
     * Configures Web View to behave properly with Poppers.
     *
     * @param wv instance of WebView
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void configureWebView(@NonNull WebView wv) {
        WebSettings webSettings = wv.getSettings();

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);

        webSettings.setGeolocationEnabled(true);

        webSettings.setJavaScriptEnabled(true);
        wv.setHorizontalScrollBarEnabled(false);

        // Both overloads feed handleUrl; the WebResourceRequest one is called on API 24 and later,
        // the String one on older releases.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(Uri.parse(url), view.getContext());
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl(), view.getContext());
            }

            private boolean handleUrl(@Nullable Uri uri, @NonNull final Context context) {
                // The result is inverted at the end, because true from shouldOverrideUrlLoading
                // stops the WebView loading the URL itself.
                boolean handled = uri != null;
                if (handled) {
                    // tel and mailto go to the system and are always reported as consumed, even
                    // when no app could take them.
                    if ("tel".equals(uri.getScheme()) || "mailto".equals(uri.getScheme())) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(uri);
                            context.startActivity(intent);
                        } catch (Exception e) {
                        }
                        return true;
                    }
                    boolean openInAppManner = false;
                    String host = uri.getHost();
                    for (String domain : allowedDomains) {
                        // For a listed domain d, both d and x.d match but xd does not, because the
                        // suffix check includes the leading dot.
                        if (host != null && (host.equalsIgnoreCase(domain)
                                || host.toLowerCase(java.util.Locale.US).endsWith("." + domain))) {
                            openInAppManner = true;
                            break;
                        }
                    }
                    // Example: a host outside the list opens externally and sets handled false, so
                    // true is returned and the WebView stays on its page; a listed host keeps
                    // handled true and returns false, loading in place. A null URI also returns
                    // true.
                    if(!openInAppManner) {
                        // open links leading outside the app in external browser
                        openExternalBrowser(uri, context);
                        handled = false;
                    }
                }
                // Return false here if you are handling links to load them allowed domains inside your WebView (not launching browser-app)
                return !handled;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // nothing to do
            }
        });
    }
}
