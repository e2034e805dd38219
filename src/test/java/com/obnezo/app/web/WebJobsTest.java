package com.obnezo.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.obnezo.app.MainActivity;
import com.obnezo.app.MainUsers;
import com.obnezo.app.magicwords.MWBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import unnamed.ContentWebFragment;
import unnamed.WebViewFragment;

@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {
    @Test
    public void theWebScreenOpensLinksInItsPageHandsPhoneLinksOnAndTheBackKeyLeaves() throws Exception {
        MainActivity main = MainUsers.signIn();
        ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(2).performClick();
        MainUsers.await("the more page", () -> main.findViewById(R.id.faq_item) != null);
        main.findViewById(R.id.faq_item).performClick();
        WebActivity faq = (WebActivity) MainUsers.awaitScreen(WebActivity.class);
        ContentWebFragment fragment = (ContentWebFragment) faq.getSupportFragmentManager().findFragmentByTag("web");
        WebView page = fragment.getWebView();
        assertEquals(View.VISIBLE, fragment.getProgressBar().getVisibility());
        load(page, "file:///android_asset/web/faq.html");
        assertEquals(View.GONE, fragment.getProgressBar().getVisibility());

        follow(page, "https://www.example.com/help");
        assertEquals("https://www.example.com/help", shadowOf(page).getLastLoadedUrl());
        follow(page, "tel:+15551230002");
        Intent dial = MainUsers.awaitStarted(Intent.ACTION_VIEW);
        assertEquals("tel:+15551230002", dial.getDataString());
        assertEquals("https://www.example.com/help", shadowOf(page).getLastLoadedUrl());

        faq.onBackPressed();
        assertTrue(faq.isFinishing());
    }

    @Test
    public void theBrowserFollowsLinksStepsBackOverRedirectsAndHandsAppLinksOn() throws Exception {
        MainUsers.signIn();
        MWBrowserActivity browser = (MWBrowserActivity) Screens.start(new Intent(RuntimeEnvironment.getApplication(),
                MWBrowserActivity.class).putExtra("title", "Bob").putExtra("url", "https://www.example.com/start"));
        WebViewFragment fragment = (WebViewFragment) browser.getSupportFragmentManager().findFragmentByTag("mwbrowser_fragment");
        WebView page = fragment.getWebView();
        assertEquals("https://www.example.com/start", shadowOf(page).getLastLoadedUrl());
        load(page, "https://www.example.com/start");
        assertEquals(View.GONE, fragment.getProgressBar().getVisibility());

        follow(page, "https://www.example.com/a");
        // b's page sends the browser on to c before it finishes
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(page, "https://www.example.com/b"));
        shadowOf(page).pushEntryToHistory("https://www.example.com/b");
        client.onPageStarted(page, "https://www.example.com/b", null);
        follow(page, "https://www.example.com/c");
        assertEquals("https://www.example.com/c", page.getUrl());

        browser.onBackPressed();
        assertEquals("https://www.example.com/a", page.getUrl());
        assertFalse(browser.isFinishing());
        follow(page, "market://details?id=com.example.player");
        Intent market = MainUsers.awaitStarted(Intent.ACTION_VIEW);
        assertTrue(market.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://www.example.com/a", page.getUrl());
        browser.onBackPressed();
        assertEquals("https://www.example.com/start", page.getUrl());
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void theBrowserAndTheWebScreenKeepThePageTheUserWasOnWhenTheUserComesBack() throws Exception {
        MainUsers.signIn();
        ActivityController<MWBrowserActivity> browser = Robolectric.buildActivity(MWBrowserActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MWBrowserActivity.class).putExtra("title", "Bob").putExtra("url", "https://www.example.com/start")).setup();
        WebView page = ((WebViewFragment) browser.get().getSupportFragmentManager().findFragmentByTag("mwbrowser_fragment")).getWebView();
        load(page, "https://www.example.com/start");
        follow(page, "https://www.example.com/a");
        browser.pause().stop();
        browser.restart().resume();
        assertEquals("https://www.example.com/a", shadowOf(page).getLastLoadedUrl());

        ActivityController<WebActivity> faq = Robolectric.buildActivity(WebActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                WebActivity.class).putExtra("title", "FAQ").putExtra("url", "file:///android_asset/web/faq.html")).setup();
        ContentWebFragment fragment = (ContentWebFragment) faq.get().getSupportFragmentManager().findFragmentByTag("web");
        WebView faqPage = fragment.getWebView();
        load(faqPage, "file:///android_asset/web/faq.html");
        follow(faqPage, "https://www.example.com/help");
        faq.pause().stop();
        faq.restart().resume();
        assertEquals("https://www.example.com/help", shadowOf(faqPage).getLastLoadedUrl());
        assertEquals(View.GONE, fragment.getProgressBar().getVisibility());
    }

    @Test
    public void eachBackKeyInTheBrowserStepsBackOnePage() throws Exception {
        MainUsers.signIn();
        MWBrowserActivity browser = (MWBrowserActivity) Screens.start(new Intent(RuntimeEnvironment.getApplication(),
                MWBrowserActivity.class).putExtra("title", "Bob").putExtra("url", "https://www.example.com/start"));
        WebView page = ((WebViewFragment) browser.getSupportFragmentManager().findFragmentByTag("mwbrowser_fragment")).getWebView();
        load(page, "https://www.example.com/start");
        follow(page, "https://www.example.com/a");
        follow(page, "https://www.example.com/b");
        follow(page, "https://www.example.com/c");

        browser.onBackPressed();
        assertEquals("https://www.example.com/b", page.getUrl());
        // the web engine shows the page it went back to
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://www.example.com/b", null);
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://www.example.com/b");
        browser.onBackPressed();
        assertEquals("https://www.example.com/a", page.getUrl());
    }

    /** The web engine follows a link in the page: it asks the page's client, and loads the page unless the client took it. */
    private static void follow(WebView page, String url) {
        if (!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url)) {
            page.loadUrl(url);
            load(page, url);
        }
    }

    /** The web engine loads the page: it enters its history and the client hears it start and finish. */
    private static void load(WebView page, String url) {
        WebViewClient client = shadowOf(page).getWebViewClient();
        shadowOf(page).pushEntryToHistory(url);
        client.onPageStarted(page, url, null);
        client.onPageFinished(page, url);
        ShadowLooper.idleMainLooper();
    }
}
