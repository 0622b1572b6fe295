/*
 * Builds an alert dialog once, in the constructor, with a method spinner above a one-line host
 * field. Generate overwrites the caller's payload field with a request template made from the
 * chosen method and the typed host. Cancel leaves the field as it was, and show() only displays
 * the prepared dialog.
 */
package com.selviza.vpn.view;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

/**
 * A small dialog that builds an HTTP payload from a request method and a host and writes it into
 * the given payload field.
 */
public class PayloadGenerator {

    private final AlertDialog dialog;

    public PayloadGenerator(Context context, final EditText payloadEdit) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 8, 24, 8);
        final Spinner method = new Spinner(context);
        method.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"CONNECT", "GET", "POST", "PUT"}));
        final EditText host = new EditText(context);
        host.setHint("Host, ex: m.example.com");
        host.setSingleLine(true);
        layout.addView(method);
        layout.addView(host);

        // Only the method and host are filled in, and [host_port], [protocol] and [crlf] stay as
        // literal text. For example, CONNECT with m.example.com gives "CONNECT [host_port]
        // [protocol][crlf]Host: m.example.com[crlf][crlf]". An empty host still writes the
        // template, with nothing after "Host: ".
        dialog = new AlertDialog.Builder(context)
                .setTitle("Payload Generator")
                .setView(layout)
                .setPositiveButton("Generate", (d, which) -> payloadEdit.setText(method.getSelectedItem()
                        + " [host_port] [protocol][crlf]Host: " + host.getText() + "[crlf][crlf]"))
                .setNegativeButton("Cancel", null)
                .create();
    }

    public void show() {
        dialog.show();
    }
}
