/*
 * Shows the sign-out code as a QR bitmap built by QRCodeUtil, with a left button that only closes
 * the screen.
 */
package com.dorbelor.pm.views.home;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.message.ui.activity.BaseActivity;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.QRCodeUtil;

/**
 * Shows an activity's sign-out code (the "signoutdimencode" extra) as a QR code for volunteers to
 * scan.
 */
public class SignOutDimenCodeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signout_dimencode_layout);
		Button leftButton = (Button) findViewById(R.id.leftButton);
		leftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		String code = getIntent().getStringExtra("signoutdimencode");
		// Without the extra no bitmap is set and the image view keeps what the layout gives it.
		if (code != null) {
			((ImageView) findViewById(R.id.imageView1)).setImageBitmap(QRCodeUtil.CreateQRCode(code));
		}
	}
}
