/*
 * Shows a web page inside the app under a title bar. A caller builds the launching Intent with
 * BuildIntent, and onCreate reads the two extras back into fields. ViewInit then wires the back
 * button to close the screen, sets the title text and loads the URL into the WebView.
 */
package com.zennevex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zennevex.smartlock.R;

public class H5Activity extends Activity {

	WebView mWebView;
	String mTitle;
    String mUrl;



	/**
	 * The extra keys "Title" and "Url" must match the ones GetIntent reads back.
	 */
	public static Intent BuildIntent(Context context, String title, String url){
        Intent intent = new Intent(context, H5Activity.class);
        intent.putExtra("Title", title);
        intent.putExtra("Url", url);
        return intent;
    }

    private void GetIntent(){
        mTitle = getIntent().getStringExtra("Title");
        mUrl = getIntent().getStringExtra("Url");
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_h5);
		
		// GetIntent must run before ViewInit, because ViewInit reads mTitle and mUrl.
		GetIntent();
		ViewInit();
	}
	
	
	private void ViewInit(){
		findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		((TextView)findViewById(R.id.TvTitle)).setText(mTitle);
		mWebView = (WebView)findViewById(R.id.WebView);
		// Setting a WebViewClient, even an empty one, keeps link navigation inside this WebView
		// instead of handing it to an outside browser.
		mWebView.setWebViewClient(new WebViewClient() {
			
		});
		mWebView.loadUrl(mUrl);
		
	}

}
