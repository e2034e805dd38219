package com.obnezo.app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.lanrodex.bobsled.R;
import com.obnezo.app.MainActivity;
import com.obnezo.app.MainUsers;
import com.obnezo.app.chat.ChatActivity;
import com.obnezo.app.media.DeviceMedia;
import com.obnezo.app.media.MediaChat;
import com.obnezo.app.video.VideoControllerView;
import com.obnezo.app.video.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import standin.MessagingServer;
import standin.UploadServer;
import unnamed.CameraPreview;

@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
    @Test
    public void aPhotoAndAVideoTakenWithTheCameraAreSentToTheConversation() throws Exception {
        CameraActivity camera = openCamera(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        CameraView cameraView = camera.cameraView;

        camera.findViewById(R.id.action_button_drawable).performClick();
        assertEquals(CameraViewState.TAKING_PICTURE, cameraView.state);
        // Robolectric's camera hands the picture callback an empty JPEG, of which no picture is
        // made; the sensor's picture then comes through the same callback
        MainUsers.await("the empty picture handled", () -> cameraView.state == CameraViewState.LIVE_VIEW);
        assertEquals(0, camera.galleryView.adapter.getItemCount());
        cameraView.controller.pictureCallback.onPictureTaken(jpeg(640, 480, Color.YELLOW), cameraView.controller.camera);
        RecyclerView strip = camera.galleryView.recyclerView;
        MainUsers.await("the photo in the strip", () -> camera.galleryView.adapter.getItemCount() == 1);
        assertEquals("image/jpeg", camera.galleryView.adapter.mediaItems.get(0).mimeType);
        assertEquals(CameraViewState.LIVE_VIEW, cameraView.state);

        camera.findViewById(R.id.action_button_drawable).performLongClick();
        assertEquals(CameraViewState.TAKING_VIDEO, cameraView.state);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.no_audio_permission).getVisibility());
        String video = cameraView.controller.outputUri.getPath();
        record(video);
        touch(camera.findViewById(R.id.action_button_drawable), MotionEvent.ACTION_UP);
        MainUsers.await("the video in the strip", () -> camera.galleryView.adapter.getItemCount() == 2);
        assertEquals(View.GONE, camera.findViewById(R.id.no_audio_permission).getVisibility());
        assertEquals(video, camera.galleryView.adapter.mediaItems.get(0).path);

        tapStripItem(strip, 0);
        VideoView preview = (VideoView) camera.findViewById(R.id.video_view);
        assertEquals(View.VISIBLE, preview.getVisibility());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(camera, Uri.parse(video)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        preview.findViewById(R.id.video_play_button).performClick();
        VideoControllerView controls = (VideoControllerView) preview.findViewById(R.id.video_controller);
        MainUsers.await("the video playing under its controls", () -> preview.isPlaying() && VideoControllerView.isShowing(controls));
        int position = VideoControllerView.setProgress(controls);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(position + 1000, VideoControllerView.setProgress(controls), 60);
        tapStripItem(strip, 1);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.gallery_preview_image).getVisibility());
        assertEquals(camera.getString(R.string.app_send_button_with_count, 2), MediaChat.text(camera, R.id.action_button_text));
        camera.findViewById(R.id.action_button_drawable).performClick();
        MainUsers.await("the camera closed once both are queued", () -> camera.isFinishing());

        MainUsers.await("both sent, the video transcoded", () -> MessagingServer.messages(MediaChat.conv).size() == 3);
        List<String> types = new ArrayList<String>();
        for (JsonObject message : MessagingServer.messages(MediaChat.conv).subList(1, 3)) {
            types.add(message.getAsJsonObject("attachment").get("content_type").getAsString().replaceAll(";.*", ""));
        }
        types.sort(null);
        assertEquals(Arrays.asList("image/jpeg", "video/mp4"), types);
    }

    @Test
    public void theFlashIsSetAndTheCameraSwitchedBetweenBackAndFront() throws Exception {
        CameraActivity camera = openCamera(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        CameraToolbar toolbar = (CameraToolbar) camera.findViewById(R.id.camera_toolbar);
        assertEquals(View.VISIBLE, toolbar.flashModeButton.getVisibility());
        toolbar.flashModeButton.performClick();
        MainUsers.await("the flash options", () -> toolbar.flashOptionsContainer.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, toolbar.flashOptionOnButton.getVisibility());
        toolbar.flashOptionOnButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.cameraView.controller.camera.getParameters().getFlashMode());
        assertEquals(Camera.Parameters.FLASH_MODE_ON, MainActivity.getStringPreference(camera, "cameraflashmodeback", null));

        camera.findViewById(R.id.camera_toggle_button).performClick();
        // the next preview frame is blurred into the snapshot shown while the other camera opens
        shadowOf(camera.cameraView.controller.camera).invokePreviewCallback(jpeg(320, 240, Color.CYAN));
        MainUsers.await("the front camera open", () -> ShadowCamera.getLastOpenedCameraId() == 1
                && camera.cameraView.controller.camera != null && camera.cameraView.controller.facing == 1);
        assertEquals(1, MainActivity.getPreferences(camera).getInt("camerafacing", 0));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_overlay_image).getVisibility());
        showPreview(camera);
        assertEquals(CameraViewState.LIVE_VIEW, camera.cameraView.state);
    }

    @Test
    public void severalPicturesPickedFromTheGalleryStripAreSent() throws Exception {
        ChatActivity chat = MediaChat.openChatWithBob();
        DeviceMedia.install();
        byte[] first = DeviceMedia.png(80, 60, Color.RED);
        byte[] second = DeviceMedia.png(60, 80, Color.GREEN);
        DeviceMedia.add("first.png", "image/png", first, 1000);
        DeviceMedia.add("second.png", "image/png", second, 2000);
        DeviceMedia.add("clip.mp4", "video/mp4", "a video".getBytes(), 1500);
        CameraActivity camera = openCamera(chat, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        RecyclerView strip = camera.galleryView.recyclerView;
        MainUsers.await("the device's pictures and video in the strip", () -> camera.galleryView.adapter.getItemCount() == 3);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertTrue(camera.galleryView.adapter.mediaItems.get(0).path.endsWith("second.png"));

        tapStripItem(strip, 0);
        tapStripItem(strip, 2);
        assertEquals(camera.getString(R.string.app_send_button_with_count, 2), MediaChat.text(camera, R.id.action_button_text));
        camera.findViewById(R.id.action_button_drawable).performClick();
        MainUsers.await("the camera closed", () -> camera.isFinishing());
        MainUsers.await("both pictures sent", () -> MessagingServer.messages(MediaChat.conv).size() == 3);
        List<byte[]> sent = new ArrayList<byte[]>();
        for (JsonObject message : MessagingServer.messages(MediaChat.conv).subList(1, 3)) {
            sent.add(UploadServer.bytes(message.getAsJsonObject("attachment").get("url").getAsString()));
        }
        assertTrue(Arrays.equals(first, sent.get(0)) && Arrays.equals(second, sent.get(1))
                || Arrays.equals(first, sent.get(1)) && Arrays.equals(second, sent.get(0)));
    }

    @Test
    public void withoutCameraAccessTheCameraSaysWhatToAllow() throws Exception {
        ChatActivity chat = MediaChat.openChatWithBob();
        installCameras();
        chat.findViewById(R.id.attachment_camera).performClick();
        CameraActivity camera = (CameraActivity) MainUsers.awaitScreen(CameraActivity.class);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_disabled_container).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.camera_toolbar).getVisibility());
        assertEquals(camera.getString(R.string.app_camera_disabled_info_label_fmt, camera.getString(R.string.app_permission_name_storage)
                + ", " + camera.getString(R.string.app_permission_name_camera)), MediaChat.text(camera, R.id.camera_disabled_text));
        assertEquals(CameraViewState.PERMISSIONS_MISSING, camera.cameraView.state);
        camera.findViewById(R.id.action_button_drawable).performClick();
        assertEquals(0, camera.galleryView.adapter.getItemCount());
    }

    /** Opens the chat with Bob and, from it, the camera with these permissions granted; shows its preview. */
    private static CameraActivity openCamera(String... permissions) throws Exception {
        ChatActivity chat = MediaChat.openChatWithBob();
        DeviceMedia.install();
        return openCamera(chat, permissions);
    }

    private static CameraActivity openCamera(ChatActivity chat, String... permissions) throws Exception {
        installCameras();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        chat.findViewById(R.id.attachment_camera).performClick();
        CameraActivity camera = (CameraActivity) MainUsers.awaitScreen(CameraActivity.class);
        MainUsers.await("the back camera open", () -> camera.cameraView.controller.cameraPreview != null);
        showPreview(camera);
        assertEquals(CameraViewState.LIVE_VIEW, camera.cameraView.state);
        return camera;
    }

    /** The device's cameras (Robolectric's): one at the back with flash and autofocus, one at the front. */
    private static void installCameras() throws Exception {
        // Robolectric's native runtime looks up its JNI classes on their first use, and aborts the
        // JVM when that is on one of the camera's background threads: they are looked up here, on
        // the main thread, first (a bitmap copied into a buffer needs them).
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        Camera backCamera = Camera.open(0);
        shadowOf(backCamera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_AUTO,
                Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON);
        shadowOf(backCamera.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        backCamera.release();
    }

    /** The system makes the preview's surface, and the camera shows its first frame. */
    private static void showPreview(CameraActivity camera) throws Exception {
        MainUsers.await("the preview", () -> ((ViewGroup) camera.findViewById(R.id.camera_preview)).getChildCount() == 1
                && ((ViewGroup) camera.findViewById(R.id.camera_preview)).getChildAt(0) == camera.cameraView.controller.cameraPreview);
        CameraPreview preview = camera.cameraView.controller.cameraPreview;
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        shadowOf(camera.cameraView.controller.camera).invokePreviewCallback(new byte[0]);
        MainUsers.await("live view", () -> camera.cameraView.state == CameraViewState.LIVE_VIEW);
    }

    /** What the recorder (Robolectric's) leaves of a recording: a file the device's decoder reads as 320x240, 3 s. */
    private static void record(String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write("a recorded video".getBytes());
        }
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.MAGENTA);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addFrame(path, 1500000, frame);
    }

    private static void tapStripItem(RecyclerView strip, int position) throws Exception {
        MainUsers.await("strip item " + position, () -> {
            strip.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
            strip.layout(0, 0, 480, 120);
            return strip.findViewHolderForAdapterPosition(position) != null;
        });
        strip.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
