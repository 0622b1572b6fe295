/*
 * Builds and shows a themed dialog for choosing a tunnel mode and entering a payload or SNI host.
 * These are stored in the "belnono" preferences as an int under "TunMode" and a string under
 * "CPayload". The constructor loads the payload, themes the card, wires the buttons, and creates
 * and shows the dialog. Only after that does it check the radio button for the stored mode and
 * adjust the payload field. The checked-change listener is attached after that initial check, so
 * the initial state is set by a separate copy of the same per-mode logic.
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
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.belnono.ssh.config.AppSettings;
import com.selviza.vpn.R;
import com.selviza.vpn.belnonoApplication;

/**
 * A class to display to alert message with custom design
 */
public class CustomTweakDialog
{
    private EditText payloadEdit;
    /**
     * Kept as a field because the mode listener shows or hides it after construction.
     */
    private ImageView genIcon;
    private RadioGroup modeGroup;
    private SharedPreferences prefs;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;

    public CustomTweakDialog(Context context)
    {
        // Payload and mode are kept in the shared "belnono" preferences file under "CPayload" and
        // "TunMode".
        prefs = context.getSharedPreferences("belnono", Context.MODE_PRIVATE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptsView = inflater.inflate(R.layout.dialog_custom_tweak, null);

        modeGroup = ((RadioGroup) promptsView.findViewById(R.id.mode_type));
        payloadEdit = ((EditText) promptsView.findViewById(R.id.payload));
        ImageView icon = promptsView.findViewById (R.id.icon);
        TextView title = promptsView.findViewById (R.id.title);
        TextView message = promptsView.findViewById (R.id.message);
        genIcon = promptsView.findViewById (R.id.gen_icon);
        TextView positiveTxt = promptsView.findViewById (R.id.positiveTxt);
        TextView negativeTxt = promptsView.findViewById (R.id.negativeTxt);

        CardView background = promptsView.findViewById(R.id.background);
        CardView positiveBtn = promptsView.findViewById (R.id.positiveBtn);
        CardView negativeBtn = promptsView.findViewById (R.id.negativeBtn);

        icon.setImageResource(R.drawable.ic_custom_edit);
        title.setText("Custom Tweak");
        message.setText("Enter the connection method and payload or sni host");
        positiveTxt.setText("Save");
        negativeTxt.setText("Cancel");

        AppSettings appSettings = new AppSettings(belnonoApplication.getInstance());
        String buttonColor;

        if (appSettings.getDarkMode().equals("off"))
        {
            icon.setColorFilter(Color.parseColor("#FF7A7A7A"));
            // The generator icon is tinted together with the header icon so that both match the
            // theme.
            genIcon.setColorFilter(Color.parseColor("#FF7A7A7A"));
            background.setCardBackgroundColor(Color.parseColor("#ffffffff"));
            buttonColor = "#FFE5BAFF";
        }
        else
        {
            icon.setColorFilter (Color.parseColor("#ffffffff"));
            genIcon.setColorFilter (Color.parseColor("#ffffffff"));
            background.setCardBackgroundColor (Color.parseColor("#ff021b3a"));
            buttonColor = "#ff3c4975";
        }

        positiveBtn.setCardBackgroundColor(Color.parseColor(buttonColor));
        negativeBtn.setCardBackgroundColor(Color.parseColor(buttonColor));

        payloadEdit.setText(prefs.getString("CPayload", ""));

        // Each tap opens a new PayloadGenerator and hands it the payload field itself, so the
        // generator works on the same editor.
        genIcon.setOnClickListener(v -> new PayloadGenerator(context, payloadEdit).show());

        promptsView.findViewById(R.id.positiveBtn).setOnClickListener(v ->
        {
            // The mapping is direct to 0, ssl to 1 and http to 2, matching the restore branches
            // below. If no button is checked, TunMode keeps its old value while the payload is
            // still saved.
            if (modeGroup.getCheckedRadioButtonId() == R.id.direct)
            {
                prefs.edit().putInt("TunMode", 0).commit();
            }
            else if (modeGroup.getCheckedRadioButtonId() == R.id.ssl)
            {
                prefs.edit().putInt("TunMode", 1).commit();
            }
            else if (modeGroup.getCheckedRadioButtonId() == R.id.http)
            {
                prefs.edit().putInt("TunMode", 2).commit();
            }
            // The payload is stored in every mode, so in ssl mode the host typed into the
            // single-line field is saved under the same "CPayload" key.
            prefs.edit().putString("CPayload", payloadEdit.getText().toString()).commit();

            dialog.dismiss();
        });

        promptsView.findViewById(R.id.negativeBtn).setOnClickListener(v -> dialog.dismiss());

        builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setView(promptsView);

        // create alert dialog
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.SlidingDialogAnimation;
        dialog.show();


        // A missing key reads as 0, which selects direct. A stored value outside 0 to 2 checks no
        // button and leaves the field's hint and visibility as the layout defines them.
        if (prefs.getInt("TunMode", 0) == 0)
        {
            modeGroup.check(R.id.direct);
            payloadEdit.setHint("CONNECT [host_port][protocol][crlf][crlf]");
            // Direct and http payloads can span several lines and offer the generator. Ssl takes a
            // single host, so the field becomes single-line and the generator icon is removed from
            // the layout with GONE.
            payloadEdit.setSingleLine(false);
            genIcon.setVisibility(View.VISIBLE);
        }
        else if (prefs.getInt("TunMode", 0) == 1)
        {
            modeGroup.check(R.id.ssl);
            payloadEdit.setHint("ex: facebook.com");
            payloadEdit.setSingleLine(true);
            genIcon.setVisibility(View.GONE);
        }
        else if (prefs.getInt("TunMode", 0) == 2)
        {
            modeGroup.check(R.id.http);
            payloadEdit.setHint("CONNECT [host_port][protocol][crlf][crlf]");
            payloadEdit.setSingleLine(false);
            genIcon.setVisibility(View.VISIBLE);
        }

        // Attached after the restore above, so that call to check does not fire it. From here on,
        // each change the user makes keeps the hint, line mode and generator icon in step with the
        // selected mode.
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Rereads the group instead of using checkedId; when the change comes from a
                // selection, both name the same button.
                if (modeGroup.getCheckedRadioButtonId() == R.id.direct)
                {
                    payloadEdit.setHint("CONNECT [host_port][protocol][crlf][crlf]");
                    payloadEdit.setSingleLine(false);
                    genIcon.setVisibility(View.VISIBLE);
                }
                else if (modeGroup.getCheckedRadioButtonId() == R.id.ssl)
                {
                    payloadEdit.setHint("ex: facebook.com");
                    payloadEdit.setSingleLine(true);
                    genIcon.setVisibility(View.GONE);
                }
                else if (modeGroup.getCheckedRadioButtonId() == R.id.http)
                {
                    payloadEdit.setHint("CONNECT [host_port][protocol][crlf][crlf]");
                    payloadEdit.setSingleLine(false);
                    genIcon.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Method to show the alert dialog
     */
    public void show()
    {
        // Reshows the same dialog without re-reading preferences.
        dialog.show();
    }
}
