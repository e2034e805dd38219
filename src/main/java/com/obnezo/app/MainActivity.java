package com.obnezo.app;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lanrodex.bobsled.R;
import com.obnezo.app.chat.ChatActivity;
import com.obnezo.app.quickswitch.QSItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.BasePermissionActivity;
import unnamed.Emoji;
import unnamed.EmojiSpan;
import unnamed.MainActivityClickListener;
import unnamed.MainQuickSwitchLoadTask;
import unnamed.MessagingManager;
import unnamed.QuickSwitchCallbacks;
import unnamed.QuickSwitchView;
import unnamed.StorageDatabase;

/**
 * The messaging app's main screen: a quick-switch strip of the conversations above three pages
 * (conversations, contacts, more), chosen by swiping or by the tab buttons.
 *
 * It also holds the static helpers shared by the messaging screens and its service layer: the one
 * local store, the app preferences, permissions, the soft keyboard, phone numbers, media files,
 * emojis and search highlighting.
 */
public class MainActivity extends BasePermissionActivity implements QuickSwitchCallbacks {

    /** The quick-switch strip; the conversations page keeps its items current */
    public QuickSwitchView quickSwitchManager;
    ViewPager viewPager;
    ViewGroup tabs;
    MainPagerAdapter pagerAdapter;
    MainQuickSwitchLoadTask conversationTask;
    boolean paused = true;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        quickSwitchManager = new QuickSwitchView(this, (RecyclerView) findViewById(R.id.quick_switch_view), this, false);

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });

        // One tab button per page, in page order.
        tabs = (ViewGroup) findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setOnClickListener(new MainActivityClickListener(pagerAdapter, i));
        }
        selectTab(viewPager.getCurrentItem());
    }

    @NonNull
    @Override
    protected String[] getRequiredPermissions() {
        // The contacts page reads the address book.
        return new String[] { Manifest.permission.READ_CONTACTS };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a session the app starts again at sign-up.
        if (App.restartIfNeeded()) {
            return;
        }
        paused = false;
        // While the app is in the foreground the service keeps its push connection alive and
        // shows who is typing.
        MessagingManager.getInstance().sendForegroundRegistration(true);
        if (conversationTask == null) {
            conversationTask = new MainQuickSwitchLoadTask(this);
            conversationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        MessagingManager.getInstance().sendForegroundRegistration(false);
        if (conversationTask != null) {
            conversationTask.cancel(true);
        }
    }

    final void selectTab(int position) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setSelected(i == position);
        }
    }

    /**
     * Shows the page as if its tab had been chosen.
     */
    public static void simulateListSelect(MainActivity activity, int position) {
        activity.viewPager.setCurrentItem(position);
        activity.selectTab(position);
    }

    /**
     * The conversations loaded by MainQuickSwitchLoadTask, wrapped as the only element of data, go
     * to the quick-switch strip. Ignored while paused.
     */
    public static void onConversationsLoaded(MainActivity activity, List data) {
        if (!activity.paused && data != null) {
            List<QSItem> items = QSItem.fromConversations((List) data.get(0));
            activity.quickSwitchManager.setItems(items);
        }
    }

    public static void clearConversationTask(MainActivity activity) {
        activity.conversationTask = null;
    }

    @Override
    public void onItemSelected(QSItem item, boolean wasDragged) {
        // A tap opens the conversation; a long press only starts a drag.
        if (!wasDragged && !item.placeholder) {
            startActivity(ChatActivity.createIntent(this, item.conversationId, false));
        }
    }

    /**
     * The main screen has no drop target for quick-switch items, so drags end without effect.
     */
    @Override
    public void dragEntered(View dropTarget) {
    }

    @Override
    public void dragExited(View dropTarget) {
    }

    @Override
    public void onItemDropped(View dropTarget, QSItem item) {
    }

    /**
     * The one local store of the process, opened on first use with the application context.
     */
    private static StorageDatabase database;

    /**
     * Emoji categories 1 to 5, keyed by their Unicode text in category order. Each stays null until
     * loadEmojis builds it.
     */
    public static LinkedHashMap<String, Emoji> emojis1;
    public static LinkedHashMap<String, Emoji> emojis2;
    public static LinkedHashMap<String, Emoji> emojis3;
    public static LinkedHashMap<String, Emoji> emojis4;
    public static LinkedHashMap<String, Emoji> emojis5;

    /**
     * Drawable looked up for each code point, 0 for none; filled on first use of each.
     */
    private static final HashMap<Integer, Integer> emojiDrawables = new HashMap<>();

    /**
     * Code point ranges of the five emoji categories: people, nature, objects, places and symbols.
     * An emoji is in a category when the app has a drawable named emoji_<hex code point>.
     */
    private static final int[][][] EMOJI_RANGES = {
            {{0x1F600, 0x1F64F}, {0x263A, 0x263A}, {0x1F466, 0x1F487}, {0x1F44A, 0x1F450}},
            {{0x1F300, 0x1F320}, {0x1F330, 0x1F37F}, {0x1F400, 0x1F43F}, {0x2600, 0x2601}, {0x26C4, 0x26C5}},
            {{0x1F380, 0x1F3FF}, {0x1F488, 0x1F4FF}, {0x1F500, 0x1F53D}, {0x231A, 0x231B}, {0x23E9, 0x23F3}, {0x260E, 0x260E}},
            {{0x1F680, 0x1F6FF}, {0x1F5FB, 0x1F5FF}, {0x26EA, 0x26FD}, {0x2708, 0x2708}},
            {{0x2764, 0x2764}, {0x1F493, 0x1F49F}, {0x2705, 0x27BF}, {0x2190, 0x21FF}, {0x2B05, 0x2B55}, {0x1F191, 0x1F19A}},
    };

    // Storage

    /**
     * Returns the one {@link StorageDatabase}, creating it on first use.
     */
    public static synchronized StorageDatabase getStorageHandler(Context context) {
        if (database == null) {
            database = new StorageDatabase(context.getApplicationContext());
        }
        return database;
    }

    public static StorageDatabase getInstance(Context context) {
        return getStorageHandler(context);
    }

    public static StorageDatabase getDatabase(Context context) {
        return getStorageHandler(context);
    }

    public static StorageDatabase getContactStore(Context context) {
        return getStorageHandler(context);
    }

    public static StorageDatabase getConversationStore(Context context) {
        return getStorageHandler(context);
    }

    public static StorageDatabase getDataStore(Context context) {
        return getStorageHandler(context);
    }

    public static StorageDatabase getTypingStore(Context context) {
        return getStorageHandler(context);
    }

    // Preferences: the app's own file "app_<package>", apart from the messaging SDK's "idtm_<package>"

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("app_" + context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String getPreference(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    /**
     * A null value removes the key. commit writes synchronously.
     */
    public static void putPreference(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    public static String getStringPreference(Context context, String key, String defaultValue) {
        return getPreference(context, key, defaultValue);
    }

    public static void putStringPreference(Context context, String key, String value) {
        putPreference(context, key, value);
    }

    public static void setPreference(Context context, String key, String value) {
        putPreference(context, key, value);
    }

    public static String getSetting(Context context, String key, String defaultValue) {
        return getPreference(context, key, defaultValue);
    }

    public static void putSetting(Context context, String key, String value) {
        putPreference(context, key, value);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreference(context, key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        putPreference(context, key, value);
    }

    // Permissions

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns 1 when the permission is already granted, 2 when it has just been asked for (the
     * activity's onRequestPermissionsResult follows with requestCode), 3 when the app does not
     * declare it in its manifest so it can never be granted, and 0 when there is no activity to
     * ask from.
     */
    public static int requestPermission(Context context, String permission, int requestCode) {
        if (hasPermission(context, permission)) {
            return 1;
        }
        if (!isDeclared(context, permission)) {
            return 3;
        }
        if (!(context instanceof Activity)) {
            return 0;
        }
        ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
        return 2;
    }

    public static int requestPermissionIfNeeded(Context context, String permission, int requestCode) {
        return requestPermission(context, permission, requestCode);
    }

    public static int checkPermission(Context context, String permission, int requestCode) {
        return requestPermission(context, permission, requestCode);
    }

    private static boolean isDeclared(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String declared : info.requestedPermissions) {
                    if (permission.equals(declared)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    // Keyboard and views

    /**
     * Hides the soft keyboard from the activity's focused view, if any.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        hideKeyboard(activity);
    }

    /**
     * Shows the soft keyboard for the activity's focused view.
     */
    public static void setKeyboardVisible(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * The search action closes the keyboard so the filtered list can be seen whole.
     */
    public static void handleSearchAction(Activity activity) {
        hideKeyboard(activity);
    }

    public static void fadeIn(final View view, int duration) {
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(1f).setDuration(duration).setListener(null);
    }

    public static void fadeOut(final View view, int duration) {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
            }
        });
    }

    public static void showAnimated(View view, int duration) {
        fadeIn(view, duration);
    }

    public static void hideAnimated(View view, int duration) {
        fadeOut(view, duration);
    }

    // Phone numbers

    /**
     * True for "+" followed by a country code and a number that libphonenumber accepts, e.g.
     * "+14155552671".
     */
    public static boolean isE164Number(String number) {
        if (TextUtils.isEmpty(number) || !number.matches("\\+[1-9]\\d{1,14}")) {
            return false;
        }
        return isValidPhoneNumber(number);
    }

    public static boolean isValidPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.isValidNumber(util.parse(number, null));
        } catch (NumberParseException e) {
            return false;
        }
    }

    /**
     * Formats an international number ("+" and digits) as E.164, or returns "" when it is not a
     * valid number.
     */
    public static String formatNumber(String number) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber parsed = util.parse(number, null);
            if (util.isValidNumber(parsed)) {
                return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        } catch (NumberParseException e) {
        }
        return "";
    }

    /**
     * Returns the number's national significant digits as seen from the region, or the number
     * unchanged when it cannot be parsed.
     */
    public static String formatNational(String number, String regionCode) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.getNationalSignificantNumber(util.parse(number, regionCode));
        } catch (NumberParseException e) {
            return number;
        }
    }

    /**
     * Returns the region ("US") of the number, parsed with the default region, or null.
     */
    public static String getRegionCode(String number, String defaultRegion) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.getRegionCodeForNumber(util.parse(number, defaultRegion));
        } catch (NumberParseException e) {
            return null;
        }
    }

    // Files and media

    /**
     * The folder of temporary pictures ("temp_pic..." files) that the cache clean task trims.
     */
    public static File getCachedPicturesDir(Context context) {
        File dir = new File(context.getCacheDir(), "pictures");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    /**
     * Saves the bitmap as a temporary PNG picture and returns its file URI, or null on failure.
     */
    public static String uploadImage(Context context, Bitmap image) {
        File dir = getCachedPicturesDir(context);
        if (dir == null) {
            return null;
        }
        File file = new File(dir, "temp_pic" + System.currentTimeMillis() + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!image.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
            return Uri.fromFile(file).toString();
        } catch (IOException e) {
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static File getMediaDir(Context context, String type) {
        File dir = context.getExternalFilesDir(type);
        if (dir == null) {
            dir = new File(context.getFilesDir(), type);
        }
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    /**
     * A new, not yet written, MP4 file for the camera, or null when no folder is available.
     */
    public static Uri createVideoFile(Context context) {
        File dir = getMediaDir(context, Environment.DIRECTORY_MOVIES);
        return dir == null ? null : Uri.fromFile(new File(dir, "VID_" + System.currentTimeMillis() + ".mp4"));
    }

    /**
     * A new, not yet written, file for an audio note, or null when no folder is available.
     */
    public static Uri createAudioNoteUri(Context context) {
        File dir = getMediaDir(context, "audio");
        return dir == null ? null : Uri.fromFile(new File(dir, "AUD_" + System.currentTimeMillis() + ".m4a"));
    }

    /**
     * Asks the media scanner to add the file to the gallery.
     */
    public static void addMediaToGallery(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    /**
     * Width and height of the video at the path, or null when they cannot be read.
     */
    public static Point getVideoSize(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (width == null || height == null) {
                return null;
            }
            int w = Integer.parseInt(width);
            int h = Integer.parseInt(height);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // A portrait recording is stored landscape with a rotation of 90 or 270.
            if ("90".equals(rotation) || "270".equals(rotation)) {
                return new Point(h, w);
            }
            return new Point(w, h);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }

    /**
     * MIME type of a content or file URI: the resolver's answer, else the file extension's.
     */
    public static String getMimeType(Uri uri, Context context) {
        String mimeType = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            mimeType = context.getContentResolver().getType(uri);
        }
        if (mimeType == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (!TextUtils.isEmpty(extension)) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }
        }
        return mimeType;
    }

    /**
     * File path of a file URI, or the data column of a content URI; null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    return index >= 0 ? cursor.getString(index) : null;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    // Search highlighting

    /**
     * A case-insensitive pattern matching any of the space separated terms of the text, or null
     * for blank text.
     */
    public static Pattern createHighlightPattern(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        StringBuilder pattern = new StringBuilder();
        for (String term : text.trim().split("\\s+")) {
            if (pattern.length() > 0) {
                pattern.append("|");
            }
            pattern.append(Pattern.quote(term));
        }
        return Pattern.compile(pattern.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    public static Pattern buildHighlightPattern(String text) {
        return createHighlightPattern(text);
    }

    /**
     * Shows the text in the view with every match of the pattern in bold. A null pattern or text
     * shows the text plain.
     */
    public static void highlight(Pattern pattern, String text, TextView view) {
        if (pattern == null || TextUtils.isEmpty(text)) {
            view.setText(text);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            if (matcher.end() > matcher.start()) {
                spannable.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        view.setText(spannable);
    }

    public static void highlightText(Pattern pattern, String text, TextView view) {
        highlight(pattern, text, view);
    }

    // Emojis

    /**
     * Builds emoji category 1 to 5 from the emoji drawables the app holds.
     */
    public static synchronized void loadEmojis(int category) {
        LinkedHashMap<String, Emoji> emojis = new LinkedHashMap<>();
        for (int[] range : EMOJI_RANGES[category - 1]) {
            for (int codePoint = range[0]; codePoint <= range[1]; codePoint++) {
                int resourceId = findEmojiDrawable(codePoint);
                if (resourceId != 0) {
                    Emoji emoji = new Emoji(codePoint, resourceId);
                    emojis.put(emoji.getUnicode(), emoji);
                }
            }
        }
        switch (category) {
            case 1: emojis1 = emojis; break;
            case 2: emojis2 = emojis; break;
            case 3: emojis3 = emojis; break;
            case 4: emojis4 = emojis; break;
            case 5: emojis5 = emojis; break;
        }
    }

    public static synchronized void ensureEmojisLoaded(int category) {
        LinkedHashMap<String, Emoji> emojis;
        switch (category) {
            case 1: emojis = emojis1; break;
            case 2: emojis = emojis2; break;
            case 3: emojis = emojis3; break;
            case 4: emojis = emojis4; break;
            default: emojis = emojis5; break;
        }
        if (emojis == null) {
            loadEmojis(category);
        }
    }

    /**
     * The drawable R.drawable.emoji_<hex>, e.g. emoji_1f600, or 0 when the app has none.
     */
    private static synchronized int findEmojiDrawable(int codePoint) {
        Integer cached = emojiDrawables.get(codePoint);
        if (cached != null) {
            return cached;
        }
        int resourceId;
        try {
            Field field = R.drawable.class.getField("emoji_" + Integer.toHexString(codePoint));
            resourceId = field.getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            resourceId = 0;
        }
        emojiDrawables.put(codePoint, resourceId);
        return resourceId;
    }

    /**
     * Puts an emoji span of the given size over each emoji of text[start, start + count) that the
     * app has a drawable for. The range first grows to cover any emoji span that touches it.
     */
    public static void replaceEmojis(Context context, Spannable text, int start, int count, float size) {
        if (text == null) {
            return;
        }
        int end = Math.min(text.length(), start + count);
        int i = Math.max(0, start);
        // Spans touching the range are dropped first so repeated edits do not stack them, and the
        // range grows to their ends so their emojis are scanned again.
        for (EmojiSpan old : text.getSpans(start, end, EmojiSpan.class)) {
            i = Math.min(i, text.getSpanStart(old));
            end = Math.max(end, text.getSpanEnd(old));
            text.removeSpan(old);
        }
        while (i < end) {
            int codePoint = Character.codePointAt(text, i);
            int length = Character.charCount(codePoint);
            int resourceId = codePoint > 0xFF ? findEmojiDrawable(codePoint) : 0;
            if (resourceId != 0) {
                int spanEnd = Math.min(end, i + length);
                // A following variation selector (U+FE0F) is covered by the same span.
                if (spanEnd < text.length() && text.charAt(spanEnd) == '\uFE0F') {
                    spanEnd++;
                }
                text.setSpan(new EmojiSpan(context, resourceId, size), i, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                i = spanEnd;
            } else {
                i += length;
            }
        }
    }

    public static void addEmojiSpans(Context context, Spannable text, float size) {
        if (text != null) {
            replaceEmojis(context, text, 0, text.length(), size);
        }
    }

    public static void process(Context context, Spannable text, float size) {
        addEmojiSpans(context, text, size);
    }
}
