/*
 * Returns the master account's id string for use as the analytics user id, or null when the
 * account manager has no master account.
 */
package com.lanrodex.bobsled.analytics;

import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.account.Account;
import com.lanrodex.bobsled.account.AccountManager;

public final class AnalyticsReportHelper 
{

	public static String getAnalyticsUID() 
	{
		String fid = null;


		AccountManager mng = BobsledApp.getAccountManager();
		Account pAccount = mng.getMasterAccount();

		if (pAccount != null)
		{
			fid = pAccount.getId().id ;
		}

		return fid;
	}
}
