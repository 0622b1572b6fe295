/*
 * Binds server-list rows in a RecyclerView from maps that hold "COUNTRY" and "FLAG" entries.
 * onBindViewHolder marks the selected position with a check drawable and highlight color, then
 * picks text and row backgrounds from the night-mode setting read through belnonoApplication. The
 * flag icon comes from a drawable named after the lowercased FLAG value.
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

public class FlagSpinnerAdapter extends RecyclerView.Adapter<FlagSpinnerAdapter.FlagSpinnerViewHolder> {
    /**
     * Reassigned on each bind; it only holds the row being bound at that moment.
     */
    HashMap<String, String> currentItem = new HashMap<String, String>();
    /**
     * Stores the caller's list as given, so changes to it show only after the RecyclerView is
     * notified.
     */
    ArrayList<HashMap<String, String>> items;
    private static boolean darkMode;
    /**
     * Static, so building any new adapter changes the selected position seen by every existing
     * instance.
     */
    private static int selectedPosition;
    private Context context;

    public FlagSpinnerAdapter(Context context, boolean dark, int selected, ArrayList<HashMap<String, String>> items) {
        this.items = items;
        this.context = context;
        darkMode = dark;
        selectedPosition = selected;
    }

    @Override
    public FlagSpinnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_spinner_item, parent, false);
        return new FlagSpinnerViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final FlagSpinnerViewHolder holder, final int position) {
        this.currentItem = items.get(position);
        // Only the row whose position equals selectedPosition gets the check drawable; every other
        // row clears it to transparent, which matters because holders are recycled between
        // positions.
        if (selectedPosition == position) {
            holder.checkView.setBackgroundResource(R.drawable.check_for);
            holder.nameView.setTextColor(Color.parseColor("#FFE5BAFF"));
        } else {
            holder.checkView.setBackgroundColor(Color.TRANSPARENT);
            // The night-mode setting is read afresh on each bind; only the exact value "off"
            // counts as light mode and gives gray text, any other value gives white.
            boolean lightMode = new AppSettings(belnonoApplication.getInstance()).getNightMode().equals("off");

            if (lightMode) {
                holder.nameView.setTextColor(Color.parseColor("#FF7A7A7A"));
            } else {
                holder.nameView.setTextColor(Color.parseColor("#ffffffff"));
            }

        }

        // The row background follows the same rule for both selected and unselected rows.
        boolean lightMode = new AppSettings(belnonoApplication.getInstance()).getNightMode().equals("off");
        if (lightMode) {
            holder.layout.setBackgroundResource(R.drawable.bg_spinner_light);
        } else {
            holder.layout.setBackgroundResource(R.drawable.bg_spinner);
        }

        // A missing "COUNTRY" key leaves the name empty rather than throwing.
        holder.nameView.setText(currentItem.get("COUNTRY"));
        // Falls back to the "belnono" drawable only when an exception is thrown, such as a
        // missing FLAG key.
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

    public class FlagSpinnerViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ImageView iconView;
        public ImageView checkView;
        public LinearLayout layout;
        /**
         * Holds R.id.main, while layout holds serverListLayout and is the one that gets the
         * background.
         */
        public LinearLayout container;


        public FlagSpinnerViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.main);
            layout = view.findViewById(R.id.serverListLayout);
            nameView = view.findViewById(R.id.imageNameSpinner);
            iconView = view.findViewById(R.id.imageIconSpinner);
            checkView = view.findViewById(R.id.check);
        }
    }

}
