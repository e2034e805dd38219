/*
 * Static helpers used across the app: copying and reading streams, building a chat address from an
 * id, putting emoticon images into text, loading and shrinking a contact photo, turning an upload
 * result into a shortened player link, refreshing country data on a background thread, and SHA-1
 * hex hashing. Most methods stand alone. createFBRedirectLink is the one chain: it calls read to
 * parse the shortener's reply, then publishAudioMessge to hand the result to the listener on the
 * UI thread. The only shared state is the emoticons map, which getSmiledText reads.
 */
package com.lanrodex.bobsled.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.android.fbutil.VmailUrlGeneratorCallBack;
import com.urbanairship.UAirship;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.FacebookAccount;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class Utils {

    /**
     * Maps an emoticon's text to a drawable resource id. getSmiledText tries each entry at each
     * text position, so an empty map leaves the text with no spans.
     */
    private static final HashMap<String, Integer> emoticons = new HashMap<String, Integer>();

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; the caller
     * owns both. A failed read or write is thrown to the caller, so a partial copy is not taken
     * for a full one.
     */
    public static void CopyStream(InputStream is, OutputStream os) throws IOException
    {
        final int buffer_size=1024;
        byte[] bytes=new byte[buffer_size];
        for(;;)
        {
          int count=is.read(bytes, 0, buffer_size);
          if(count==-1)
              break;
          os.write(bytes, 0, count);
        }
    }

    public static String getChatId(String fid) {
       String sendId = "-{0}@chat.facebook.com";
       sendId = MessageFormat.format(sendId, fid);
       return sendId;
    }

    public Chronometer getChronometer() {
        return null;
    }

    /**
     * Walks the text one position at a time and tries the map entries at each position in HashMap
     * iteration order. The first key that matches there gets an ImageSpan, so when two keys match
     * at the same spot, which one wins is not fixed.
     */
    public static Spannable getSmiledText(Context context, String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int index = 0;
        while (index < builder.length()) {
            for (Map.Entry<String, Integer> entry : emoticons.entrySet()) {
                int length = entry.getKey().length();
                // Skips keys that would run past the end of the text, so subSequence never goes
                // out of range.
                if (index + length > builder.length()) {
                    continue;
                }
                if (builder.subSequence(index, index + length).toString().equals(entry
                        .getKey())) {
                    builder.setSpan(new ImageSpan(context, entry.getValue()), index, index + length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Together with the index++ below, this jumps past the matched key, so spans
                    // never overlap. A 2-char key matched at index 3 covers 3..5, and scanning
                    // resumes at 5.
                    index += length - 1;
                    break;
                }
            }
            index++;
        }
        return builder;
    }

    /**
     * Reads the contact's photo from the contacts provider and shows a placeholder when there is
     * none. Otherwise it decodes the photo, shrinks it if it exceeds the box, shows it and hides
     * the progress bar. iv and pg may be null, and null is returned when the contact has no photo.
     */
    public static Bitmap loadContactPhoto(ContentResolver cr, long id, ImageView iv, ProgressBar pg, int height, int width) {
        Bitmap bitmap = null;
        // Clears any previous image before the lookup, so the view never shows a stale picture
        // while this one loads.
        if (iv != null)
            iv.setImageBitmap(null);
        Uri uri = ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, id);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
        if (input == null) {
            //not set pg visible because for avoiding of refreshing we always show placeholder
            if (pg != null)
                pg.setVisibility(View.GONE);
            if (iv != null)
                iv.setImageResource(R.drawable.prof_avatar);
        } else {
            Bitmap tmpBitmap = BitmapFactory.decodeStream(input);
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            int srcHeight = tmpBitmap.getHeight();
            int srcWidth = tmpBitmap.getWidth();
            if (srcHeight > height || srcWidth > width) {
                //Height & Width by preserve aspect ratio
                float wScale = srcWidth / 100f;
                float hScale = srcHeight / 100f;
                float d = (wScale > hScale) ? wScale : hScale;
                float percent = height / d;
                srcHeight = (int) (percent * hScale);
                srcWidth = (int) (percent * wScale);
            }
            bitmap = Bitmap.createScaledBitmap(tmpBitmap, srcWidth, srcHeight, true);
            BitmapDrawable df = new BitmapDrawable(bitmap);
            if (iv != null)
                iv.setImageDrawable(df);
            if (pg != null)
                pg.setVisibility(View.GONE);            
            // createScaledBitmap can return its source when the size is unchanged, so the source
            // is recycled only when a new bitmap was made.
            if (tmpBitmap != null && tmpBitmap != bitmap)
                tmpBitmap.recycle();
        }
        return bitmap;
    }
    
    /**
     * Runs on the calling thread and blocks on the network request. It builds a tracking link from
     * the upload's file name, asks the shortener for a short form of it, and on a 200 reply passes
     * the recording url, short link and fbid to the listener on the UI thread. Any other status,
     * or any exception, ends quietly and the listener is never called.
     */
    public static void createFBRedirectLink(final Activity context, final JSONObject obj, final String fbid, final boolean isPublic, final VmailUrlGeneratorCallBack listener ) {
        try {
            String returnedShortRecordingURL = obj.getString("shortfileurl");
            String returnedFileName = obj.getString("file");
            if(returnedShortRecordingURL != null && returnedFileName != null){
                // Strips ".mp3" because the link appends "/AudioMsg.mp3" itself; "abc.mp3" becomes
                // "abc".
                returnedFileName = returnedFileName.replace(".mp3", "");

                FacebookAccount account = BobsledApp.getAccountManager().getPrimaryFacebookAccount();
                String userId;
                if (account != null) {
                    userId = account.getUserId();
                } else {
                    userId = null;
                }
               
                // With no Facebook account, userId is null, and %s writes the text "null" into the
                // s parameter.
                String tmp_redirectLink = String.format(
                        "http://start-page.example/start/?vm=%s/AudioMsg.mp3&tu=Viral&st1=Vmail&st2=%s&st3=ClickToListen&s=%s",
                        returnedFileName, isPublic ? "PostToCalleeWall" : "PostToEmail", userId);
                // The whole link is URL-encoded so its own ? and & stay inside the u parameter.
                String xmppShortPostString = String.format(
                        "https://short-links.example/shorturl_ajax.php?u=%s",
                        URLEncoder.encode(tmp_redirectLink, "utf-8"));
                // fetch the short redirect link from the server
                DefaultHttpClient client = new DefaultHttpClient();
                try {
                    HttpGet get = new HttpGet(xmppShortPostString);
                    HttpResponse res = client.execute(get);
                    if (res.getStatusLine().getStatusCode() == 200) {
                        String jsonString = read(res.getEntity().getContent());
                        JSONObject temp = new JSONObject(jsonString);
                        String tmp_shortLink = temp.getString("output_url");
                        publishAudioMessge(context, returnedShortRecordingURL, tmp_shortLink, fbid, listener);
                    }
                } finally {
                    // Shuts the client down whether or not the request succeeded, releasing its
                    // connections.
                    client.getConnectionManager().shutdown();
                }
            }
            else{
                String error = obj.getString("error");
                Toast.makeText(UAirship.shared().getApplicationContext(), error, Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Joins lines with their line breaks dropped, so "a\nb" becomes "ab", and closes the stream
     * when done.
     */
    public static String read(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);
        for (String line = r.readLine(); line != null; line =
            r.readLine()) {
            sb.append(line);
        }
        in.close();
        return sb.toString();
    }
    
    private static void publishAudioMessge(final Activity context, final String link, final String playerlink, final String fbid, final VmailUrlGeneratorCallBack listener ) {
        // Posts to the activity's UI thread, so the listener always runs there whatever thread
        // createFBRedirectLink ran on. A null listener is skipped.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( listener != null) {
                    listener.onUrlGenerated(link, playerlink, fbid);
                }
            }       
        });
    }
    
    public static void refreshCountriesFromRemote(Context mContext, final Handler aHandler) {
        // Fetches on a new thread and afterwards sends message what=1 to aHandler, which handles
        // it on the handler's own thread. With a null handler the refresh happens with no notice.
        new Thread(new Runnable(){
            @Override
            public void run() {
                BobsledApp.getCountryInfoManager().populateCountriesFromRemote();

                if(aHandler!=null) {
                    aHandler.sendEmptyMessage(1);
                }
            }
        }).start();        
    }

    /**
     * Returns null for null input. The bytes to hash come from the platform default charset.
     */
    public static String sha1Hash( String toHash )
    {
         String hash = null;
         if( toHash == null )
         {
             return hash;
         }
         try
         {
             MessageDigest digest = MessageDigest.getInstance( "SHA-1" );
             byte[] bytes = toHash.getBytes(), result;
             digest.update( bytes, 0, bytes.length );
             result = digest.digest();
             // BigInteger drops leading zero digits. A digest whose first byte is 0x0a therefore
             // yields a string that starts with "a" and is shorter than 40 characters.
             hash = new BigInteger( 1, result ).toString( 16 );
         }
         catch( NoSuchAlgorithmException e )
         {
             e.printStackTrace();
         }
         return hash;
    }
}
