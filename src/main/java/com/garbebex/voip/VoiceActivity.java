package com.garbebex.voip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garbebex.app.MainActivity;

/**
 * What the ongoing-call notification opens: it brings the user back to the call in MainActivity.
 */
public class VoiceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
