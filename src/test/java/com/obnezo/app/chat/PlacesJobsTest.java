package com.obnezo.app.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonObject;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.obnezo.app.MainUsers;
import com.obnezo.app.media.MediaChat;
import com.obnezo.app.media.MediaHandlerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.MessagingServer;
import unnamed.MessageStatus;
import unnamed.PayloadType;

@RunWith(RobolectricTestRunner.class)
public class PlacesJobsTest {
    @Test
    public void aPlaceNearbyIsSearchedPickedAndSentIntoTheChat() throws Exception {
        ChatActivity chat = MediaChat.openChatWithBob();
        deviceAt(37.4150, -122.0780);
        chat.findViewById(R.id.attachment_location).performClick();
        ActivityController<MediaHandlerActivity> places = MediaChat.follow(MediaHandlerActivity.class);
        ListView list = (ListView) places.get().findViewById(android.R.id.list);
        MainUsers.await("the places nearby", () -> names(list).equals(Arrays.asList("Computer History Museum", "Shoreline Park")));
        EditText filter = (EditText) places.get().findViewById(R.id.filter_places);
        filter.setText("park");
        filter.onEditorAction(filter.getImeOptions());
        MainUsers.await("the park found", () -> names(list).equals(Arrays.asList("Shoreline Park")));
        MediaChat.picture(places.get(), "places-search");

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        MainUsers.await("the place sent", () -> MessagingServer.messages(MediaChat.conv).size() == 2);
        JsonObject attachment = MessagingServer.messages(MediaChat.conv).get(1).getAsJsonObject("attachment");
        assertEquals("x-idtm/place", attachment.get("content_type").getAsString());
        assertEquals("ref-place-2", attachment.get("url").getAsString());
        MainUsers.await("the places screen closed", () -> places.get().isFinishing());
        MainUsers.await("the place shown sent in the chat", () -> MediaChat.shown(chat).size() == 2
                && MediaChat.shown(chat).get(1).attachment.type == PayloadType.PLACE
                && MediaChat.shown(chat).get(1).status == MessageStatus.SENT);
    }

    @Test
    public void aReceivedPlaceOpensOnTheMapWithItsNameAndAddress() throws Exception {
        ChatActivity chat = MediaChat.openChatWithBob();
        JsonObject place = new JsonObject();
        place.addProperty("content_type", "x-idtm/place");
        place.addProperty("url", "ref-place-5");
        JsonObject message = new JsonObject();
        message.add("attachment", place);
        MessagingServer.postMessage(MainUsers.bob, MediaChat.conv, message);
        MainUsers.await("Bob's place shown", () -> MediaChat.shown(chat).size() == 2);
        MainUsers.await("its row", () -> MediaChat.lastRowView(chat, R.id.place) != null);
        MediaChat.lastRowView(chat, R.id.place).performClick();

        PlaceDetailActivity detail = MediaChat.follow(PlaceDetailActivity.class).get();
        MainUsers.await("the place loaded", () -> "Central Park".equals(text(detail, R.id.place_name)));
        assertEquals("New York, NY, USA", text(detail, R.id.place_address));
        assertEquals(View.GONE, detail.findViewById(R.id.progressbar).getVisibility());
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        MainUsers.await("the map", () -> map[0] != null && map[0].getMarkers().size() == 1);
        assertEquals(40.7829, map[0].getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals(-73.9654, map[0].getCameraPosition().target.longitude, 1e-6);
        assertEquals(15f, map[0].getCameraPosition().zoom, 0f);
        MediaChat.picture(detail, "place-detail");
    }

    @Test
    public void withoutALocationOrAKnownPlaceTheScreensSayWhy() throws Exception {
        ChatActivity chat = MediaChat.openChatWithBob();
        // no fix on the device: the places list says so and searches nothing
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chat.findViewById(R.id.attachment_location).performClick();
        ActivityController<MediaHandlerActivity> places = MediaChat.follow(MediaHandlerActivity.class);
        MainUsers.await("the location error", () -> chat.getString(R.string.app_location_error).equals(MediaChat.toast()));
        assertEquals(0, ((ListView) places.get().findViewById(android.R.id.list)).getCount());

        // a place the server no longer knows
        PlaceDetailActivity detail = (PlaceDetailActivity) Screens.start(
                new Intent(chat, PlaceDetailActivity.class).putExtra("reference_id", "ref-gone"));
        MainUsers.await("the detail error", () -> chat.getString(R.string.app_place_detail_error).equals(MediaChat.toast()));
        assertEquals(View.GONE, detail.findViewById(R.id.detail_view).getVisibility());
    }

    @Test
    public void aPlaceThatFailedToLoadIsShownWhenTheUserComesBack() throws Exception {
        ChatActivity chat = MediaChat.openChatWithBob();
        // the place Bob sends is the next one the server will know, not yet known
        String known = MessagingServer.addPlace("Bryant Park", "New York, NY, USA", 40.7536, -73.9832, "park");
        JsonObject place = new JsonObject();
        place.addProperty("content_type", "x-idtm/place");
        place.addProperty("url", "ref-place-" + (Integer.parseInt(known.substring("place-".length())) + 1));
        JsonObject message = new JsonObject();
        message.add("attachment", place);
        MessagingServer.postMessage(MainUsers.bob, MediaChat.conv, message);
        MainUsers.await("Bob's place shown", () -> MediaChat.shown(chat).size() == 2);
        MainUsers.await("its row", () -> MediaChat.lastRowView(chat, R.id.place) != null);
        MediaChat.lastRowView(chat, R.id.place).performClick();

        ActivityController<PlaceDetailActivity> detail = MediaChat.follow(PlaceDetailActivity.class);
        MainUsers.await("the detail error", () -> chat.getString(R.string.app_place_detail_error).equals(MediaChat.toast()));
        assertEquals(View.GONE, detail.get().findViewById(R.id.detail_view).getVisibility());

        // the user leaves the screen; when they come back the place is known
        detail.pause().stop();
        MessagingServer.addPlace("Madison Square Park", "New York, NY, USA", 40.7420, -73.9876, "park");
        detail.restart().resume();
        MainUsers.await("the place loaded", () -> "Madison Square Park".equals(text(detail.get(), R.id.place_name)));
        assertEquals(View.VISIBLE, detail.get().findViewById(R.id.detail_view).getVisibility());
        assertEquals(View.VISIBLE, detail.get().findViewById(R.id.place_info).getVisibility());
    }

    /** The device's last known position (GPS), with the app allowed to read it. */
    static void deviceAt(double lat, double lng) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.place_name)).getText().toString());
        }
        return names;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
