// Stand-in for Procore's sign-in (its OAuth2 web sign-in), which cannot be had here. It is not the
// real service: Sign in stores a new access token and its expiry (two hours ahead, epoch ms) in the
// preferences procore_authtoken that ProcoreOAuthUtil reads and returns RESULT_OK; Cancel stores
// nothing and returns RESULT_CANCELED.
package com.bosch.ptmt.thermal.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.bosch.ptmt.thermal.R;

import java.util.UUID;

public class OAuth2ProcoreActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth2_procore);
        findViewById(R.id.procore_sign_in).setOnClickListener(this);
        findViewById(R.id.procore_sign_in_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.procore_sign_in) {
            getSharedPreferences("procore_authtoken", MODE_PRIVATE).edit()
                    .putString("accessToken", UUID.randomUUID().toString())
                    .putLong("expires", System.currentTimeMillis() + 2 * 60 * 60 * 1000L)
                    .apply();
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
