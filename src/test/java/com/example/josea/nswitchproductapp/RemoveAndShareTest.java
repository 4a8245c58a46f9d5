package com.example.josea.nswitchproductapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RemoveAndShareTest {

    @Test
    public void confirmingRemovesThatDeviceAndRenumbersTheRest() throws Exception {
        TestDevices.store(RuntimeEnvironment.getApplication(), "Kitchen", TestDevices.SWITCH_UUID,
                "Garage", TestDevices.POWER_UUID, "Lamp", TestDevices.LIGHT_UUID);
        RemoveActivity activity = Robolectric.setupActivity(RemoveActivity.class);
        LinearLayout list = activity.findViewById(R.id.linear_layout);
        assertEquals(3, list.getChildCount());
        ((Button) ((LinearLayout) list.getChildAt(1)).getChildAt(0)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject devices = new JSONObject(Helper.readFromFile(activity)).getJSONObject("devices");
        assertEquals(2, devices.length());
        assertEquals("Kitchen", devices.getJSONObject("1").getString("name"));
        assertEquals("Lamp", devices.getJSONObject("2").getString("name"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyListHasNothingToRemove() throws Exception {
        TestDevices.store(RuntimeEnvironment.getApplication());
        Robolectric.setupActivity(RemoveActivity.class);
        assertEquals("You don't have any devices to remove", SearchActivityTest.alertMessage());
    }

    @Test
    public void sharedDeviceQrCodeDecodesToTheSharedDevicePayload() throws Exception {
        String device = "{\"name\":\"Kitchen\",\"uuid\":\"" + TestDevices.SWITCH_UUID + "\"}";
        ShareDeviceActivity activity = Robolectric.buildActivity(ShareDeviceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShareDeviceActivity.class).putExtra("json", device)).setup().get();
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.img_result_qr)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals("{\"sharedDevice\":" + device + "}", text);
    }
}
