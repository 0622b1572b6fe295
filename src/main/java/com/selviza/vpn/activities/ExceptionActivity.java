/*
 * Shows the error text passed in the "error" intent extra on a layout built in code. The activity
 * extends AppCompatActivity rather than BaseActivity, so no locale wrapping or local night mode
 * applies. The text can be selected and scrolled, and its colour follows the night mode setting
 * read through the application instance.
 */
package com.selviza.vpn.activities;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belnono.ssh.config.AppSettings;
import com.selviza.vpn.belnonoApplication;

public class ExceptionActivity extends AppCompatActivity  {

	@Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Linear layout containing the contents
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        LinearLayout lc = new LinearLayout(this);
        lc.setOrientation(LinearLayout.VERTICAL);
        // These padding values are pixels, not dp.
        lc.setPadding(8, 8, 8, 8);
        lc.setLayoutParams(lp);

        setContentView(lc);

        //Scroll through content if the user wants to select something in the text
        ScrollView sv = new ScrollView(this);
        TextView error = new TextView(this);
        error.setTextIsSelectable(true);

        sv.addView(error);
        lc.addView(sv);

        String textColor = new AppSettings(belnonoApplication.getInstance()).getNightMode();
        // Only "off" gives the grey text; any other value, including "on", gives white.
        if(textColor.equals("off"))
            textColor = "#FF7A7A7A";
        else
            textColor = "#ffffffff";

        error.setTextColor(Color.parseColor(textColor));

        String errorMsg = getIntent().getStringExtra("error");
        // Without the extra, getStringExtra returns null and the view shows no text.
        error.setText(errorMsg);
    }
}
