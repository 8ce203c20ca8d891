// Stand-in for the zrc pull-to-refresh list library, which is not served: the list's footer. It
// shows a line of text while more rows load and takes no room otherwise.
package zrc.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SimpleFooter extends FrameLayout {

    private final TextView text;

    public SimpleFooter(Context context) {
        super(context);
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        text.setPadding(0, pad, 0, pad);
        text.setText("正在加载…");
        text.setVisibility(View.GONE);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    void setLoading(boolean loading) {
        text.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
