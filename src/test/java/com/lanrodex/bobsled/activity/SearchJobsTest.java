package com.lanrodex.bobsled.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.FacebookStandIn;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.SignedIn;
import com.lanrodex.bobsled.view.Diagnostic;
import com.obnezo.app.contacts.AddressBook;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ReportServer;
import standin.StandInHttp;

@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest
{
    private static List<String> names(ListView list)
    {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /** The search button of the home screen's action bar. */
    private static SearchActivity search(HomeActivity home) throws Exception
    {
        SignedIn.actionView(home, R.id.menu_search).findViewById(R.id.action_item_search).performClick();
        return (SearchActivity) SignedIn.await(SearchActivity.class);
    }

    @Test
    public void friendsAndPhoneContactsAreMatchedAsTyped() throws Exception
    {
        HomeActivity home = SignedIn.homeWithFacebook(
                new FacebookStandIn.Friend("200", "Bob Brown", null, null, true, "hi", "active"),
                new FacebookStandIn.Friend("201", "Cy Cole", null, null, true, "", "offline"));
        AddressBook.add("Bobby Tables", "+12025550101");
        AddressBook.add("Amy Adams", "+12025550102");
        SearchActivity search = search(home);
        final ListView results = (ListView) search.findViewById(R.id.search).findViewById(R.id.list);
        SignedIn.until(() -> results.getChildCount() == 4);
        assertEquals("[Bob Brown, Cy Cole, Amy Adams, Bobby Tables]", names(results).toString());

        EditText box = (EditText) search.findViewById(R.id.search_ET_input);
        box.setText("bo");
        SignedIn.until(() -> names(results).toString().equals("[Bob Brown, Bobby Tables]"));
        assertTrue(search.findViewById(R.id.search_clear).isShown());

        search.findViewById(R.id.search_clear).performClick();
        assertEquals("", box.getText().toString());
        SignedIn.until(() -> results.getChildCount() == 4);
    }

    @Test
    public void theHiddenWordOpensDiagnosticsWhichSendsAReport() throws Exception
    {
        SearchActivity search = search(SignedIn.home());
        EditText box = (EditText) search.findViewById(R.id.search_ET_input);
        box.setText("W@tson");
        Diagnostic diagnostic = (Diagnostic) SignedIn.await(Diagnostic.class);
        assertEquals("", box.getText().toString());

        diagnostic.findViewById(R.id.submit).performClick();
        assertEquals("Submitting Report", ShadowToast.getTextOfLatestToast());
        SignedIn.until(() -> "Report Submitted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ReportServer.reports().size());
        Map<String, String> report = ReportServer.reports().get(0);
        assertEquals(((TextView) diagnostic.findViewById(R.id.fromUri)).getText().toString(),
                "fromUri: " + report.get("from_uri"));
        assertEquals("User", report.get("mode"));
    }

    @Test
    public void aReportTheServerRefusesIsNotShownAsSubmitted() throws Exception
    {
        SearchActivity search = search(SignedIn.home());
        ((EditText) search.findViewById(R.id.search_ET_input)).setText("W@tson");
        Diagnostic diagnostic = (Diagnostic) SignedIn.await(Diagnostic.class);
        TextView title = (TextView) diagnostic.findViewById(R.id.title);
        String before = title.getText().toString();
        // the report server is down
        StandInHttp.register("reports.example", exchange -> StandInHttp.reply(exchange, 500, "text/plain", "down"));
        try
        {
            diagnostic.findViewById(R.id.submit).performClick();
            SignedIn.until(() -> "Report Submission Failed (500)".equals(ShadowToast.getTextOfLatestToast()));
        }
        finally
        {
            StandInHttp.register("reports.example", new ReportServer());
        }
        assertEquals(before, title.getText().toString());
    }
}
