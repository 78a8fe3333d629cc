package cs.callername.callertunes.ringtones.setcallertune.ui;

import android.app.Activity;
import android.app.Application;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.u.securekeys.SecureEnvironment;

public class MyApplication extends Application {

    /**
     * Puts the ad SDK's banner into the frame and asks it for an ad. The type is the screen's
     * banner slot; every screen here uses the one banner unit.
     */
    public static void loadBanner(Activity activity, FrameLayout frame, int type) {
        AdView banner = new AdView(activity);
        banner.setAdSize(AdSize.BANNER);
        banner.setAdUnitId(SecureEnvironment.a("admob_banner"));
        frame.removeAllViews();
        frame.addView(banner);
        banner.loadAd(new AdRequest.Builder().build());
    }
}
