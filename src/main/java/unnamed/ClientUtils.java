package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public final class ClientUtils
{
  private static final Date NO_DATE = new Date();
  private static final String RAND_CHARS = "abcdefABCDEF0123456789";

  private static Random random = new Random();

  public static boolean isDialCharacter(char c)
  {
    return ('0' <= c && c <= '9') || (c == '*') || (c == '#') || (c == '+');
  }

  /**
   * Return true if the timestamps represent the same date(day) without regard to time.
   */
  public static boolean isSameDay(long ts1Millis, long ts2Millis)
  {
    Calendar cal1 = Calendar.getInstance();
    Calendar cal2 = Calendar.getInstance();
    cal1.setTimeInMillis(ts1Millis);
    cal2.setTimeInMillis(ts2Millis);
    return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
        && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
  }

  /**
   * Return true if the timestamps represent the same year.
   */
  public static boolean isSameYear(long ts1Millis, long ts2Millis)
  {
    Calendar cal1 = Calendar.getInstance();
    Calendar cal2 = Calendar.getInstance();
    cal1.setTimeInMillis(ts1Millis);
    cal2.setTimeInMillis(ts2Millis);
    return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
  }

  /**
   * Return the number of days between the two timestamps, non-inclusive of the end day.
   */
  public static int daysBetween(long firstMillis, long secondMillis)
  {
    // Both stamps are cut to their local date in the default time zone first, so the hour of day
    // never counts: Monday 23:00 and Tuesday 01:00 give 1. Argument order does not matter because
    // of abs.
    Calendar cal = Calendar.getInstance();
    Calendar yearMonthDayCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    cal.clear();
    cal.setTimeInMillis(firstMillis);
    yearMonthDayCal.clear();
    yearMonthDayCal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
    long firstDay = yearMonthDayCal.getTimeInMillis();

    cal.clear();
    cal.setTimeInMillis(secondMillis);
    yearMonthDayCal.clear();
    yearMonthDayCal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
    long secondDay = yearMonthDayCal.getTimeInMillis();

    // 86,400,000 ms per day. The quotient is floored to whole days.
    return (int) Math.floor(Math.abs(firstDay - secondDay) / (1000f * 3600f * 24f));
  }

  /**
   * Return UTC formatted ISO 8601 timestamp for the specified millis.
   */
  public static String formatIso8601(long timestamp)
  {
    // A new formatter per call, because SimpleDateFormat instances must not be shared across
    // threads. The result has no milliseconds.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    // The pattern has no zone field, so the literal "Z" is appended. It is only correct because
    // the zone is set to UTC above.
    return sdf.format(new Date(timestamp)) + "Z";
  }

  /**
   * Determine the initials string for the name String. If the name string is null, empty or contains only whitespace
   * characters then the empty String is returned.
   */
  public static String initials(String name)
  {
    // Trimming before the split keeps leading whitespace from producing an empty first word. For
    // example, "  Ada  Lovelace " gives "AL" and "Ada" gives "A". Case is kept as typed.
    name = name == null ? null : name.trim();
    String initials;
    if (TextUtils.isEmpty(name))
    {
      initials = "";
    }
    else
    {
      String[] words = name.split("\\s+");
      String firstName = words[0];
      String lastName = words.length > 1 ? words[words.length - 1] : null;
      StringBuilder sb = new StringBuilder();
      if (!TextUtils.isEmpty(firstName))
      {
        sb.append(firstName.substring(0, 1));
      }
      if (!TextUtils.isEmpty(lastName))
      {
        sb.append(lastName.substring(0, 1));
      }
      initials = sb.toString();
    }
    return initials;
  }

  /**
   * Split the specified String into two levels of string arrays, returning a 2D array of sub-strings.
   */
  public static String[][] splitTwoLevels(String source, String delim1, String delim2)
  {
    if (TextUtils.isEmpty(source) || TextUtils.isEmpty(delim1) || TextUtils.isEmpty(delim2))
    {
      throw new IllegalArgumentException("Source, delim1 an d delim2 may not be null or empty");
    }
    // Both delimiters are regular expressions. String.split drops trailing empty strings, so
    // "a:b;c" with ";" and ":" gives [[a, b], [c]].
    String[] parts = source.split(delim1);
    String[][] result = new String[parts.length][];
    for (int c = 0; c < parts.length; c++)
    {
      result[c] = parts[c].split(delim2);
    }
    return result;
  }

  /**
   * Return the timestamp formatted as yyyyMMdd_HHmmss.
   * <p>
   * This is nice to use for filenames, etc.
   */
  public static String formatTimestamp(long timestamp)
  {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(timestamp);
    // Uses the default time zone and locale, unlike formatIso8601.
    return new SimpleDateFormat("yyyyMMdd_HHmmss").format(c.getTime());
  }

  /**
   * Return the long DOW name for this timestamp e.g. Monday.
   */
  public static String dayOfWeekName(long timestamp)
  {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(timestamp);
    // "cccc" is the full stand-alone day name in the default locale.
    return new SimpleDateFormat("cccc").format(c.getTime());
  }

  /**
   * Return a random bit 0 or 1.
   */
  public static int randomBit()
  {
    return random.nextInt(2);
  }

  /**
   * Generate a random String of alphanumeric characters of 16 characters in length
   */
  public static String randomAlphanumeric()
  {
    StringBuilder sb = new StringBuilder();
    // Holding the lock keeps the 16 draws of one string together.
    synchronized (random)
    {
      for (int i = 0; i < 16; i++)
      {
        // 62 = 10 digits + 26 uppercase + 26 lowercase. For example, 0-9 map to '0'-'9', 10 maps
        // to 'A' and 36 maps to 'a'.
        int r = random.nextInt(62);
        if (r < 10)
        {
          r += (int) '0';
          sb.append((char) r);
        }
        else if (r >= 10 && r < 36)
        {
          r -= 10;
          r += (int) 'A';
          sb.append((char) r);
        }
        else
        {
          r -= 36;
          r += (int) 'a';
          sb.append((char) r);
        }
      }
    }
    return sb.toString();
  }

  /**
   * Convert the String to an array of byte primitive values using UTF-8 encoding
   */
  public static byte[] toUtf8Bytes(String s)
  {
    try
    {
      return s.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      // Falls back to the platform default charset. A null string throws NullPointerException.
      return s.getBytes();
    }
  }

  /**
   * Convert the byte[] to a String using UTF-8 encoding
   */
  public static String fromUtf8Bytes(byte[] bytes)
  {
    try
    {
      return new String(bytes, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      return new String(bytes);
    }
  }

  /**
   * Return the URL with the path prefix for the specified kind (1 = thumbnail, 2 = avatar), or the same URL if it is
   * not an http URL with a path.
   */
  public static String withImageKind(String url, int kind)
  {
    // "http" also matches "https" URLs.
    if (!TextUtils.isEmpty(url) && url.startsWith("http"))
    {
      Uri uri = Uri.parse(url);
      String path = uri.getPath();
      if (!TextUtils.isEmpty(path))
      {
        StringBuilder sb = new StringBuilder(path);
        if (path.startsWith("/avatar"))
        {
          if (kind == 2)
          {
            return url;
          }
          else
          {
            // remove the /avatar prefix
            sb.delete(0, 7);
          }
        }
        else if (path.startsWith("/thumbnail"))
        {
          if (kind == 1)
          {
            return url;
          }
          else
          {
            // remove the /thumbnail prefix
            sb.delete(0, 10);
          }
        }

        // add the kind specific prefix
        switch (kind)
        {
          case 1:
            sb.insert(0, "/thumbnail");
            break;

          case 2:
            sb.insert(0, "/avatar");
            break;
          // Any other kind strips a known prefix and adds none.
          default:
            // no operation
            break;
        }

        Uri.Builder b = uri.buildUpon();
        b.path(sb.toString());
        uri = b.build();
        url = uri.toString();
      }
    }

    return url;
  }

  /**
   * Return the device user agent string that includes version details like:
   * Android/18/4.3/samsung/SM-T217S app_version/1.0.0/1000
   */
  public static String userAgent(Context context)
  {
    StringBuilder result = new StringBuilder("Android");
    result.append("/").append(Integer.toString(Build.VERSION.SDK_INT));

    // Each empty build field is left out together with its separator.
    if (!TextUtils.isEmpty(Build.VERSION.RELEASE))
    {
      result.append("/").append(Build.VERSION.RELEASE);
    }

    if (!TextUtils.isEmpty(Build.MANUFACTURER))
    {
      result.append(" ").append(Build.MANUFACTURER);
    }

    if (!TextUtils.isEmpty(Build.MODEL))
    {
      result.append("/").append(Build.MODEL);
    }

    result = appendAppVersion(context, result);
    return result.toString();
  }

  /**
   * versionCode is deprecated on newer API levels.
   */
  @SuppressWarnings("deprecation")
  private static StringBuilder appendAppVersion(Context context, StringBuilder result)
  {
    if (context != null)
    {
      try
      {
        String packageName = context.getPackageName();
        if (!TextUtils.isEmpty(packageName))
        {
          PackageManager pm = context.getPackageManager();
          // If the package is not found, the result is returned without the app_version part.
          PackageInfo pi = pm.getPackageInfo(packageName, 0);
          String versionName = pi.versionName;
          int versionCode = pi.versionCode;
          result.append(" app_version/").append(versionName).append("/").append(versionCode);
        }
      }
      catch (PackageManager.NameNotFoundException e)
      {
        // no operation
      }
    }
    return result;
  }
}
