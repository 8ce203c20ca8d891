// Stand-in for the zrc pull-to-refresh list library, which is not served: the list's header. It
// shows a line of text while a refresh runs and its outcome for a moment after; it takes no
// room otherwise.
package zrc.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SimpleHeader extends FrameLayout {

    private static final long RESULT_SHOWN_MS = 800;

    private final TextView text;
    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            text.setVisibility(View.GONE);
        }
    };

    public SimpleHeader(Context context) {
        super(context);
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        text.setPadding(0, pad, 0, pad);
        text.setVisibility(View.GONE);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Text size in pixels. */
    public void setTextSize(int size) {
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    void showRefreshing() {
        removeCallbacks(hide);
        text.setText("正在刷新…");
        text.setVisibility(View.VISIBLE);
    }

    void showResult(boolean success) {
        text.setText(success ? "刷新成功" : "刷新失败");
        text.setVisibility(View.VISIBLE);
        removeCallbacks(hide);
        postDelayed(hide, RESULT_SHOWN_MS);
    }
}
