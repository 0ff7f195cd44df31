/*
 * Shows the privacy policy screen by setting the activity_privacy_policy layout; all content comes
 * from that layout.
 */
package jp.co.cytenex.traxcore.mdj;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.cytenex.traxcore.R;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
    }
}
