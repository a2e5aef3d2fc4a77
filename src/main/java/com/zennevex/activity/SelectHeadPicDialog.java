/*
 * Shows a picture-choice dialog with two option rows and a cancel row. The public constructor
 * takes the listeners for the two option rows, and onCreate attaches them after inflating the
 * layout. The cancel row only dismisses the dialog.
 */
package com.zennevex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zennevex.smartlock.R;

public class SelectHeadPicDialog extends AlertDialog {
	private View.OnClickListener onClickSelectBtn;
	private View.OnClickListener onClickMakeBtn;

	/**
	 * Leaves both listeners null, so a dialog built this way gives its two option rows no click
	 * handling.
	 */
	protected SelectHeadPicDialog(Context context) {
		super(context);
	}

	public SelectHeadPicDialog(Context context, View.OnClickListener selectbtnListener, View.OnClickListener makeBtnListener) {
		this(context);
		this.onClickSelectBtn = selectbtnListener;
		this.onClickMakeBtn = makeBtnListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_pic_dialog_layout);
		initView();
	}

	private void initView() {
		TextView selectPicBtn = (TextView) findViewById(R.id.select_pic_btn);
		TextView selectMakeBtn = (TextView) findViewById(R.id.select_make_btn);
		TextView selectPicCancelBtn = (TextView) findViewById(R.id.select_pic_cancel_btn);
		selectPicBtn.setOnClickListener(onClickSelectBtn);
		selectMakeBtn.setOnClickListener(onClickMakeBtn);
		// Only cancel closes the dialog here; the two option listeners belong to the caller, and
		// this class does not dismiss the dialog when they run.
		selectPicCancelBtn.setOnClickListener(new OnClickCancelListener());
	}

	// 取消按钮监听事件
	private class OnClickCancelListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			dismiss();
		}
	}
}
