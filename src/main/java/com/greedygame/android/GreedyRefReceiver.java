/*
 * Handles two broadcasts. For an install-referrer broadcast, it decodes the referrer, stores it in
 * the "referrer" preferences, splits it into name-value pairs and reports an INSTALL_REFERRER
 * event with the package name. It then passes the decoded string to observers registered through
 * getObservable. For the test-campaign broadcast, it acts only when the target package matches
 * this app and the theme name is a single path segment. It then stores the theme as the incoming
 * debug theme and relaunches the app.
 */
package com.greedygame.android;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.greedygame.android.helper.StorageSingleton;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.network.GreedyAPI;
import com.greedygame.android.tasks.ReportEventTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Handles <b>com.android.vending.INSTALL_REFERRER</b> intent and reports the
 * referral data as an event; also handles the test campaign broadcast.
 */

@SuppressLint("NewApi")
public class GreedyRefReceiver extends BroadcastReceiver {

    /**
     * Observers receive the decoded referrer string each time an install-referrer broadcast with a
     * referrer extra arrives.
     */
    public static Observable getObservable() {
        return _observable;
    }

    private static final ObservableChanged _observable = new ObservableChanged();

    /**
     * Returns the last decoded referrer saved by handleRefInstall, or null if none has arrived.
     */
    public static String getReferrer(Context context) {
        SharedPreferences mStorage = context.getSharedPreferences("referrer", Context.MODE_PRIVATE);
        return mStorage.getString("referrer", null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Utilities.LogD("get onReceive");

        Log.d("GreedyGame", "get onReceive");

        if (intent != null) {
            try {
                String action = intent.getAction();
                // These extras are read for every action but used only by the test-campaign
                // branch.
                String theme = intent.getStringExtra("t");
                String appName = intent.getStringExtra("p");


                if (action.equals("com.android.vending.INSTALL_REFERRER")) {

                    handleRefInstall(context, intent);

                } else if (action.equals("com.greedygame.panel.TEST_CAMPAIGN")) {

                    String packageName = context.getApplicationContext().getPackageName();

                    // A null theme passes the segment check, since isSinglePathSegment returns
                    // true for null.
                    if (packageName.equals(appName) && isSinglePathSegment(theme)) {
                        StorageSingleton data = StorageSingleton.getInstance(context);
                        data.setDebugThemeIncoming(theme);

                        Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
                        // Starting an activity from a receiver's non-Activity context requires
                        // FLAG_ACTIVITY_NEW_TASK on Android.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(i);
                    }
                }
            } catch (Exception e) {
                Utilities.LogE(e.toString(), e);
            }
        }
    }


    private void handleRefInstall(Context contex, Intent intent) throws UnsupportedEncodingException {


        List<NameValuePair> params = new ArrayList<NameValuePair>();

        String rawReferrer = intent.getStringExtra("referrer");

        if (rawReferrer != null) {
            // Example: "utm_source%3Dx%26utm_medium%3Dy" decodes to "utm_source=x&utm_medium=y".
            String referrer = URLDecoder.decode(rawReferrer, "UTF-8");

            if (referrer != null) {

                //Referal Data in the form of a URL
                Utilities.LogD("ref " + referrer);
                contex.getSharedPreferences("referrer", Context.MODE_PRIVATE).edit().putString("referrer", referrer).apply();

                //If "referrer" values are in the form of a URL parse and store as name-value pair

                    Uri i = Uri.parse("http://referrer.example/?" + referrer);

                    Set<String> keys = i.getQueryParameterNames();

                    for (String key : keys) {
                        String value = i.getQueryParameter(key);
                        params.add(new BasicNameValuePair(key,value));
                        Utilities.LogD("Key= " + key + ", value= " + value);
                    }
            }

            // The package name is added after the parsed pairs, so it is sent even when the
            // referrer has no parameters.
            params.add(new BasicNameValuePair("package_name", contex.getPackageName()));

            GreedyAPI.API sync_api = GreedyAPI.apiEvent("INSTALL_REFERRER", params);
            ReportEventTask task = new ReportEventTask(contex);
            task.execute(sync_api);

            _observable.notifyObservers(referrer);
        }
    }

    private static boolean isSinglePathSegment(String name) {
        return name == null || (!name.contains("/") && !name.contains("\\") && !name.equals(".") && !name.equals("..")
                && name.indexOf('\0') < 0);
    }

    /**
     * hasChanged always reports true, and notifyObservers sets the flag first, so every
     * notification reaches observers without a separate setChanged call.
     */
    protected static class ObservableChanged extends Observable {
        @Override
        public boolean hasChanged() {
            return true;
        }

        // notifyObservers reads the changed flag itself, not hasChanged()
        @Override
        public void notifyObservers(Object arg) {
            setChanged();
            super.notifyObservers(arg);
        }
    }
}
