/*
 * Builds a bottom sheet from plain views, with no layout file. builder() makes a vertical root
 * holding a white block for the items and a separate white cancel row below it. It puts that root
 * in a title-less dialog whose window is transparent, full width and pinned to the bottom.
 * addSheetItem then appends rows to the item block, and show() displays the dialog. The dialog and
 * the item block exist only once builder() has run, so every other method relies on it.
 */
package com.calbetor.client.phone.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A sheet of choices that rises from the bottom of the screen, with a cancel row under them.
 * Built by chaining: {@code new ActionSheetDialog(ctx).builder().addSheetItem(...).show()}. A tap on
 * an item closes the sheet and hands the item's index (0 for the first added) to its listener.
 */
public class ActionSheetDialog {
    private final Context context;
    private Dialog dialog;
    /**
     * Item rows alternate with 1-px dividers here; addSheetItem works out each new index from this
     * child count, so nothing else should add children to it.
     */
    private LinearLayout items;

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    /**
     * Creates the dialog with no items yet; call it before the other methods.
     */
    public ActionSheetDialog builder() {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // The gap pads the root on every side and also separates the cancel row from the items; at
        // density 2 it is 16 px.
        int gap = dp(8);
        root.setPadding(gap, gap, gap, gap);

        items = new LinearLayout(context);
        items.setOrientation(LinearLayout.VERTICAL);
        items.setBackgroundColor(Color.WHITE);
        root.addView(items, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView cancel = row("取消", Color.BLACK);
        cancel.setBackgroundColor(Color.WHITE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only dismisses; no item listener is told.
                dialog.dismiss();
            }
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelParams.topMargin = gap;
        root.addView(cancel, cancelParams);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        // The transparent window lets the root's padding and the gap above cancel show through, so
        // only the two white blocks appear.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        // Set after setContentView so the window spans the full screen width instead of the
        // dialog's default width.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * Adds one choice below the ones already added.
     */
    public ActionSheetDialog addSheetItem(String text, SheetItemColor color,
            final OnSheetItemClickListener listener) {
        // Items alternate with dividers, so n items and n-1 dividers make 2n-1 children.
        final int index = (items.getChildCount() + 1) / 2;
        // From the second item on, a divider goes above the new row; its height is 1 px, not 1 dp.
        if (index > 0) {
            View divider = new View(context);
            divider.setBackgroundColor(0xFFDDDDDD);
            items.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        TextView item = row(text, color.color);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is dismissed before the listener runs.
                dialog.dismiss();
                if (listener != null) {
                    // index was fixed when the item was added, e.g. the third item sees child
                    // count 3 and gets (3+1)/2 = 2.
                    listener.onClick(index);
                }
            }
        });
        items.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public void show() {
        dialog.show();
    }

    private TextView row(String text, int textColor) {
        TextView row = new TextView(context);
        row.setText(text);
        row.setTextColor(textColor);
        // Given in sp, so the text follows the user's font-size setting.
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, dp(14), 0, dp(14));
        return row;
    }

    private int dp(int value) {
        // Truncates toward zero, e.g. 14 dp at density 1.5 gives 21 px and 8 dp at density 1.33
        // gives 10 px.
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The text colour of an item.
     */
    public enum SheetItemColor {
        /**
         * The only colour; an opaque ARGB value passed straight to setTextColor.
         */
        Blue(0xFF037BFF);

        private final int color;

        SheetItemColor(int color) {
            this.color = color;
        }
    }

    public interface OnSheetItemClickListener {
        /**
         * which is the 0-based order in which the item was added.
         */
        void onClick(int which);
    }
}
