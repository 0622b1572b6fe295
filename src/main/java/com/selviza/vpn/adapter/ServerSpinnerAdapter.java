/*
 * Binds server rows in a RecyclerView from maps holding "COUNTRY" and "FLAG". onBindViewHolder
 * marks the row at the selected position with a check drawable and highlight text, picks text
 * color and background from the night-mode setting read through belnonoApplication, and loads a
 * drawable named after the lowercased FLAG value.
 */
package com.selviza.vpn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnono.ssh.config.AppSettings;
import com.selviza.vpn.R;
import com.selviza.vpn.belnonoApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class ServerSpinnerAdapter extends RecyclerView.Adapter<ServerSpinnerAdapter.ServerSpinnerViewHolder> {
    /**
     * Replaced with the bound row's map on each bind.
     */
    HashMap<String, String> currentItem = new HashMap<String, String>();
    /**
     * The caller's list is kept by reference, not copied.
     */
    ArrayList<HashMap<String, String>> items;
    private static boolean darkMode;
    /**
     * Static, so every instance shares the selection from the most recent constructor call.
     */
    private static int selectedPosition;
    private Context context;

    public ServerSpinnerAdapter(Context context, boolean dark, int selected, ArrayList<HashMap<String, String>> items) {
        this.items = items;
        this.context = context;
        darkMode = dark;
        selectedPosition = selected;
    }

    @Override
    public ServerSpinnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_spinner_item, parent, false);
        return new ServerSpinnerViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final ServerSpinnerViewHolder holder, final int position) {
        this.currentItem = items.get(position);
        // The unselected branch resets the check view to transparent so a recycled holder loses an
        // earlier check mark.
        if (selectedPosition == position) {
            holder.checkView.setBackgroundResource(R.drawable.check_for);
            holder.nameView.setTextColor(Color.parseColor("#FFE5BAFF"));
        } else {
            holder.checkView.setBackgroundColor(Color.TRANSPARENT);
            // Settings are built and read again on each bind; the text is gray only when the value
            // is exactly "off", white otherwise.
            boolean lightMode = new AppSettings(belnonoApplication.getInstance()).getNightMode().equals("off");

            if (lightMode) {
                holder.nameView.setTextColor(Color.parseColor("#FF7A7A7A"));
            } else {
                holder.nameView.setTextColor(Color.parseColor("#ffffffff"));
            }

        }

        // container here is serverListLayout, which gets the light or dark spinner background.
        boolean lightMode = new AppSettings(belnonoApplication.getInstance()).getNightMode().equals("off");
        if (lightMode) {
            holder.container.setBackgroundResource(R.drawable.bg_spinner_light);
        } else {
            holder.container.setBackgroundResource(R.drawable.bg_spinner);
        }

        // A missing "COUNTRY" key makes the text empty.
        holder.nameView.setText(currentItem.get("COUNTRY"));
        // A missing FLAG throws NullPointerException and shows the "belnono" drawable instead. An
        // unknown name gives identifier 0 without throwing.
        try {
            holder.iconView.setImageResource(context.getResources().getIdentifier(currentItem.get("FLAG").toLowerCase(), "drawable", context.getPackageName()));
        } catch (Exception e) {
            holder.iconView.setImageResource(context.getResources().getIdentifier(("belnono"), "drawable", context.getPackageName()));
        }

    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ServerSpinnerViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ImageView iconView;
        public ImageView checkView;
        /**
         * Unlike the flag adapter's holder, this one has no separate layout field; container
         * points at serverListLayout.
         */
        public LinearLayout container;


        public ServerSpinnerViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.serverListLayout);
            nameView = view.findViewById(R.id.imageNameSpinner);
            iconView = view.findViewById(R.id.imageIconSpinner);
            checkView = view.findViewById(R.id.check);
        }
    }

}
