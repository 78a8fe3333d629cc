package cs.callername.callertunes.ringtones.setcallertune.ui;

import android.app.Activity;
import android.app.Application;
import android.widget.FrameLayout;

import com.u.securekeys.SecureEnvironment;

import unnamed.tg;
import unnamed.tj;

public class MyApplication extends Application {

    /**
     * Puts the ad SDK's banner into the frame and asks it for an ad. The type is the screen's
     * banner slot; every screen here uses the one banner unit.
     */
    public static void loadBanner(Activity activity, FrameLayout frame, int type) {
        tj banner = new tj(activity);
        banner.a(SecureEnvironment.a("admob_banner"));
        frame.removeAllViews();
        frame.addView(banner);
        banner.a(new tg.a().a());
    }
}
