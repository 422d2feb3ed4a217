/*
 * Backs a list view with the given app list. Each row is inflated once and then reused, and it is
 * filled from the InstalledAppsData at its position. The row is tagged with that position so the
 * one shared click listener can tell which app was tapped. update swaps in a new list and asks the
 * list view to redraw.
 */
package com.melsavik.flash.on.call.sms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavik.flash.on.call.sms.R;
import com.melsavik.flash.on.call.sms.model.InstalledAppsData;

import java.util.ArrayList;

/**
 * One row per app: icon, name and a check for its flash switch. A row carries its position as an
 * Integer tag and hands clicks to the given listener.
 */
public class AdaptorInstalledApps extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, not copied, so changes the owner makes to this list show at the next
     * redraw.
     */
    private ArrayList<InstalledAppsData> installedApps;
    private View.OnClickListener clickListener;

    public AdaptorInstalledApps(Context context, ArrayList<InstalledAppsData> installedApps, View.OnClickListener clickListener) {
        this.context = context;
        this.installedApps = installedApps;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return installedApps.size();
    }

    @Override
    public Object getItem(int position) {
        return installedApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id matches the same app only while the list order
        // is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is either a recycled row or null. Inflating only when it is null keeps one
        // view per visible row, and every field is rewritten below so a reused row shows no old
        // data.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_installed_app, parent, false);
        }
        InstalledAppsData app = installedApps.get(position);
        ((ImageView) convertView.findViewById(R.id.appIcon)).setImageDrawable(app.getAppIcon());
        ((TextView) convertView.findViewById(R.id.appName)).setText(app.getAppName());
        ((CheckBox) convertView.findViewById(R.id.appCheck)).setChecked(app.isDefaultValue());
        // The tag is set again on every bind because a recycled row may have held another
        // position. The listener reads it back to index the list.
        convertView.setTag(position);
        convertView.setOnClickListener(clickListener);
        return convertView;
    }

    public void update(ArrayList<InstalledAppsData> installedApps) {
        this.installedApps = installedApps;
        // Without this call the list view would keep its old count and rows.
        notifyDataSetChanged();
    }
}
