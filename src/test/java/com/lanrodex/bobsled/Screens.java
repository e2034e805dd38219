package com.lanrodex.bobsled;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts activities under Robolectric the way the system does, follows the ones they start,
 * and saves pictures of what they show.
 */
public final class Screens
{
    private Screens()
    {
    }

    /** Starts an activity from its intent, through onCreate, onStart, onResume and the first layout. */
    public static Activity start(Intent intent)
    {
        try
        {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static Activity start(Class<? extends Activity> cls)
    {
        return start(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /**
     * Lets the main looper run for the given time, then waits (up to ten seconds) for work on other threads
     * to ask for an activity, and starts the one that was asked for last, if any.
     */
    public static Activity next(long millis)
    {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        long end = System.currentTimeMillis() + 10000;
        Intent next = lastStarted();
        while (next == null && System.currentTimeMillis() < end)
        {
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                break;
            }
            ShadowLooper.idleMainLooper();
            next = lastStarted();
        }
        return next == null ? null : start(next);
    }

    private static Intent lastStarted()
    {
        Intent last = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
        {
            last = i;
        }
        return last;
    }

    /** Draws the activity's window into a PNG file. */
    public static File picture(Activity activity, String name) throws IOException
    {
        View decor = activity.getWindow().getDecorView();
        int width = 480;
        int height = 800;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
