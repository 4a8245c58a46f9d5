/*
 * Builds the launcher screen from the device file that Helper reads. When Helper returns null, the
 * screen first writes a JSON object holding an empty map under Constants.DEVICES_JSON, so the
 * parse below and later screens find a valid structure. Helper.createBtn then adds the device
 * buttons to the linear layout. The two click handlers open SearchActivity to add a device and
 * RemoveActivity to remove one.
 */
package com.example.josea.nswitchproductapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: lists the stored devices as buttons that open DeviceActivity. The first start
 * writes the empty list, since every screen parses the device file.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        String devices = Helper.readFromFile(this);
        if (devices == null) {
            // The text built is {"<DEVICES_JSON>":{}}, an object whose device map has no entries.
            devices = "{\"" + Constants.DEVICES_JSON + "\":{}}";
            writeToFile(devices);
        }
        try {
            // A file that does not parse is only printed, and the layout is left without device
            // buttons.
            Helper.createBtn(this, new JSONObject(devices), R.id.linear_layout);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addDevice(View view) {
        startActivity(new Intent(this, SearchActivity.class));
    }

    public void removeDevice(View view) {
        startActivity(new Intent(this, RemoveActivity.class));
    }

    private void writeToFile(String data) {
        try {
            // MODE_PRIVATE replaces any earlier contents of the file rather than appending to
            // them.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(Constants.FILE_NAME, MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }
}
