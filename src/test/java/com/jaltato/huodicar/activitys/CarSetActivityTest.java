/*
 * Binds a unit, opens the dashboard, and opens CarSetActivity from its "车辆设置" tile. It then
 * changes three rows and compares the frames the unit received since. The unit's settings value
 * carries over from one settings frame to the next, so the second frame keeps the first change.
 * sent drops keep-alives and info queries, so only the rows' frames are compared.
 */
package com.jaltato.huodicar.activitys;

import static com.jaltato.huodicar.activitys.BindingDeviceActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.jaltato.huodicar.AppTest;
import com.jaltato.huodicar.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.stream.Collectors;

import standin.VehicleBleUnit;

/** The car settings rows: a row's change sends its frame, and the settings frame (20) carries the others as the unit reported them back. */
public class CarSetActivityTest extends AppTest {

    @Test
    public void aRowsChangeSendsItsFrameKeepingTheOtherSettings() throws Exception {
        VehicleBleUnit unit = new VehicleBleUnit();
        Activity main = BindingDeviceActivityTest.bindAndOpenDashboard(unit);
        // Every tile whose title matches is clicked, and the resulting intent joins the app's
        // queue of started activities.
        GridView grid = main.findViewById(R.id.car_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)                      // the dashboard's "车辆设置" tile
            if (((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.text_title)).getText().toString().equals("车辆设置"))
                grid.performItemClick(null, i, i);
        // Other screens the app opened meanwhile are queued too, so intents are taken one by one
        // until CarSetActivity's. A null means none was queued, and the assertion fails.
        Intent next;
        do next = shadowOf(BindingDeviceActivityTest.app()).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().equals(CarSetActivity.class.getName()));
        assertNotNull(next);
        // The page is built from that intent, so it gets whatever extras the dashboard put in it.
        Activity page = Robolectric.buildActivity(CarSetActivity.class, next).setup().get();

        // Frames below this index belong to binding and opening the page, and are left out.
        int before = unit.frames().size();
        page.findViewById(R.id.car_set_start_voice).findViewById(R.id.button8).performClick();     // start sound 2: bits 6-7 = 1
        // Start sound 2 puts value 1 in bits 6-7: 1 << 6 = 0x40.
        await(() -> unit.settings == 0x40, 5000);
        page.findViewById(R.id.car_set_sense_distance).findViewById(R.id.button9).performClick();  // sensing distance 3: bits 1-2 = 3
        // Sensing distance 3 in bits 1-2 is 3 << 1 = 0x06, which ORed with the kept 0x40 gives
        // 0x46.
        await(() -> unit.settings == 0x46, 5000);
        page.findViewById(R.id.car_set_horn).findViewById(R.id.button8).performClick();            // horn sound 2: event 15, 1
        // The third frame is the horn's, which goes out as an event frame rather than a settings
        // frame.
        await(() -> sent(unit, before).size() >= 3, 5000);

        // Settings frames read aa 7d, command 20, length 07, the settings byte, then six zero
        // bytes. The horn frame is command 09, length 02, event 0f and value 01.
        assertEquals(List.of("aa7d200740000000000000", "aa7d200746000000000000", "aa7d09020f01"), sent(unit, before));
        assertEquals(0x46, unit.settings);
        TextView autoFlame = page.findViewById(R.id.car_set_auto_flame).findViewById(R.id.carset_txt_msg);
        await(() -> autoFlame.getText().toString().equals("关闭"), 5000);               // a status frame shows the minutes, none set
        assertEquals("关闭", autoFlame.getText().toString());
    }

    /** The frames sent since, but the keep-alives and the info queries (13) after the authentication. */
    private static List<String> sent(VehicleBleUnit unit, int from) {
        // The prefix aa7d0201 is a keep-alive (command 02, length 01), and aa7d09020d is command
        // 09 with event 0d, which is 13. Every other frame from index from onward is kept, in
        // order.
        List<byte[]> frames = unit.frames();
        return frames.subList(from, frames.size()).stream().map(BindingDeviceActivityTest::hex).filter(f -> !f.startsWith("aa7d0201") && !f.startsWith("aa7d09020d")).collect(Collectors.toList());
    }
}
