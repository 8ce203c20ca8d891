/*
 * Shows a borderless dialog built from a layout resource, shifted by pixel offsets and given an
 * enter/exit animation. showDialog sets the content first, then windowDeploy adjusts the window,
 * then the dialog is shown.
 */
package com.zenmebex.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.zenmebex.common.R;

/**
 * @className：ChargeDialog
 */

public class ChargeDialog extends Dialog {

	public ChargeDialog(Context context, int theme) {
		super(context, R.style.NoBorderDialogTheme);
	}

	private Window window = null;

	public void showDialog(int layoutRes, int offsetX, int offsetY, int aniRes) {

		setContentView(layoutRes);
		windowDeploy(offsetX, offsetY, aniRes); // 设置窗口位置

		setCancelable(true);
		show();
	};

	/**
	 *       自定义框样式公用类
	 * @param x 左右
	 * @param y 上下
	 * @param style 动画样式，1 表示默认动画
	 */
	public void windowDeploy(int x, int y, int style) {
		window = getWindow();

		// A style of 1 picks the shared default animation; any other value is used directly as an
		// animation style resource id.
		window.setWindowAnimations(style == 1 ? R.style.dialogWindowAnim : style);
		window.setBackgroundDrawableResource(R.color.vifrification);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = x; // 起于原位置的左右位置
		wl.y = y; // 起于原位置的上下位置
		// 设置显示位置
		window.setAttributes(wl);
	}

}
