package com.lanrodex.bobsled.view;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrodex.bobsled.Screens;
import com.lanrodex.bobsled.util.DBConstants;
import com.lanrodex.bobsled.view.login.LoginActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CallingServers;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest
{
    @Test
    public void launcherOpensTheLoginScreen() throws Exception
    {
        CallingServers.start();
        Screens.start(SplashScreen.class);
        assertTrue(Screens.next(1000) instanceof LoginActivity);
    }

    @Test
    public void theDatabaseOfAnEarlierVersionIsUpgradedOnStart() throws Exception
    {
        // the database as version 3 of the app left it
        Application app = RuntimeEnvironment.getApplication();
        File path = app.getDatabasePath("boblsed.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("create table facebook(_id INTEGER PRIMARY KEY AUTOINCREMENT , uid TEXT, name TEXT, online TEXT, "
                + "status TEXT, imageurl TEXT, pic TEXT, isFavorite INTEGER default 0, isdeleted INTEGER default 0, "
                + "type INTEGER default 1);");
        old.execSQL("create table conversation(_id INTEGER PRIMARY KEY AUTOINCREMENT , uid TEXT , type INTEGER , "
                + "is_new bool default false , last_mess TEXT , sender_id TEXT,currenttime TEXT ); ");
        old.setVersion(3);
        old.close();

        CallingServers.start();
        Screens.start(SplashScreen.class);
        assertTrue(Screens.next(1000) instanceof LoginActivity);
        Cursor contacts = app.getContentResolver().query(DBConstants.URI_LOGGEDIN_ACCOUNTS_CONTACTS, null, null, null, null);
        assertNotNull("the signed-in contacts can be read", contacts);
        contacts.close();
    }
}
