// Stand-in for the ad SDK's interstitial ad. No network: a load request fills nothing and tells
// the listener it failed (no fill), so the ad is never loaded and b() never shows anything.
package unnamed;

import android.content.Context;

public final class tl {
    static final int NO_FILL = 3;

    private te listener;

    public tl(Context context) {
    }

    public void a(String unitId) {
    }

    public void a(te listener) {
        this.listener = listener;
    }

    public void a(tg request) {
        if (listener != null) {
            listener.a(NO_FILL);
        }
    }

    public boolean a() {
        return false;
    }

    public void b() {
    }
}
