/*
 * Checks that DateTimeListAdapter binds rows read back from DBHandler into RecyclerView cards and
 * forwards card clicks with their adapter position. Two windows are stored, and the adapter gets a
 * copy of getAllRows(). A manual measure and layout at 480 by 800 makes the RecyclerView create
 * its child views so they can be inspected and clicked.
 */
package com.melsavik.flash.on.call.sms.adapter;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melsavik.flash.on.call.sms.R;
import com.melsavik.flash.on.call.sms.database.DBHandler;
import com.melsavik.flash.on.call.sms.model.DateTimeModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DateTimeListAdapterTest {

    @Test
    public void bindsStoredWindowsIntoCardsAndReportsClicks() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DBHandler db = new DBHandler(activity);
        // Day 1 gives 1:00 to 1:30 PM from 2026-12-01 to 2026-12-11; day 2 gives 2:00 to 2:30 PM
        // from 2026-12-02 to 2026-12-12. A single-digit day keeps the date strings valid.
        for (int day = 1; day <= 2; day++) {
            DateTimeModel window = new DateTimeModel();
            window.setTimeFrom(day + ":00 PM");
            window.setTimeTo(day + ":30 PM");
            window.setDateFrom("2026-12-0" + day);
            window.setDateTo("2026-12-1" + day);
            db.addTimeDate(window);
        }
        DateTimeListAdapter adapter = new DateTimeListAdapter(activity, new ArrayList<>(db.getAllRows()));
        // A one-element array lets the anonymous listener record the position; -1 means no click
        // has arrived.
        final int[] clicked = {-1};
        adapter.setOnItemClickListener(new DateTimeListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                clicked[0] = position;
            }
        });
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Without an explicit measure and layout the RecyclerView has no children, and
        // getChildAt(0) would be null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View first = list.getChildAt(0);
        // The first card shows day 2 because getAllRows() returns the newest row first; only the
        // from fields carry the "Time: " and "Date: " prefixes.
        assertEquals("Time: 2:00 PM", ((TextView) first.findViewById(R.id.time_from)).getText().toString());
        assertEquals("2:30 PM", ((TextView) first.findViewById(R.id.time_to)).getText().toString());
        assertEquals("Date: 2026-12-02", ((TextView) first.findViewById(R.id.date_from)).getText().toString());
        assertEquals("2026-12-12", ((TextView) first.findViewById(R.id.date_to)).getText().toString());

        // The click goes to the card_view inside the second row, and the listener receives
        // position 1.
        list.getChildAt(1).findViewById(R.id.card_view).performClick();
        assertEquals(1, clicked[0]);
    }
}
