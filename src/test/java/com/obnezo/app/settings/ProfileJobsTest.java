package com.obnezo.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.lanrodex.bobsled.R;
import com.obnezo.app.MainActivity;
import com.obnezo.app.login.Accounts;
import com.obnezo.app.media.MediaHandlerActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.MessagingServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    static final String NUMBER = "+358412345678";

    /** Signs in, opens the More tab and its profile entry; gives the profile screen once it shows the user. */
    static ActivityController<ProfileActivity> openProfile() throws Exception {
        Accounts.fresh();
        MessagingServer.createUser(NUMBER, "secret", "Ann", "Lee");
        MainActivity main = Accounts.signIn(NUMBER, "secret");
        Accounts.moreTab(main).findViewById(R.id.top_layout).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
        final EditText firstName = (EditText) profile.get().findViewById(R.id.firstname_input);
        Accounts.await("the user shown", () -> "Ann".equals(firstName.getText().toString()));
        return profile;
    }

    @Test
    public void changeTheName() throws Exception {
        ProfileActivity profile = openProfile().get();
        ((EditText) profile.findViewById(R.id.firstname_input)).setText("Anna");
        profile.findViewById(R.id.action_button).performClick();
        Accounts.await("the name saved", () -> "Name saved.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Anna", MessagingServer.profile(MessagingServer.userId(NUMBER)).get("firstname").getAsString());
    }

    @Test
    public void changeTheAvatarFromAPictureInTheGallery() throws Exception {
        ActivityController<ProfileActivity> controller = openProfile();
        ProfileActivity profile = controller.get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profile.findViewById(R.id.top_avatar_layout).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment choices = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("list_dialog");
        ListView items = (ListView) choices.getDialog().findViewById(R.id.listview);
        items.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(MediaHandlerActivity.class.getName(), pick.getComponent().getClassName());
        controller.pause().stop();

        // The gallery gives a picture to the app's media handler, which hands it back to the profile.
        ActivityController<MediaHandlerActivity> media = Robolectric.buildActivity(MediaHandlerActivity.class, pick).setup();
        Intent gallery = shadowOf(media.get()).getNextStartedActivityForResult().intent;
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        media.pause().stop();
        shadowOf(media.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        media.restart().start().resume();
        Accounts.await("the picture handed back", () -> media.get().isFinishing());
        shadowOf(profile).receiveResult(pick, shadowOf(media.get()).getResultCode(), shadowOf(media.get()).getResultIntent());
        controller.restart().start().resume();
        Accounts.await("the avatar saved", () -> "Picture saved.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(MessagingServer.profile(MessagingServer.userId(NUMBER)).get("avatar_url").getAsString().startsWith("http"));
    }

    @Test
    public void anEmptyFirstNameShowsItsMessage() throws Exception {
        ProfileActivity profile = openProfile().get();
        ((EditText) profile.findViewById(R.id.firstname_input)).setText(" ");
        profile.findViewById(R.id.action_button).performClick();
        assertEquals("Enter your first name.", Accounts.dialog());
        assertEquals("Ann", MessagingServer.profile(MessagingServer.userId(NUMBER)).get("firstname").getAsString());
    }
}
