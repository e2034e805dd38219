/*
 * Turns a WatsonReport into form parameters and posts them through the inherited
 * submitToWithParams. The integer it returns is passed back unchanged as the submission status.
 */
package com.lanrodex.bobsled.util.reporting;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WatsonReportSubmitter extends DeviceReportSubmitter {
	
	/**
	 * The returned value comes straight from submitToWithParams and is what the async task logs
	 * and shows.
	 */
	public int submit(WatsonReport watsonReport) {
		final String url = "https://reports.example/app_diag.php";

		List<NameValuePair> params = getPOSTParams(watsonReport);
		
		int ret = submitToWithParams(url, params);
		
		return ret;
	}
	
	/**
	 * Maps the report to 19 name/value pairs in a fixed order, with the log blob last; null getter
	 * values are passed on as they are.
	 */
	protected List<NameValuePair> getPOSTParams(WatsonReport watsonReport) {
		// The capacity of 2 is only an initial size; the list grows to hold all 19 pairs.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("realm", watsonReport.getRealm()));
		nameValuePairs.add(new BasicNameValuePair("app_name", watsonReport.getAppName()));
		nameValuePairs.add(new BasicNameValuePair("cat", watsonReport.getCategory()));
		nameValuePairs.add(new BasicNameValuePair("id", watsonReport.getId()));
		nameValuePairs.add(new BasicNameValuePair("mode", watsonReport.getMode()));
		nameValuePairs.add(new BasicNameValuePair("from_uri", watsonReport.getFromUri()));
		nameValuePairs.add(new BasicNameValuePair("to_uri", watsonReport.getToUri()));
		nameValuePairs.add(new BasicNameValuePair("start_utc", watsonReport.getStartUtc()));
		nameValuePairs.add(new BasicNameValuePair("duration_ms", watsonReport.getDuration()));
		nameValuePairs.add(new BasicNameValuePair("sdk_ver", watsonReport.getSdkVersion()));
		nameValuePairs.add(new BasicNameValuePair("app_ver", watsonReport.getAppVersion()));
		nameValuePairs.add(new BasicNameValuePair("os", watsonReport.getOs()));
		nameValuePairs.add(new BasicNameValuePair("dev", watsonReport.getDeviceType()));
		nameValuePairs.add(new BasicNameValuePair("rating", watsonReport.getRating()));
		nameValuePairs.add(new BasicNameValuePair("net", watsonReport.getNetwork()));
		nameValuePairs.add(new BasicNameValuePair("mcc", watsonReport.getMcc()));
		nameValuePairs.add(new BasicNameValuePair("mnc", watsonReport.getMnc()));
		nameValuePairs.add(new BasicNameValuePair("carrier", watsonReport.getCarrier()));
		nameValuePairs.add(new BasicNameValuePair("blob", watsonReport.getBlob()));

		return nameValuePairs;
	}
}
