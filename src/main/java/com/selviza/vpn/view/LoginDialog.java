/*
 * Builds and shows a themed dialog for entering VIP login credentials, which are read from and
 * saved to "vip_user" and "vip_pass". The constructor fills both fields from the stored values,
 * picks light or dark colours from the dark-mode setting, wires Save and Cancel, then creates and
 * shows the dialog. Save commits both strings exactly as typed, empty ones included, and
 * dismisses. Cancel dismisses without writing.
 */
package com.selviza.vpn.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.belnono.ssh.config.AppSettings;
import com.selviza.vpn.R;
import com.selviza.vpn.belnonoApplication;

/**
 * A class to display to alert message with custom design
 */
public class LoginDialog
{
    private EditText userEdit, passEdit;
    private SharedPreferences prefs;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;

    public LoginDialog(Context context)
    {
        // Credentials are stored as plain strings under "vip_user" and "vip_pass" in the shared
        // "belnono" preferences file.
        prefs = context.getSharedPreferences("belnono", Context.MODE_PRIVATE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptsView = inflater.inflate(R.layout.dialog_login, null);

        // Kept as fields because the Save listener reads them after the constructor has returned.
        userEdit = ((EditText) promptsView.findViewById(R.id.user));
        passEdit = ((EditText) promptsView.findViewById(R.id.pass));

        ImageView icon = promptsView.findViewById (R.id.icon);
        TextView title = promptsView.findViewById (R.id.title);
        TextView message = promptsView.findViewById (R.id.message);
        TextView positiveTxt = promptsView.findViewById (R.id.positiveTxt);
        TextView negativeTxt = promptsView.findViewById (R.id.negativeTxt);

        CardView background = promptsView.findViewById(R.id.background);
        CardView positiveBtn = promptsView.findViewById (R.id.positiveBtn);
        CardView negativeBtn = promptsView.findViewById (R.id.negativeBtn);

        icon.setImageResource(R.drawable.ic_tooltip_account);
        title.setText("VIP Login");
        message.setText("Enter your login details");
        positiveTxt.setText("Save");
        negativeTxt.setText("Cancel");

        AppSettings appSettings = new AppSettings(belnonoApplication.getInstance());
        String buttonColor;

        // Only the exact value "off" selects the light palette; any other value gets the dark one.
        if (appSettings.getDarkMode().equals("off"))
        {
            icon.setColorFilter(Color.parseColor("#FF7A7A7A"));
            background.setCardBackgroundColor(Color.parseColor("#ffffffff"));
            buttonColor = "#FFE5BAFF";
        }
        else
        {
            icon.setColorFilter (Color.parseColor("#ffffffff"));
            background.setCardBackgroundColor (Color.parseColor("#ff021b3a"));
            buttonColor = "#ff3c4975";
        }

        positiveBtn.setCardBackgroundColor(Color.parseColor(buttonColor));
        negativeBtn.setCardBackgroundColor(Color.parseColor(buttonColor));

        // Each field shows an empty string when nothing has been saved yet.
        userEdit.setText(prefs.getString("vip_user", ""));
        passEdit.setText(prefs.getString("vip_pass", ""));

        promptsView.findViewById(R.id.positiveBtn).setOnClickListener(v ->
        {
            // Each key gets its own synchronous commit, so both values are stored before the
            // dialog closes.
            prefs.edit().putString("vip_user", userEdit.getText().toString()).commit();
            prefs.edit().putString("vip_pass", passEdit.getText().toString()).commit();
            // The dialog field is assigned at the end of the constructor. The buttons can only be
            // clicked once the dialog is shown, so the field is set by then.
            dialog.dismiss();
        });

        promptsView.findViewById(R.id.negativeBtn).setOnClickListener(v -> dialog.dismiss());

        builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setView(promptsView);

        // create alert dialog
        dialog = builder.create();
        // The transparent window background lets the card's own shape and colour show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.SlidingDialogAnimation;
        dialog.show();
    }


    /**
     * Method to show the alert dialog
     */
    public void show()
    {
        // Reshows the same instance; the fields keep whatever was last typed.
        dialog.show();
    }
}
