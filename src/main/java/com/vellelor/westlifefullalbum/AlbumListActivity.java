package com.vellelor.westlifefullalbum;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start: lists the album screens by title and opens the one chosen. */
public class AlbumListActivity extends ListActivity {

    private String[] screens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screens = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[screens.length];
        for (int i = 0; i < screens.length; i++) {
            try {
                titles[i] = getPackageManager().getActivityInfo(new ComponentName(this, screens[i]), 0)
                        .loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                titles[i] = screens[i];
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View row, int position, long id) {
        startActivity(new Intent().setClassName(this, screens[position]));
    }
}
