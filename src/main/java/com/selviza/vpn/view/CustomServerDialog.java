/*
 * Builds and immediately shows a themed dialog for editing the custom server settings: host, user,
 * password, proxy address and port, and three further port fields. The constructor inflates the
 * layout, loads every field from the "belnono" preferences, colours the card from the dark-mode
 * setting, wires the buttons, then creates and shows the AlertDialog. Save writes all eight fields
 * back under the keys they were read from and dismisses. Cancel, or a tap outside the dialog,
 * dismisses without writing. The button listeners dismiss through the dialog field, which is
 * assigned only at the end of the constructor; show() redisplays the same instance.
 */
package com.selviza.vpn.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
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
public class CustomServerDialog
{
    /**
     * Each field is the live editor for one preference key: the key is read into it on open and
     * written from it on Save.
     */
    private EditText hostEdit, userEdit, passEdit, proxyIpEdit, proxyPortEdit, sshPortEdit, sslPortEdit, dropbearPortEdit;
    private SharedPreferences prefs;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;

    public CustomServerDialog(Context context)
    {
        // Shares the "belnono" preferences file with the other dialogs; the key names below must
        // match what readers of that file expect.
        prefs = context.getSharedPreferences("belnono", Context.MODE_PRIVATE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptsView = inflater.inflate(R.layout.dialog_custom_server, null);

        hostEdit = ((EditText) promptsView.findViewById(R.id.edHost));
        userEdit = ((EditText) promptsView.findViewById(R.id.edUser));
        passEdit = ((EditText) promptsView.findViewById(R.id.edPass));
        proxyIpEdit = ((EditText) promptsView.findViewById(R.id.edProxyIP));
        proxyPortEdit = ((EditText) promptsView.findViewById(R.id.edProxyPort));
        sshPortEdit = ((EditText) promptsView.findViewById(R.id.edSSH));
        sslPortEdit = ((EditText) promptsView.findViewById(R.id.edSSL));
        dropbearPortEdit = ((EditText) promptsView.findViewById(R.id.edDropbear));

        // Mirror the host into the proxy IP field
        hostEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Copies the whole host text on every edit, so typing a host overwrites any proxy
                // IP entered earlier in the same session.
                proxyIpEdit.setText(s);
            }
        });

        // Loading the host fires the watcher, which copies it into the proxy IP field. The proxy
        // IP is loaded a few lines later and replaces that copy, so a saved proxy IP that differs
        // from the host survives. Loading it before this line would let the host overwrite it.
        hostEdit.setText(prefs.getString("edHost", ""));
        userEdit.setText(prefs.getString("edUser", ""));
        passEdit.setText(prefs.getString("edPass", ""));
        proxyIpEdit.setText(prefs.getString("edProxyIP", ""));
        // These fallback values apply only while the key has never been saved. Once Save runs, the
        // field's text is stored and read back instead, even if it is an empty string.
        proxyPortEdit.setText(prefs.getString("edProxyPort", "8080"));
        sshPortEdit.setText(prefs.getString("edSSH", "22"));
        sslPortEdit.setText(prefs.getString("edSSL", "443"));
        dropbearPortEdit.setText(prefs.getString("edDropbear", "555"));

        ImageView icon = promptsView.findViewById (R.id.icon);
        TextView title = promptsView.findViewById (R.id.title);
        TextView message = promptsView.findViewById (R.id.message);
        TextView positiveTxt = promptsView.findViewById (R.id.positiveTxt);
        TextView negativeTxt = promptsView.findViewById (R.id.negativeTxt);

        CardView background = promptsView.findViewById(R.id.background);
        CardView positiveBtn = promptsView.findViewById (R.id.positiveBtn);
        CardView negativeBtn = promptsView.findViewById (R.id.negativeBtn);

        icon.setImageResource(R.drawable.ic_custom_edit);
        title.setText("Custom Server");
        message.setText("Enter your private server details");
        positiveTxt.setText("Save");
        negativeTxt.setText("Cancel");

        AppSettings appSettings = new AppSettings(belnonoApplication.getInstance());
        String buttonColor;

        // Only the exact value "off" selects the light palette; any other value from getDarkMode()
        // gets the dark one.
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

        promptsView.findViewById(R.id.positiveBtn).setOnClickListener(v ->
        {
            // Each key gets its own editor and synchronous commit, so all eight values are stored
            // before dismiss runs. Text is stored as typed, with no check that the port fields are
            // numeric.
            prefs.edit().putString("edHost", hostEdit.getText().toString()).commit();
            prefs.edit().putString("edUser", userEdit.getText().toString()).commit();
            prefs.edit().putString("edPass", passEdit.getText().toString()).commit();
            prefs.edit().putString("edProxyIP", proxyIpEdit.getText().toString()).commit();
            prefs.edit().putString("edProxyPort", proxyPortEdit.getText().toString()).commit();
            prefs.edit().putString("edSSH", sshPortEdit.getText().toString()).commit();
            prefs.edit().putString("edSSL", sslPortEdit.getText().toString()).commit();
            prefs.edit().putString("edDropbear", dropbearPortEdit.getText().toString()).commit();

            dialog.dismiss();
        });

        promptsView.findViewById(R.id.negativeBtn).setOnClickListener(v -> dialog.dismiss());

        builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setView(promptsView);

        // create alert dialog
        dialog = builder.create();
        // The transparent window background lets the layout's card show without the default dialog
        // frame behind it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.SlidingDialogAnimation;
        // The dialog is shown at once, so constructing this class is enough to display it.
        dialog.show();
    }


    /**
     * Method to show the alert dialog
     */
    public void show()
    {
        // Reshows the same dialog with the field values as last left; nothing is reloaded from
        // preferences.
        dialog.show();
    }
}
