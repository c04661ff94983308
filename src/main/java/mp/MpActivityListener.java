/*
 * Listener through which an MpActivity receives callbacks. It passes action objects on to
 * activity.t, maps "fortumo:" event strings to dialogs or activity calls, and opens http and https
 * links with ACTION_VIEW. It also builds a Braintree object from activity.e.p() when that value
 * exists.
 */
package mp;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.braintreegateway.encryption.Braintree;

import mp.lib.bf;
import mp.lib.bw;

class MpActivityListener implements bw {
  final MpActivity activity;
  
  MpActivityListener(MpActivity mpActivity) {
    this.activity = mpActivity;
  }
  
  @Override
  public void a(mp.lib.model.a action) {
    bf.a.a("Action: " + action.b());
    // A p action first shows dialog 0 and is passed on with two activity fields. Any other action
    // first removes dialog 1.
    if ((action instanceof mp.lib.model.p)) {
      activity.showDialog(0);
      activity.t.a((mp.lib.model.p)action, 
                   activity.d, 
                   activity.r_2);
    } else {
      activity.removeDialog(1);
      activity.t.a(action);
    } 
  }
  
  @Override
  public void a(String event) {
    bf.a.a("Event: " + event);
    // Names are matched ignoring case. Strings that match no name and are not http or https URLs
    // are ignored.
    if (event.equalsIgnoreCase("fortumo:dialog/terms")) {
      Dialog dialog = MpActivity.access$1500(activity, 
                                              -1);
      dialog.setOnKeyListener(MpActivity.x);
      dialog.show();
    } else if (event.equalsIgnoreCase("fortumo:dialog/help")) {
      activity.showDialog(4);
    } else if (event.equalsIgnoreCase("fortumo:dialog/action")) {
      // removeDialog makes showDialog build dialog 1 again instead of reusing the cached instance.
      activity.removeDialog(1);
      activity.showDialog(1);
    } else if (event.equalsIgnoreCase("fortumo:dialog/restart")) {
      activity.removeDialog(1);
      activity.u();
    } else if (event.equalsIgnoreCase("fortumo:finish")) {
      activity.a(activity.d);
    } else if (event.equalsIgnoreCase("fortumo:dialog/state")) {
      activity.showDialog(16);
    } else if (event.indexOf("http://") == 0 || 
      event.indexOf("https://") == 0) {
      try {
        // If no app can handle the URL, the exception is logged and not thrown.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, 
                                      Uri.parse(event)));
      } catch (Exception ex) {
        bf.a.b("Bad url", 
               ex);
      } 
    } 
  }
  
  @Override
  public Braintree a() {
    if (activity.e != null && 
      activity.e.p() != null) {
      try {
        // A failing constructor is logged and gives null, the same result as when no value is
        // available.
        return new Braintree(activity.e.p());
      } catch (Exception ex) {
        bf.a.b("Bad key", 
               ex);
      } 
    }
    return null;
  }
}
