/*
 * Shows the provision screen by setting the activity_provision layout; all content comes from that
 * layout.
 */
package jp.co.cytenex.traxcore.mdj;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.cytenex.traxcore.R;

public class ProvisionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provision);
    }
}
