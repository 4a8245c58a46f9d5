/*
 * Adds devices to the stored list from text that is typed or scanned into the uuid field. scanQR
 * starts a QR scan, and onActivityResult copies the result into the field. tryConnect then passes
 * the field's text to QRParser. A UUID-shaped string goes to connectToNSwitch, which rejects
 * duplicates. It then opens ConfigActivity at once if the phone is on a matching access point, or
 * runs ConnectToAPTask first. JSON payloads for one shared device or a shared list are merged into
 * the device file and lead to MainActivity.
 */
package com.example.josea.nswitchproductapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);

    }
    /**
     * A scan only fills the uuid field; the user must then trigger tryConnect to act on it.
     */
    public void scanQR(View v) {
        IntentIntegrator qrScan = new IntentIntegrator(this);
        qrScan.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        qrScan.setPrompt("Scan");
        qrScan.setCameraId(0);
        qrScan.setBeepEnabled(false);
        qrScan.setBarcodeImageEnabled(false);
        qrScan.initiateScan();
    }
    /**
     * Every JSONException raised inside QRParser lands here and gets the same UUID message. This
     * includes a stored file that fails to parse.
     */
    public void tryConnect(View v) throws ExecutionException, InterruptedException, JSONException {
        EditText edTe = (EditText) findViewById(R.id.uuid);
        String text = edTe.getText().toString();
        try {
            QRParser(text);
        } catch (JSONException e) {
            // neither a UUID nor a share payload, such as a UUID with a typo
            Helper.makeAlertBox(Constants.ERROR, "check if UUID is correctly written", this);
        }
    }
    /**
     * The checks run in order: field length, then whether the UUID is already stored, then the
     * current Wi-Fi network. Only a new UUID of the right length reaches the network step.
     */
    public void connectToNSwitch() throws JSONException {
        EditText edTe = (EditText) findViewById(R.id.uuid);
        if (edTe.getText().toString().length() != Constants.UUID_LENGTH) {
            Helper.makeAlertBox(Constants.ERROR, "check if UUID is correctly written", this);
        } else if (Helper.doUUIDExist(edTe.getText().toString(), Helper.readFromFile(this))) {
            Helper.makeAlertBox(Constants.ERROR, "You already have this device in your list", this);
        } else {
            if (isConnected()) {
                Intent i = new Intent(this, ConfigActivity.class);
                i.putExtra("UUID", edTe.getText().toString());
                startActivity(i);
            } else {
                new ConnectToAPTask("password", this).execute();
            }
        }
    }
    public void scanSharedDevice(JSONObject jsonDevice) throws JSONException {
        String storedDevices = Helper.readFromFile(this);
        if (Helper.doUUIDExist(jsonDevice.getString(Constants.UU_ID), storedDevices)) {
            Helper.makeAlertBox(Constants.ERROR, "You already have this device in your list", this);
        } else {
            String devices = Helper.devicesString(this, jsonDevice.getString(Constants.JSON_NAME), jsonDevice.getString(Constants.UU_ID));
            writeToFile(devices);
            startActivity(new Intent(this,MainActivity.class));
        }
    }
    /**
     * Walks the shared map under keys "1" to its size. The file is read again for every entry, so
     * devices written in earlier passes count as existing. This also drops duplicates inside the
     * payload. MainActivity opens even when every entry was skipped.
     */
    public void scanSharedDevicesList(JSONObject devices) throws JSONException {

        System.out.println(devices.toString());
        JSONObject jsonObject = devices.getJSONObject(Constants.DEVICES_JSON);
        for (int i = 0 ;i <jsonObject.length();) {
            JSONObject jsonDevice = jsonObject.getJSONObject(Integer.toString(++i));
            if (!Helper.doUUIDExist(jsonDevice.getString(Constants.UU_ID), Helper.readFromFile(this))) {
                String listOfDevices = Helper.devicesString(this, jsonDevice.getString(Constants.JSON_NAME), jsonDevice.getString(Constants.UU_ID));
                writeToFile(listOfDevices);
            }
        }
        startActivity(new Intent(this,MainActivity.class));
    }
    /**
     * A failed write is only logged, so callers go on as if it had succeeded.
     */
    private void writeToFile(String data) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(this.openFileOutput(Constants.FILE_NAME, MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }


    /**
     * Text that passes UUIDParser is treated as a UUID. Anything else must parse as a JSON object,
     * or a JSONException reaches the caller. An object with neither shared key is ignored without
     * any message.
     */
    public void QRParser (String QRString) throws JSONException {
        boolean uuid = UUIDParser(QRString);
        if (uuid) {
            connectToNSwitch();
        }
        else {
            JSONObject jsonobject = new JSONObject(QRString);
            if (jsonobject.has(Constants.SHARED_DEVICE)) {
                JSONObject jsonDevice = jsonobject.getJSONObject(Constants.SHARED_DEVICE);
                scanSharedDevice(jsonDevice);
            } else if (jsonobject.has(Constants.SHARED_DEVICES_LIST)) {
                JSONObject jsonDevices = jsonobject.getJSONObject(Constants.SHARED_DEVICES_LIST);
                scanSharedDevicesList(jsonDevices);
            }
        }
    }

    /**
     * Accepts text of length Constants.UUID_LENGTH that splits on '-' into five groups of 8, 4, 4,
     * 4 and 12 characters. Only lengths are checked, so a group may hold any characters other than
     * '-'.
     */
    public boolean UUIDParser (String UUID) {
        String[] UUIDSplit;
        if (UUID.length() != Constants.UUID_LENGTH) {
            return false;
        }
        UUIDSplit = UUID.split("-");
        if (UUIDSplit.length != 5) {
            return false;
        }
        if (UUIDSplit[0].length() != 8) {
            return false;
        }
        if (UUIDSplit[1].length() != 4) {
            return false;
        }
        if (UUIDSplit[2].length() != 4) {
            return false;
        }
        if (UUIDSplit[3].length() != 4) {
            return false;
        }
        if (UUIDSplit[4].length() != 12) {
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those go to the superclass. Null contents mean the user cancelled the scan.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() == null) {
                Toast.makeText(this, "You cancelled the scanning", Toast.LENGTH_LONG).show();
            } else {
                EditText edTe = (EditText) findViewById(R.id.uuid);
                edTe.setText(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Returns true only when the supplicant has finished associating and the SSID is one of the
     * numbered names built in the loop, with suffixes 1 to 100. getSSID wraps the name in double
     * quotes, so each candidate is quoted before the comparison. The toast appears only when the
     * phone is on some other network; without a completed association the method returns false
     * with no message.
     */
    public boolean isConnected() {
        boolean ret = false;

        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            final String ssid = connectionInfo.getSSID();
            System.out.println(ssid);
            for (int i = 1; i <= 100; i++) {
                String test = "\"nSwitch_" + i + "\"";
                if (test.equals(ssid)) {
                    ret = true;
                    break;
                }
            }
            if (!ret) {
                Toast.makeText(this, "Try again or check if nSwitch is on Wifi list", Toast.LENGTH_SHORT).show();
            }
        }
        return ret;
    }

    /**
     * Started by connectToNSwitch when isConnected is false. It shows a modal progress dialog,
     * tries to join the access point off the UI thread, then checks the connection again on the UI
     * thread.
     */
    public class ConnectToAPTask extends AsyncTask<Void, Void, Void> {
        private String networkSSID = "";
        private String networkPass = "";
        private ProgressDialog dialog;
        private Context context;

        public ConnectToAPTask(String pass, Context context) {
            this.networkPass = pass;
            this.context = context;
            this.networkSSID = "nSwitch_%d";
            dialog = new ProgressDialog(SearchActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Trying to connect to nSwitch device, please wait.");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... args) {
            int networkId = -1;
            WifiConfiguration wfc = new WifiConfiguration();
            // WifiConfiguration expects a WPA passphrase wrapped in double quotes.
            wfc.preSharedKey = String.format("\"%s\"", networkPass);
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String ssid = wifiManager.getConnectionInfo().getSSID();
            // The configuration is added and enabled only when the phone already reports one of
            // the numbered SSIDs. Otherwise the loop ends with nothing changed.
            for (int i = 1; i <= 100; i++) {
                String test = "nSwitch_" + i;
                networkSSID = test;
                // getSSID reports the name in quotes
                if (("\"" + test + "\"").equals(ssid)) {
                    wfc.SSID = String.format("\"%s\"", networkSSID);
                    networkId = wifiManager.addNetwork(wfc);
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(networkId, true);
                    wifiManager.reconnect();
                    try {
                        // Gives the reconnect 15 seconds to settle before onPostExecute checks the
                        // result.
                        Thread.sleep(15000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // On success, ConfigActivity gets the UUID that is still in the field, and this
            // activity finishes. On failure the dialog just closes, and isConnected's toast, when
            // shown, is the only message.
            if (isConnected()) {
                Intent intentR = new Intent(getApplicationContext(), ConfigActivity.class);
                intentR.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                EditText edTe= (EditText)findViewById(R.id.uuid);
                intentR.putExtra("UUID", edTe.getText().toString());
                startActivity(intentR);
                finish();
            }
        }
    }
}
