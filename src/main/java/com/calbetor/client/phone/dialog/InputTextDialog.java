/*
 * Shows a modal dialog for editing a line of text, with optional minimum and maximum lengths
 * measured in bytes. A TextWatcher re-checks the length after each edit, updates the hint text and
 * colour, and enables OK only within the limits. OK sends the trimmed text to the Handler when it
 * differs from the starting text and then closes; Cancel only closes.
 */
package com.calbetor.client.phone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.calbetor.client.phone.R;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class InputTextDialog implements View.OnClickListener {

    @ViewInject(R.id.dialog_input_text_title)
    protected TextView title;

    @ViewInject(R.id.dialog_input_text_cancel)
    protected Button cancel;

    @ViewInject(R.id.dialog_input_text_ok)
    protected Button ok;

    @ViewInject(R.id.dialog_input_text_length_hint)
    protected TextView lengthHint;

    @ViewInject(R.id.dialog_input_text_content)
    protected TextView content;

    private Dialog dialog;
    private Context context;

    private Handler handler;
    /**
     * 可输入最大字符长度 默认0为无长度限制
     */
    private int maxLength = 0;
    /**
     * 可输入最小字符长度
     */
    private int minLength = 0;
    private String oldContent;

    /**
     * No length limits: with both bounds at 0 the watcher does nothing.
     */
    public InputTextDialog(Context context, String title, String content, Handler handler) {
        this(context, title, content, 0, handler);
    }

    /**
     * Only an upper limit; minLength is 0.
     */
    public InputTextDialog(Context context, String title, String content, int maxLength, Handler handler) {
        this(context, title, content, 0, maxLength, handler);
    }

    public InputTextDialog(Context context, String title, String content, int minLength, int maxLength,
                           Handler handler) {
        this.maxLength = maxLength;
        this.minLength = minLength;
        this.context = context;
        this.handler = handler;
        dialog = new Dialog(context, R.style.NoBorderDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_input_text);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // Injection fills the annotated view fields, which are null before it, so it must precede
        // the listener and text setup below.
        x.view().inject(this, dialog.getWindow().getDecorView());
        // Attached before setText, so the prefilled content already runs the watcher and sets the
        // hint and OK state. lengthWatcher is ready here because field initializers run before
        // this constructor body.
        this.content.addTextChangedListener(lengthWatcher);
        cancel.setOnClickListener(this);
        ok.setOnClickListener(this);
        // Stored untrimmed while the input is trimmed before comparison, so untouched content with
        // spaces at either end still counts as changed on OK.
        oldContent = content;
        this.content.setText(content);
        this.title.setText(title);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_input_text_ok:
                if (!TextUtils.equals(oldContent, content.getText().toString().trim())) {
                    if (handler != null) {
                        Message message = handler.obtainMessage();
                        message.obj = content.getText().toString().trim();
                        handler.sendMessage(message);
                    }
                }
                // fall through: confirming also closes the dialog
            case R.id.dialog_input_text_cancel:
                dialog.dismiss();
                break;
        }
    }

    private TextWatcher lengthWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (maxLength != 0 || minLength != 0) {
                // The length is the byte count in the platform default encoding, not the character
                // count; with UTF-8 a Chinese character counts as three. Example: with maxLength
                // 10, four such characters give 12, so the hint shows the overflow 12/10 in red
                // and OK is disabled.
                int length = content.getText().toString().getBytes().length;
                if (maxLength > 0 && length > maxLength) {
                    lengthHint.setText(String.format("内容超出%d/%d", length, maxLength));
                    lengthHint.setTextColor(context.getResources().getColor(R.color.red));
                    ok.setEnabled(false);
                } else if (minLength > 0 && length < minLength) {
                    lengthHint.setText(String.format("内容必须大于%d", minLength));
                    lengthHint.setTextColor(context.getResources().getColor(R.color.red));
                    ok.setEnabled(false);
                } else {
                    // Within the limits the hint shows used/maximum, such as 6/10, in the normal
                    // font colour, and OK is enabled again.
                    lengthHint.setText(String.format("%d/%d", length, maxLength));
                    lengthHint.setTextColor(context.getResources().getColor(R.color.font_color));
                    ok.setEnabled(true);
                }
            }

        }
    };

    public void show() {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }
}
