package com.example.josea.nswitchproductapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartWritesTheEmptyListAndStoredDevicesOpenDeviceActivity() throws Exception {
        MainActivity first = Robolectric.setupActivity(MainActivity.class);
        assertEquals("{\"devices\":{}}", Helper.readFromFile(first));
        assertEquals(0, ((LinearLayout) first.findViewById(R.id.linear_layout)).getChildCount());

        TestDevices.store(first, "Kitchen", TestDevices.SWITCH_UUID, "Garage", TestDevices.POWER_UUID);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        LinearLayout list = main.findViewById(R.id.linear_layout);
        assertEquals(2, list.getChildCount());
        Button garage = (Button) ((LinearLayout) list.getChildAt(1)).getChildAt(0);
        assertEquals("Kitchen", ((Button) ((LinearLayout) list.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("Garage", garage.getText().toString());

        garage.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), started.getComponent().getClassName());
        JSONObject device = new JSONObject(started.getStringExtra("json"));
        assertEquals("Garage", device.getString("name"));
        assertEquals(TestDevices.POWER_UUID, device.getString("uuid"));
    }
}
