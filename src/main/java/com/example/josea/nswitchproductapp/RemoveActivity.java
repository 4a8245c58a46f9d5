/*
 * Lists the stored devices as buttons and deletes the one the user confirms. onCreate calls
 * showButtons, which reads the device file and builds the buttons through this class's own
 * createBtn. Each button keeps its device's 1-based key. Confirming the dialog calls remove, which
 * rebuilds the document without that key through Helper.newJsonFileAfterRemove, overwrites the
 * file and opens MainActivity. A JSON error on either path is printed, and the screen is left as
 * it is.
 */
package com.example.josea.nswitchproductapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remove_activity);
        try {
            showButtons();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the device map is empty, createBtn returns false and the user sees an error alert
     * instead of a blank list.
     */
    public void showButtons() throws JSONException {
        boolean ret;
        ret = createBtn(this, new JSONObject(Helper.readFromFile(this)), R.id.linear_layout);
        if (!ret) {
            Helper.makeAlertBox(Constants.ERROR, "You don't have any devices to remove", this);
        }
    }

    /**
     * no must be the 1-based key string used in the file, because newJsonFileAfterRemove compares
     * it with its own counter. MainActivity opens even if the write failed, since writeToFile only
     * logs errors.
     */
    public void remove(String no) throws JSONException {
        String newFile;
        newFile = Helper.newJsonFileAfterRemove(Helper.readFromFile(this), no);
        writeToFile(newFile);
        startActivity(new Intent(this, MainActivity.class));
    }

    private void writeToFile(String data) {
        try {
            // MODE_PRIVATE replaces the whole file, so data must be the complete document and not
            // just a change.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(this.openFileOutput(Constants.FILE_NAME, MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Builds buttons the same way as Helper.createBtn, but with a fixed background colour. A tap
     * asks for confirmation and then removes that device, instead of opening a device screen.
     */
    public boolean createBtn(final Activity activity, JSONObject json, int activityId) throws JSONException {
        boolean value = true;
        LinearLayout ll = (LinearLayout) activity.findViewById(activityId);
        ll.setOrientation(LinearLayout.VERTICAL);
        json = json.getJSONObject("devices");
        int numberOfDevices = json.length();
        if (numberOfDevices == 0) {
            value = false;
        } else if (numberOfDevices != 0) {
            for (int i = 0; i < json.length(); ) {
                String numberString = Integer.toString(++i);
                final JSONObject jsonDevice = json.getJSONObject(numberString);
                System.out.println(jsonDevice.toString());
                //create Layout
                LinearLayout rll = new LinearLayout(activity);
                rll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                //create a Button
                final Button button = new Button(activity);
                button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                button.setText(jsonDevice.getString("name"));
                button.setId(i - 1);
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                buttonParams.setMargins(10, 10, 10, 10);
                button.setLayoutParams(buttonParams);
                button.setBackgroundColor(Color.parseColor("#FF76A1E4"));
                // The 1-based key is copied into a final local so that each listener removes the
                // device its own button was built for. The zero-based button id plays no part in
                // removal.
                final String deviceNum = numberString;

                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(RemoveActivity.this);
                        alert.setCancelable(true);
                        alert.setTitle("Confirmation");
                        alert.setMessage("Are you sure you want to delete this device?");
                        alert.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    remove(deviceNum);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // The Cancel handler is empty, so the dialog closes and nothing changes.
                        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    }
                });
                rll.addView(button);
                ll.addView(rll);
            }
        }
        return value;
    }
}
