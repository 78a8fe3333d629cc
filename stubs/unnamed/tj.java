// Stand-in for the ad SDK's banner view. No network: a load request fills nothing, so the view
// stays empty and takes no room.
package unnamed;

import android.content.Context;
import android.view.View;

public final class tj extends View {
    public tj(Context context) {
        super(context);
    }

    public void a(String unitId) {
    }

    public void a(tg request) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}
