/*
 * Builds an email intent for sending feedback. buildSubject gathers twelve DeviceInfo values in a
 * fixed order, joins them with "; " and wraps them as "Android Feedback (...)". buildIntent puts
 * that subject into an ACTION_SENDTO intent with a mailto address, and the static buildIntent
 * creates a builder and does both steps in one call.
 */
package com.lanrodex.bobsled.datastore;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanrodex.bobsled.util.reporting.DeviceInfo;

import java.util.LinkedList;
import java.util.List;

public class FeedbackBuilder
{
    private final Context mContext;

    public FeedbackBuilder(Context context)
    {
        // Keeps the application context, so a builder never holds on to an Activity.
        mContext = context.getApplicationContext();
    }

    public String buildSubject()
    {
        List<String> info = new LinkedList<String>();

        DeviceInfo devInfo = new DeviceInfo(mContext);
        info.add(devInfo.getApplicationVersion());
        info.add(devInfo.getDeviceBoardName());
        info.add(devInfo.getOsVersion());
        info.add(devInfo.getUserId());
        info.add(devInfo.getDeviceModelName());
        info.add(devInfo.getCarrier());
        info.add(devInfo.getPreferredLang());
        info.add(devInfo.getDeviceLocale());
        info.add(devInfo.getUserCountryCode());
        info.add(devInfo.getMcc());
        info.add(devInfo.getMnc());
        info.add(devInfo.getScreenSize());

        StringBuilder infoBuilder = new StringBuilder();
        for (String entry : info)
        {
            // A separator goes before every entry once the text is non-empty; an empty first entry
            // therefore adds no separator, so entries "" and "x" give "x", not "; x".
            if (infoBuilder.length() != 0)
            {
                infoBuilder.append("; ");
            }

            infoBuilder.append(entry);
        }

        return String.format("Android Feedback (%s)", infoBuilder.toString());
    }

    public Intent buildIntent()
    {
        // SENDTO with a mailto URI is handled by apps that accept mailto links.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:feedback@support.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, buildSubject());

        return emailIntent;
    }

    public static Intent buildIntent(Context context)
    {
        FeedbackBuilder builder = new FeedbackBuilder(context);
        return builder.buildIntent();
    }
}
