/*
 * Shows an intro screen for adding a lock to a gateway. Back closes it, and the add button opens
 * AddDoorlockActivity for the same gateway uid. The uid arrives as the "GwUid" extra, is read in
 * onCreate before the views are wired, and is passed on unchanged.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class AddDoorlockActivity1 extends Activity {

	/**
	 * Packs the gateway uid as the "GwUid" extra that GetIntent reads back.
	 */
	static public Intent BuildIntent(Context context, String gwUid) {
		Intent intent = new Intent(context, AddDoorlockActivity1.class);
		intent.putExtra("GwUid", gwUid);
		return intent;
	}

	String mGwUid;

	private void GetIntent() {
		Intent intent = getIntent();
		mGwUid = intent.getStringExtra("GwUid");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_doorlock1);

		GetIntent();

		ViewInit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	void ViewInit() {
		View view = findViewById(R.id.Back);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		view = findViewById(R.id.BtnAddDoorlock);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This activity is not finished here, so Back from the lock list returns to it.
				Intent intent = AddDoorlockActivity.BuildIntent(
						AddDoorlockActivity1.this, mGwUid);
				startActivity(intent);
			}
		});
	}

}
