/*
 * Runs DBHandler's window table through a single handler. Two rows are added and read back newest
 * first with ids 2 and 1, then counted, and one is deleted. A final direct onUpgrade call leaves
 * the table empty.
 */
package com.melsavik.flash.on.call.sms.database;

import com.melsavik.flash.on.call.sms.model.DateTimeModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DBHandlerTest {

    /**
     * Builds a window with a varying start and a fixed end of 2026-12-31 11:00 PM, so only the
     * from fields tell rows apart.
     */
    private static DateTimeModel window(String dateFrom, String timeFrom) {
        DateTimeModel model = new DateTimeModel();
        model.setDateFrom(dateFrom);
        model.setTimeFrom(timeFrom);
        model.setDateTo("2026-12-31");
        model.setTimeTo("11:00 PM");
        return model;
    }

    @Test
    public void addListNewestFirstCountAndDelete() {
        DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());
        db.addTimeDate(window("2026-01-01", "9:00 AM"));
        db.addTimeDate(window("2026-02-01", "10:30 PM"));

        List<DateTimeModel> rows = db.getAllRows();
        assertEquals(2, db.getCountTimeDateRows());
        // Row 0 is the later insert with id 2, so getAllRows lists the newest first; ids start at
        // 1 and rise by one for each insert.
        assertEquals("2026-02-01", rows.get(0).getDateFrom());
        assertEquals("10:30 PM", rows.get(0).getTimeFrom());
        assertEquals("11:00 PM", rows.get(0).getTimeTo());
        assertEquals("2026-12-31", rows.get(0).getDateTo());
        assertEquals(2, rows.get(0).getId());
        assertEquals(1, rows.get(1).getId());

        // Deleting by model removes only that row; the one left is the 2026-01-01 window.
        db.deleteSingleRow(rows.get(0));
        assertEquals(1, db.getCountTimeDateRows());
        assertEquals("2026-01-01", db.getAllRows().get(0).getDateFrom());

        // onUpgrade from version 1 to 2 drops the stored rows. The count query still works and
        // returns 0, so the table is recreated empty.
        db.onUpgrade(db.getWritableDatabase(), 1, 2);
        assertEquals(0, db.getCountTimeDateRows());
    }
}
