package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;

import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.lanrodex.bobsled.R;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public final class AppUtils {

    static {
        new StringBuilder("app_").append(AppUtils.class.getSimpleName());
    }

    /**
     * Both lookup maps are built on first use and kept as static state afterwards.
     */
    private static HashMap<String, String> soundFiles;

    private static HashMap<String, String> emojiSounds;

    /**
     * Returns date/time that you'd see on the Messages App, highest-granularity level.
     *
     * @param epoch   The epoch to format.
     * @param context A context
     * @return the formatted message time.
     */
    public static String formatMessageTime(long epoch, Context context) {
        long now = System.currentTimeMillis();
        // Today shows time only, a gap of 1 shows yesterday's label, and 2 to 6 show the weekday
        // name. Anything else shows an abbreviated date, with the year only outside the current
        // year.
        if (DateUtils.isToday(epoch)) {
            return DateUtils.formatDateTime(context, epoch, DateUtils.FORMAT_SHOW_TIME);
        }
        int gap = ClientUtils.daysBetween(now, epoch);
        if (gap == 1) {
            return context.getString(R.string.app_label_yesterday);
        }
        if (gap >= 2 && gap <= 6) {
            return ClientUtils.dayOfWeekName(epoch);
        }

        return ClientUtils.isSameYear(now, epoch) ?
                DateUtils.formatDateTime(context, epoch, DateUtils.FORMAT_ABBREV_MONTH) :
                DateUtils.formatDateTime(context, epoch, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * Returns display text for typing users following the rules:
     * 1 - Single conversation: the single typing text.
     * 2 - Group conversation, one user typing: that user's name in the group text.
     * 3 - Group conversation, two or more typing: the count in the group text.
     *
     * @param resources                 The {@link Resources} for text lookup.
     * @param currentConversation       The {@link Conversation} in which the users are typing.
     * @param typingUsersInConversation The list of users that are currently typing.
     * @return The text to display for the Conversation typing users indicator.
     */
    public static String getTypingText(
            Resources resources,
            Conversation currentConversation,
            List<TypingUser> typingUsersInConversation) {
        // Null and empty lists both return null, meaning there is no indicator text.
        if (typingUsersInConversation == null) {
            return null;
        }
        int typingUsersCount = typingUsersInConversation.size();
        if (typingUsersCount == 0) {
            return null;
        }

        // A one-to-one conversation ignores the count and names no one.
        if (!currentConversation.group) {
            return resources.getString(R.string.app_typing_single);
        }

        switch (typingUsersCount) {
            case 1:
                // Returns null when the typing user is not found among the conversation's
                // contacts.
                Contact singleContact = currentConversation.findContact(typingUsersInConversation.get(0).userId);
                return singleContact != null ?
                        String.format(resources.getString(R.string.app_typing_group_one), singleContact.getDisplayName()) :
                        null;
            default:
                // The count is passed as an int, so this string resource needs an integer
                // placeholder.
                return String.format(resources.getString(R.string.app_typing_group_multi), typingUsersCount);
        }
    }

    /**
     * Formats the timestamp into, "Today 3:45pm" and so on.
     *
     * @param epoch     The epoch to format.
     * @param resources resources
     * @return the formatted message time.
     */
    public static String formatFullTimestamp(long epoch, Resources resources, Context context) {
        StringBuilder timestamp = new StringBuilder();

        long now = System.currentTimeMillis();


        if (DateUtils.isToday(epoch)) {
            timestamp.append(resources.getString(R.string.app_label_today));
        } else {
            int gap = ClientUtils.daysBetween(now, epoch);
            if (gap == 1) {
                timestamp.append(resources.getString(R.string.app_label_yesterday));
            } else if (gap >= 2 && gap <= 6) {
                timestamp.append(ClientUtils.dayOfWeekName(epoch));
            } else {
                timestamp.append(ClientUtils.isSameYear(now, epoch)
                        ? DateUtils.formatDateTime(context, epoch, DateUtils.FORMAT_ABBREV_MONTH)
                        : DateUtils.formatDateTime(context, epoch, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR));
            }
        }
        // Time is appended in every branch, e.g. "Yesterday 3:45 PM".
        timestamp.append(" ").append(DateUtils.formatDateTime(context, epoch, DateUtils.FORMAT_SHOW_TIME));

        return timestamp.toString();
    }

    public static float dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Scales by densityDpi / 160; e.g. 10dp at 480 dpi is 10 * 3 = 30px.
        return dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Returns a regex for searching: contains all parts, if any of the parts do *not * appear, then it fails
     */
    public static Pattern buildSearchPattern(String searchText) {
        // searchText must not be null. Blank input splits to one empty term, and that pattern
        // matches any text.
        String trim = searchText.toString().trim();
        String[] searchStrings = trim.split("\\s+");
        //cool regex: for space separated strings, uses zero-length lookahead assertion
        //to make sure all space-separated terms must be matched
        StringBuilder searchPattern = new StringBuilder();
        for (String s : searchStrings) {
            // Quoting makes regex characters literal, and the lookaheads let the terms appear in
            // any order. "ann smi" gives (?=.*\Qann\E)(?=.*\Qsmi\E), which finds "Smith, Ann". The
            // pattern is zero-width, so use find(): matches() fails on any non-empty text.
            searchPattern.append("(?=.*").append(Pattern.quote(s)).append(")");
        }
        return Pattern.compile(searchPattern.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /**
     * Regex for searching phone numbers: punctuation and whitespace are stripped from the search text,
     * which must then be digits with an optional leading plus.
     */
    public static Pattern buildPhonePattern(String searchText) {
        // Strips punctuation and whitespace but not "+", which is a symbol. "+1 (555) 123-4567"
        // becomes "+15551234567", and anything else left over, such as letters, gives null.
        String trim = searchText.replaceAll("\\p{P}|\\s+", "");
        Pattern searchPattern = null;
        if (!TextUtils.isEmpty(trim) && trim.matches("\\+?\\d+")) {
            searchPattern = Pattern.compile(Pattern.quote(trim), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }
        return searchPattern;
    }

    /**
     * Returns the sound file for the first known emoji pair contained in the input, or null.
     */
    public static String getEmojiSound(String input) {

        if (TextUtils.isEmpty(input)) {
            return null;
        }

        // HashMap iteration order is unspecified, so when the input holds several keys, which
        // sound is returned is not fixed.
        if (emojiSounds == null) {
            emojiSounds = new HashMap<>();

            emojiSounds.put("\ud83d\udca8\ud83d\udca9", "f2.caf");

            emojiSounds.put("\ud83d\udca8\ud83d\udca8", "mfx00.caf");
            emojiSounds.put("\ud83d\udca4\ud83d\udca4", "mfx01.caf");
            emojiSounds.put("\ud83d\udca6\ud83d\udca6", "mfx02.caf");
            emojiSounds.put("\ud83d\udca9\ud83d\udca9", "mfx03.caf");

            emojiSounds.put("\u23f0\u23f0", "mfx04.caf");
            emojiSounds.put("\u231a\u231a", "mfx05.caf");
            emojiSounds.put("\u231b\u231b", "mfx05.caf");
            emojiSounds.put("\u23f3\u23f3", "mfx05.caf");
        }

        for (String emojiSound : emojiSounds.keySet()) {
            if (input.contains(emojiSound)) {
                return emojiSounds.get(emojiSound);
            }
        }

        return null;
    }

    /**
     * Maps names from getEmojiSound to .ogg asset paths; unknown names give null. "f2.caf" and
     * "mfx03.caf" share "mfx/mfx03.ogg".
     */
    public static String getSoundFile(String sound) {
        if (TextUtils.isEmpty(sound)) {
            return null;
        }

        if (soundFiles == null) {
            soundFiles = new HashMap<>();
            soundFiles.put("f2.caf", "mfx/mfx03.ogg");

            soundFiles.put("mfx00.caf", "mfx/mfx00.ogg");
            soundFiles.put("mfx01.caf", "mfx/mfx01.ogg");
            soundFiles.put("mfx02.caf", "mfx/mfx02.ogg");
            soundFiles.put("mfx03.caf", "mfx/mfx03.ogg");

            soundFiles.put("mfx04.caf", "mfx/mfx04.ogg");
            soundFiles.put("mfx05.caf", "mfx/mfx05.ogg");
        }

        return soundFiles.get(sound);
    }

    /**
     * open the app settings page
     */
    public static void openAppSettings(Context context) {
        if (context == null) return;
        Intent i = new Intent();
        // This action expects a "package:<name>" data URI to open that app's details screen.
        i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK is required when the context is not an Activity, e.g. the application context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Failures are swallowed, e.g. when no activity handles the intent.
        try {
            context.startActivity(i);
        } catch (Exception e) {
            new StringBuilder().append("cannot open settings page: ").append(e.getMessage());
        }
    }

    /**
     * Returns version information
     */
    @NonNull
    public static String getAppVersionInfo(@NonNull Context context) {
        // Stays "ERROR" if the package lookup fails. On success it reads like "1.2.3 - 45".
        String versionInfo = "ERROR";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionInfo = pInfo.versionName + " - " + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // squelch
        }
        String appName = context.getString(R.string.idtm_app_name);
        return String.format(context.getString(R.string.app_more_version), appName, versionInfo);
    }

    @NonNull
    public static String getDeviceInfo() {
        // e.g. "Android, sdk_version=23, os_version=6.0, manufacturer=..., model=..."; empty build
        // fields are left out.
        StringBuilder info = new StringBuilder();
        info.append("Android");
        info.append(", sdk_version=").append(Integer.toString(Build.VERSION.SDK_INT));
        if (!TextUtils.isEmpty(Build.VERSION.RELEASE)) {
            info.append(", os_version=").append(Build.VERSION.RELEASE);
        }
        if (!TextUtils.isEmpty(Build.MANUFACTURER)) {
            info.append(", manufacturer=").append(Build.MANUFACTURER);
        }
        if (!TextUtils.isEmpty(Build.MODEL)) {
            info.append(", model=").append(Build.MODEL);
        }
        return info.toString();
    }
}
