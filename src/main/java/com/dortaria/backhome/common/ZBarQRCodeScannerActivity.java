/*
 * Runs a full-screen QR scan and returns the decoded text to the activity that started it. Callers
 * launch it through showThisActivityForResult and read the string under SCAN_RESULT when the
 * result is RESULT_OK. Pressing back, tapping the back icon or a camera-open error returns
 * RESULT_CANCELED. Camera calls follow onStart/onStop, spotting follows onResume/onPause, and the
 * delegate callbacks close the screen.
 */
package com.dortaria.backhome.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;

import com.dortaria.backhome.R;
import com.dortaria.base.zbar.ZBarView;
import com.dortaria.base.zbar.core.QRCodeView;
import com.dortaria.lib.base.MyActivityManager;

import timber.log.Timber;

/**
 * ZBar二维码扫描界面
 */
public class ZBarQRCodeScannerActivity extends Activity
		implements View.OnClickListener, QRCodeView.Delegate {
	private static final String TAG = "ZBar";
	public static final String SCAN_RESULT = "scan_result";
	private QRCodeView qrCodeView;
	/**
	 * Local record of the last flashlight toggle; it starts false and flips after each tap,
	 * without reading the camera's real state.
	 */
	private boolean flashlightOpened;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加入到Activity堆栈中统一管理
		MyActivityManager.getInstance().addActivity(this);
		setContentView(R.layout.activity_zbar_qr_code_scanner);

		qrCodeView = (ZBarView) findViewById(R.id.zbarview);
		qrCodeView.setDelegate(this);

		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.iv_flashlight).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume restarts spotting, passing 500 as the delay, and onPause stops it before
		// super runs.
		qrCodeView.startSpotDelay(500);
	}

	@Override
	protected void onPause() {
		qrCodeView.stopSpot();
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		qrCodeView.startCamera();
		qrCodeView.showScanRect();
	}

	@Override
	protected void onStop() {
		qrCodeView.stopCamera();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		qrCodeView.onDestroy();
		super.onDestroy();
		// Paired with the addActivity call in onCreate.
		MyActivityManager.getInstance().finishActivity(this);
	}

	private void vibrate() {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		if (vibrator != null) {
			// Vibrator.vibrate takes milliseconds, so this is a 200 ms buzz; it is skipped when
			// the service is missing.
			vibrator.vibrate(200);
		}
	}

	@Override
	public void onScanQRCodeSuccess(String result) {
		vibrate();
		qrCodeView.startSpot();
		Intent intent = new Intent();
		// The caller reads the decoded text under this key in onActivityResult, after checking for
		// RESULT_OK.
		intent.putExtra(SCAN_RESULT, result);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void onScanQRCodeOpenCameraError() {
		Timber.tag(TAG).e("打开相机出错");
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.iv_back:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.iv_flashlight:
				if (flashlightOpened) {
					qrCodeView.closeFlashlight();
				} else {
					qrCodeView.openFlashlight();
				}

				flashlightOpened = !flashlightOpened;
				break;
		}
	}

	public static void showThisActivityForResult(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(activity, ZBarQRCodeScannerActivity.class), requestCode);
	}
}
