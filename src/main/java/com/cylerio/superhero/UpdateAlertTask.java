package com.cylerio.superhero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.ContextThemeWrapper;

import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * Checks in the background whether the store lists a newer version than the installed one, and if
 * so shows an upgrade dialog. The argument passed to execute must be a Context; it is kept for the
 * dialog and the store intent.
 */
public class UpdateAlertTask extends AsyncTask<Context, Void, Boolean> {

    private Context activity;
    private String whatsNew;

    @Override
    protected Boolean doInBackground(Context... params) {
        activity = params[0];
        String url = System.getProperty("market.api", "https://androidquery.appspot.com/api/market?app=") + activity.getPackageName();
        try {
            JSONParser jParser = new JSONParser();
            JSONObject json = jParser.getJSONFromUrl(url);
            
            String verL = json.getString("version");
            String verC = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;

            // pad three-character versions such as "1.2" to "1.2.0"
            if (verC.length() == 3) {
                verC += ".0";
            }

            // Padding only applies to strings of exactly three characters, so "1.10" is left alone
            // while "1.2" becomes "1.2.0"; the loop below counts a missing part as 0.
            if (verL.length() == 3) {
                verL += ".0";
            }

            StringTokenizer tokenizerL = new StringTokenizer(verL,".");
            StringTokenizer tokenizerC = new StringTokenizer(verC,".");

            // The loop runs over the parts of the longer version; the shorter one's missing parts
            // count as 0. If all compared parts are equal, it returns false.
            while (tokenizerC.hasMoreTokens() || tokenizerL.hasMoreTokens()) {
                String tC = tokenizerC.hasMoreTokens() ? tokenizerC.nextToken() : "0";
                String tL = tokenizerL.hasMoreTokens() ? tokenizerL.nextToken() : "0";

                // Parts are compared as numbers, not text, so "1.10.0" counts as newer than
                // "1.9.0". A part that is not numeric throws and ends with false.
                if (Integer.parseInt(tC) < Integer.parseInt(tL)) {
                    // newer version available
                    whatsNew = json.getJSONObject("dialog").getString("wbody");
                    // whatsNew is only set on this path, and onPostExecute reads it only when the
                    // result is true.
                    return true;
                } else if (Integer.parseInt(tC) > Integer.parseInt(tL)) {
                    // installed version is newer
                    return false;
                }
            }
        } catch (Exception e) {
            // A network, JSON or package lookup failure means no dialog; it is never reported to
            // the user.
            e.printStackTrace();
            return false;
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // A dialog can't be shown once the activity that started the check has finished.
        if (result && !(activity instanceof Activity && ((Activity) activity).isFinishing())) {
            final AlertDialog.Builder builder;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                builder = new AlertDialog.Builder(new ContextThemeWrapper(activity,R.style.AlertDialogCustom));
            } else {
                builder = new AlertDialog.Builder(activity);
            }

            builder.setPositiveButton("Upgrade",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // go to market
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
                    activity.startActivity(i);
                }
            });

            builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // nothing
                }
            });

            builder.setTitle("Upgrade Notice");
            // The listed text uses HTML line breaks; they are turned into newlines because
            // setMessage shows plain text.
            builder.setMessage(whatsNew.replace("<br/>","\n"));

            AlertDialog dialog = builder.create();
            
            dialog.show();
        }
    }
}
