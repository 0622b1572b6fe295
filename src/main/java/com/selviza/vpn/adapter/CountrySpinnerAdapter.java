/*
 * Lists countries in a spinner from maps keyed by "FLAG". getView turns each FLAG code into a
 * country name through Locale and looks up a drawable of the same name for the row's icon.
 */
package com.selviza.vpn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selviza.vpn.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CountrySpinnerAdapter extends BaseAdapter {

    /**
     * Overwritten by each getView call with the map for the row being drawn.
     */
    HashMap<String, String> currentItem = new HashMap<String, String>();
    ArrayList<HashMap<String, String>> items;
    LayoutInflater inflater;
    Context context;

    public CountrySpinnerAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        this.context = context;
        this.items = data;
    }

    public String getCountryName(String isoCode) {
        // An empty language with the code as country gives a Locale whose getDisplayCountry names
        // that country in the device's default language.
        Locale loc = new Locale("", isoCode);
        return loc.getDisplayCountry();

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A new row is inflated on every call; the recycled view passed in is not reused.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.country_spinner_item, parent, false);
        currentItem = items.get(position);

        TextView name = itemView.findViewById(R.id.imageNameSpinner);
        ImageView icon = itemView.findViewById(R.id.imageIconSpinner);
        String cName = getCountryName(currentItem.get("FLAG"));
        if (cName.equals("Norfolk Island")) {
            cName = "Nigeria";
        }
        name.setText(cName);

        try {
            // The FLAG code in lower case is used as the drawable name, so "US" looks for "us";
            // any exception is swallowed and the row keeps the layout's default icon.
            icon.setImageResource(context.getResources().getIdentifier(currentItem.get("FLAG").toLowerCase(), "drawable", context.getPackageName()));
        } catch (Exception e) {

        }

        return itemView;
    }


}
