/*
 * Upgrade prompt whose button first checks connectivity through BackgroundExecutor, then opens
 * UpgradeFlowActivity with source "gopro" when online or toasts a connection message when not; the
 * close icon just finishes the screen.
 */
package com.talteria.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.talteria.android.concurrent.BackgroundExecutor;

public class GoProActivity extends Activity {
	
	private Button mGoProBtn;
	private ImageView mCloseBtn;
	private boolean isOnlineCheckRunning;
	private boolean mIsOnline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.go_pro);

		(mGoProBtn = (Button) findViewById(R.id.gopro_btn)).setTypeface(((TalteriaApplication)getApplication()).getRobotoFont());

		mGoProBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startOnlineCheck();
			}
		});

		(mCloseBtn = (ImageView) findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
    }

    public TalteriaApplication getApp(){
    	return ((TalteriaApplication)GoProActivity.this.getApplication());
    }

	/**
	 * Only one connectivity check runs at a time.
	 */
	private void startOnlineCheck() {
		// Taps made while a check is pending are dropped; both callbacks clear the flag, so the
		// button works again after either result.
		if (isOnlineCheckRunning) return;

		isOnlineCheckRunning = true;
		BackgroundExecutor.run(
			() -> {
				if (Utils.isOnline(getApplicationContext())) {
					return BackgroundExecutor.Result.success(true);
				}
				return BackgroundExecutor.Result.error(getString(R.string.connect_to_go_pro));
			},
			new BackgroundExecutor.Callback<Boolean>() {
				@Override
				public void onSuccess(Boolean result) {
					isOnlineCheckRunning = false;
					Intent intent = new Intent(GoProActivity.this, UpgradeFlowActivity.class);
					// The "gopro" source extra tells UpgradeFlowActivity which screen opened it.
					intent.putExtra("source", "gopro");
					startActivity(intent);
				}

				@Override
				public void onError(String error) {
					isOnlineCheckRunning = false;
					Toast.makeText(GoProActivity.this, error, Toast.LENGTH_LONG).show();
				}
			});
	}
}
