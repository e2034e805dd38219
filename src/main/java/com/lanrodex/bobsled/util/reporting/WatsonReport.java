/*
 * Builds a diagnostic snapshot of the device, the app and the most recent call, and carries it as
 * string fields for upload. generateReport is the only entry point that fills every field: it
 * reads the last call summary from the SDK's model updater, the carrier name, a stored SDK version
 * and build constants, and attaches the tail of the local log files as the blob. Fields with no
 * source data fall back to empty strings, "0" or null rather than failing.
 */
package com.lanrodex.bobsled.util.reporting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.lanrodex.bobsled.sdk.SDKDelegate;
import com.lanrodex.bobsled.sdk.model.SDKCallSummary;
import com.lanrodex.bobsled.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Fields not declared here, such as blob, app name, id, mode and network, are set through setters
 * inherited from DeviceReport.
 */
public class WatsonReport extends DeviceReport {
	/**
	 * All values are kept as preformatted strings so they can be posted as form parameters without
	 * conversion.
	 */
	private String realm, fromUri, toUri, startUtc, duration, rating, mcc, mnc, Carrier;
	
	/**
	 * Must run off the UI thread, because it flushes and reads log files from disk; the async
	 * submission task calls it from doInBackground.
	 */
	public static WatsonReport generateReport(Context ctx) {
		String blob = getConsoleOutput();

        DeviceInfo devInfo = new DeviceInfo();

        // the model updater tracks the summary of the last call
        String duration = "";
		String fromUri = "";
		String startUtc = "";
		String toUri = "";
		// Stays "0", and the other call fields stay empty, when no call has completed yet and
		// lastSession is null.
		String Id = "0";
		String networkType = "";
        SDKCallSummary lastSession = SDKDelegate.getInstance().state.mModelUpdater.lastCallSummary;
        if(lastSession!=null) {
    		Id = lastSession.getCallId();
    		duration = Long.toString(lastSession.getDurationMS());
    		fromUri = lastSession.getFromUri();
    		Date startDt = lastSession.getStart();
    		if(startDt!=null) {
    			// The pattern ends in a zone offset such as +0200, which the substring below cuts
    			// to +02.
    			SimpleDateFormat dateFormatUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSSZ"); 
    			dateFormatUtc.setTimeZone(TimeZone.getDefault()); 
    			startUtc = dateFormatUtc.format(startDt);
    			// keep only the hours of the zone offset
    			startUtc = startUtc.substring(0,startUtc.length()-2);
    		}
    		toUri = lastSession.getToUri();
    		networkType = lastSession.getNetworkType();
        }
        
        String carrierName = null;
        TelephonyManager manager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE); 
        if(manager!=null) {
        	// Left null when the service is unavailable, so the carrier parameter is then posted
        	// as null.
        	carrierName = manager.getNetworkOperatorName();
        }
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		// Falls back to an empty string when the key was never stored.
		String sdk_version = prefs.getString("sdk_version", "");

		WatsonReport watsonReport = new WatsonReport();
		watsonReport.setBlob(blob);
		watsonReport.setAppName(devInfo.getApplicationName());
		// Joins version name and code, so name 2.1 with code 45 gives "2.1.45".
		watsonReport.setAppVersion(devInfo.getApplicationVersion() + "." + devInfo.getApplicationVersionCode());
		watsonReport.setCategory(Categories.Call.toString());
		watsonReport.setDeviceType(Build.MANUFACTURER + " " + Build.PRODUCT + "_" + Build.MODEL + " " +  Build.DISPLAY + " (brand: " + Build.BRAND + ") ");
		watsonReport.setDuration(duration);
		watsonReport.setFromUri(fromUri);
		watsonReport.setId(Id);
		watsonReport.setMcc(devInfo.getMcc());
		watsonReport.setMnc(devInfo.getMnc());
		watsonReport.setMode(Mode.User.toString());
		watsonReport.setNetwork(networkType);
		watsonReport.setOs( "Android " + Build.VERSION.RELEASE + " sdk:" + Build.VERSION.SDK_INT);
		// The rating is fixed at "0" because generated reports carry no user rating.
		watsonReport.setRating("0");
		watsonReport.setRealm(extractRealm("https://www.voice.example/api2"));
		watsonReport.setSdkVersion(sdk_version);
		watsonReport.setStartUtc(startUtc);
		watsonReport.setToUri(toUri);
        watsonReport.setCarrier(carrierName);

        return watsonReport;
	}
	
	private static String extractRealm(String uri) {
        String ret = "";
        try {
            URL url = new URL(uri);
            ret = url.getHost();
            if (ret.indexOf("www.") == 0) {
                ret = ret.substring(4);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
		return ret;
	}
	/**
	 * Concatenates the rotated log files, oldest first, into one string and returns null only if
	 * something outside the per-file handlers throws.
	 */
	private static String getConsoleOutput() {
        String log = null;
        try {
            // flush the logger so that the data is written to the recent files
            Log.flush();
            // read the recent console output and submit it with the report
            StringBuilder logString = new StringBuilder();

            FileReader fileReader;
            try {
            	// try to get the older file
                fileReader = new FileReader(Log.LOG_PATH_PATTERN + ".1");
                if (fileReader != null) {
                    BufferedReader bufferedReader = new BufferedReader(fileReader);
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        logString.append(line);
                        logString.append('\n');
                    }
                    fileReader.close();
                }
            } catch (Exception e) {
                android.util.Log.d("WATSON", "didn't find local log file .1 (this is ok)");
            }
            try {
            	// again get the newer file
                fileReader = new FileReader(Log.LOG_PATH_PATTERN + ".0");
                if (fileReader != null) {
                	// we'll concatenate it behind the old file
                    BufferedReader bufferedReader = new BufferedReader(fileReader);
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        logString.append(line);
                        logString.append('\n');
                    }
                    fileReader.close();
                }
            } catch (Exception e) {
                android.util.Log.d("WATSON", "didn't find local log file .0 (no local logging output available all)");
            }
            log = logString.toString();
            // truncate to max 256k
            if (log.length() > 256*1024) {
                // Keeps the last 262144 characters, so the newest output survives; a
                // 300000-character log loses its first 37856 characters.
                log = log.substring(log.length() - 256*1024);
            }
        } catch (Exception e) {
            Log.e("Lanrodex", "Error reading logcat: " + e.toString());
        }
        return log;
    }

	public String getRealm() {
		return realm;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public String getFromUri() {
		return fromUri;
	}

	public void setFromUri(String fromUri) {
		this.fromUri = fromUri;
	}

	public String getToUri() {
		return toUri;
	}

	public void setToUri(String toUri) {
		this.toUri = toUri;
	}

	public String getStartUtc() {
		return startUtc;
	}

	public void setStartUtc(String startUtc) {
		this.startUtc = startUtc;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public String getMcc() {
		return mcc;
	}

	public void setMcc(String mcc) {
		this.mcc = mcc;
	}

	public String getMnc() {
		return mnc;
	}

	public void setMnc(String mnc) {
		this.mnc = mnc;
	}

	public String getCarrier() {
		return Carrier;
	}

	public void setCarrier(String carrier) {
		Carrier = carrier;
	}
}
