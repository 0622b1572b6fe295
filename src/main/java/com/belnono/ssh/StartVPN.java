package com.belnono.ssh;

import android.app.Activity;
import android.os.Bundle;

public class StartVPN extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
