/*
 * Shows a modal dialog with a title, a unit label and an editable value, and reports an edited
 * value through a Handler. OK sends the trimmed text as the message's obj only when it differs
 * from the starting value, then falls through to close; Cancel only closes. show() asks for the
 * soft keyboard before displaying.
 */
package com.calbetor.client.phone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calbetor.client.phone.R;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class InputDataDialog implements View.OnClickListener {

    @ViewInject(R.id.dialog_input_data_title)
    private TextView title;

    @ViewInject(R.id.dialog_input_data_company)
    private TextView unit;

    @ViewInject(R.id.dialog_input_data_cancel)
    private TextView cancel;
    @ViewInject(R.id.dialog_input_data_ok)
    private TextView dialog_input_data_ok;

    @ViewInject(R.id.dialog_input_data_content)
    private EditText content;

    private Dialog dialog;
    private Context context;
    private Handler handler;
    private String oldContent;

    /**
     * content must be non-null, since its length is used to place the cursor at the end of the
     * prefilled text.
     */
    public InputDataDialog(Context context, String title, String unit, String content, Handler handler) {
        this.context = context;
        this.handler = handler;
        dialog = new Dialog(context, R.style.NoBorderDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_input_data);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // The annotated view fields stay null until this injection from the dialog's decor view,
        // so every line below that touches them must run after it.
        x.view().inject(this, dialog.getWindow().getDecorView());
        cancel.setOnClickListener(this);
        dialog_input_data_ok.setOnClickListener(this);
        // Kept untrimmed while the input is trimmed before comparing, so an initial " 5" confirmed
        // unchanged still sends "5".
        oldContent = content;
        this.content.setText(content);
        this.unit.setText(unit);
        this.title.setText(title);
        this.content.setSelection(content.length());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_input_data_ok:
                if (!TextUtils.equals(oldContent, content.getText().toString().trim())) {
                    if (handler != null) {
                        // Only obj carries data; what keeps its default of 0.
                        Message message = handler.obtainMessage();
                        message.obj = content.getText().toString().trim();
                        handler.sendMessage(message);
                    }
                }
                // fall through: confirming also closes the dialog
            case R.id.dialog_input_data_cancel:
                dialog.dismiss();
                break;
        }
    }

    public void show() {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

}
