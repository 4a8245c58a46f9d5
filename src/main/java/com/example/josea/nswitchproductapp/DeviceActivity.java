/*
 * Shows one stored device, fetches its current mode from the server, lets the user change the mode
 * with a spinner, rename the three output labels, and open a screen for each output. onCreate sets
 * up the spinner, then screenConfig reads the name and UUID from the "json" extra, applies saved
 * labels from the devices file and starts HTTPGetMode, whose reply goes to setMode to move the
 * spinner. Spinner events send a mode only once configurationFlag is 1, so the selections made
 * while loading send nothing. HTTPPostTask posts the new mode, polls until the device reports it
 * or time runs out, then restarts the activity.
 */
package com.example.josea.nswitchproductapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceActivity extends AppCompatActivity {

    /**
     * UUID is filled in by screenConfig and used in every server URL; desiredMode is set by
     * getMode and is what HTTPPostTask waits for.
     */
    String UUID = null, deviceString = null, desiredMode;
    /**
     * 0 while the screen is loading; once it is 1, every spinner selection posts a mode change.
     */
    int configurationFlag = 0;
    /**
     * go turns true when setMode has handled the server's reply; selectionShown turns true on the
     * first spinner event. Together they decide when configurationFlag becomes 1.
     */
    boolean go = false, selectionShown = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_activity);
        final Bundle extras = getIntent().getExtras();
        final Spinner spinner = (Spinner) findViewById(R.id.device_mode);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.modes, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
                // Example: the server reports Switch mode, so setMode selects position 1 and sets
                // go. When that selection reaches this listener the flag is still 0, so nothing is
                // posted and the flag becomes 1. A later user pick of position 3 then posts Light
                // mode.
                if(configurationFlag==1){
                    try {
                        new HTTPPostTask(getMode(pos)).execute();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if(go && configurationFlag==0){
                    configurationFlag=1;
                }
                selectionShown = true;
            }

            public void onNothingSelected(AdapterView<?> parent) {
                Log.v("NothingSelected Item", "" + spinner.getSelectedItem());
            }
        });

        deviceString = extras.getString("json");
        try {
            screenConfig(deviceString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a spinner position to a request body and sets desiredMode as a side effect. Example:
     * position 2 gives {"parameters":{"mode":"Power mode"}}. Position 0 gives empty parameters
     * with desiredMode "-1", and positions above 3 leave desiredMode unchanged.
     */
    public JSONObject getMode(int position) throws JSONException {
        JSONObject jsonParameters = new JSONObject();
        JSONObject jsonOperation = new JSONObject();

        if(position == 0) {
            desiredMode = "-1";
        }else if(position == 1) {
            jsonParameters.put(Constants.DEVICE_MODE, Constants.SWITCH_MODE);
            desiredMode = Constants.SWITCH_MODE;
        }else if(position == 2) {
            jsonParameters.put(Constants.DEVICE_MODE, Constants.POWER_MODE);
            desiredMode = Constants.POWER_MODE;
        }else if(position == 3) {
            jsonParameters.put(Constants.DEVICE_MODE, Constants.LIGHT_MODE);
            desiredMode = Constants.LIGHT_MODE;
        }

        jsonOperation.put(Constants.JSON_PARAMETERS, jsonParameters);
        return jsonOperation;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * deviceString must hold "name" and "uuid"; if either is missing a JSONException is thrown
     * before the mode request starts.
     */
    public void screenConfig(String deviceString) throws JSONException {
        JSONObject deviceObj = new JSONObject(deviceString);
        ((TextView)findViewById(R.id.name)).setText(deviceObj.getString(Constants.JSON_NAME));
        UUID = deviceObj.getString(Constants.UU_ID);
        checkLabels();
        // Runs after UUID is set, because the request URL is built from it.
        new HTTPGetMode().execute();
    }

    /**
     * Finds the stored entry by device name through Helper.getDeviceNum; a label replaces a
     * button's text only when that key exists.
     */
    public void checkLabels() throws JSONException {
        Button button1=(Button)findViewById(R.id.label1);
        Button button2=(Button)findViewById(R.id.label2);
        Button button3=(Button)findViewById(R.id.label3);
        JSONObject deviceObj = new JSONObject(deviceString);
        JSONObject devices = new JSONObject(Helper.readFromFile(this));
        JSONObject devicesJson = devices.getJSONObject(Constants.DEVICES_JSON);
        JSONObject singleDevice = devicesJson.getJSONObject(Helper.getDeviceNum(devicesJson,deviceObj.getString(Constants.JSON_NAME)));
        if(singleDevice.has("label1")){
            button1.setText(singleDevice.getString("label1"));
        }
        if(singleDevice.has("label2")){
            button2.setText(singleDevice.getString("label2"));
        }
        if(singleDevice.has("label3")){
            button3.setText(singleDevice.getString("label3"));
        }
    }
    /**
     * Uses the same position-to-mode mapping as getMode but builds no JSON; an unknown position
     * counts as "-1".
     */
    public String readMode(){
        Spinner spinner = (Spinner) findViewById(R.id.device_mode);
        if(spinner.getSelectedItemPosition()==0){
            return "-1";
        }else if(spinner.getSelectedItemPosition()==1)
            return Constants.SWITCH_MODE;
        else if(spinner.getSelectedItemPosition()==2)
            return Constants.POWER_MODE;
        else if(spinner.getSelectedItemPosition()==3)
            return Constants.LIGHT_MODE;
        else return "-1";
    }
    /**
     * Switch and Power modes open QActivity, Light mode opens LightActivity, and "-1" opens
     * nothing. Each screen gets "device" = {"output":"Qn","uuid":…} plus the original "json"
     * string. A view other than Q1 to Q3 matches no case and does nothing.
     */
    public void QFunction( View view) throws JSONException {
        if(readMode().equals(Constants.SWITCH_MODE) || readMode().equals(Constants.POWER_MODE)){
            Intent intent = new Intent(this, QActivity.class);
            JSONObject object = new JSONObject();
            switch (view.getId()){
                case R.id.Q1:
                    object.put("output","Q1");
                    object.put(Constants.UU_ID,UUID);
                    intent.putExtra("device",object.toString());
                    intent.putExtra("json",deviceString);
                    startActivity(intent);
                    break;
                case R.id.Q2:
                    object.put("output","Q2");
                    object.put(Constants.UU_ID,UUID);
                    intent.putExtra("device",object.toString());
                    intent.putExtra("json",deviceString);
                    startActivity(intent);
                    break;
                case R.id.Q3:
                    object.put("output","Q3");
                    object.put(Constants.UU_ID,UUID);
                    intent.putExtra("device",object.toString());
                    intent.putExtra("json",deviceString);
                    startActivity(intent);
                    break;
            }
        }
        else if(readMode().equals(Constants.LIGHT_MODE)){
            Intent intent = new Intent(this, LightActivity.class);
            JSONObject object = new JSONObject();
            switch (view.getId()){
                case R.id.Q1:
                    object.put("output","Q1");
                    object.put(Constants.UU_ID,UUID);
                    intent.putExtra("device",object.toString());
                    intent.putExtra("json",deviceString);
                    startActivity(intent);
                    break;
                case R.id.Q2:
                    object.put("output","Q2");
                    object.put(Constants.UU_ID,UUID);
                    intent.putExtra("device",object.toString());
                    intent.putExtra("json",deviceString);
                    startActivity(intent);
                    break;
                case R.id.Q3:
                    object.put("output","Q3");
                    object.put(Constants.UU_ID,UUID);
                    intent.putExtra("device",object.toString());
                    intent.putExtra("json",deviceString);
                    startActivity(intent);
                    break;
            }
        }
    }



    /**
     * Passes the same device JSON this screen received on to the share screen.
     */
    public void shareDevice(View view) {
        String json = getIntent().getExtras().getString("json");
        Intent intent = new Intent(this, ShareDeviceActivity.class);
        intent.putExtra("json", json);
        startActivity(intent);
    }

    public void waterHeater(View view) {
        Intent intent = new Intent(this, HeaterActivity.class);
        intent.putExtra("json", getIntent().getExtras().getString("json"));
        startActivity(intent);
    }

    /**
     * Applies the server's reply: empty parameters only arm the flags, "-1" selects position 0,
     * and the other modes select their position. Power mode also hides Q1, Q3 and labels 1 and 3
     * and renames Q2.
     */
    public void setMode(JSONObject jsonOperation) throws JSONException {
        Spinner spinner = (Spinner) findViewById(R.id.device_mode);
        JSONObject parameters = jsonOperation.getJSONObject(Constants.JSON_PARAMETERS);
        System.out.println(jsonOperation.toString());
        // Compares the text form, so only an object with no keys at all counts as empty.
        if(parameters.toString().equals("{}")){
            go = true;
            //the spinner stays on 0: once its first selection event has come, no other comes to arm the flag
            if(selectionShown) configurationFlag = 1;
        }else{
            String mode = parameters.getString(Constants.DEVICE_MODE);
            if(mode.equals("-1")){
                spinner.setSelection(0);
                if(selectionShown) configurationFlag = 1;
            }else if(mode.equals(Constants.SWITCH_MODE)) {
                spinner.setSelection(1);
            }else if(mode.equals(Constants.POWER_MODE)) {
                Button q1=(Button)findViewById(R.id.Q1);
                Button q2=(Button)findViewById(R.id.Q2);
                Button q3=(Button)findViewById(R.id.Q3);
                Button label1=(Button)findViewById(R.id.label1);
                Button label3=(Button)findViewById(R.id.label3);
                label1.setVisibility(View.GONE);
                label3.setVisibility(View.GONE);
                q2.setText("Power switch");
                q1.setVisibility(View.GONE);
                q3.setVisibility(View.GONE);

                spinner.setSelection(2);
            }else if(mode.equals(Constants.LIGHT_MODE)){
                spinner.setSelection(3);
            }
            // Set after setSelection, so the listener sees go as true when that selection's event
            // reaches it.
            go = true;
        }
    }

    /**
     * Relaunches with the same intent, which runs onCreate again with fresh flags and reloads the
     * mode and labels.
     */
    public void restartActivity(){
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    public void labelFun(View view) throws JSONException {
        setLabel(view.getId());
    }

    public void setLabel(int id){
        final Button button=(Button)findViewById(id);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Label output");
        builder.setMessage("20 character max");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setView(input);

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Text longer than 20 characters is neither shown nor stored, but the file below
                // is still rewritten.
                if(input.getText().toString().length()<=20){
                    button.setText(input.getText().toString());
                }
                try {
                    JSONObject object = new JSONObject(deviceString);
                    JSONObject devices = new JSONObject(Helper.readFromFile(DeviceActivity.this));
                    JSONObject devicesJson = devices.getJSONObject(Constants.DEVICES_JSON);
                    String deviceNum = Helper.getDeviceNum(devicesJson,object.getString(Constants.JSON_NAME));
                    JSONObject singleDevice = devicesJson.getJSONObject(deviceNum);
                    if(input.getText().toString().length()<=20){
                        if(button.getId()==R.id.label1){
                            singleDevice.put("label1",input.getText().toString());
                        }else if(button.getId()==R.id.label2){
                            singleDevice.put("label2",input.getText().toString());
                        }else if(button.getId()==R.id.label3){
                            singleDevice.put("label3",input.getText().toString());
                        }
                    }
                    // The file is rewritten with only the "devices" key, so any other top-level
                    // key read from it is dropped.
                    devicesJson.put(deviceNum, singleDevice);
                    JSONObject devicesJsonFinal = new JSONObject();
                    devicesJsonFinal.put(Constants.DEVICES_JSON, devicesJson);
                    writeToFile(devicesJsonFinal.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Replaces the whole devices file; a failure is only logged.
     */
    private void writeToFile(String data) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(Constants.FILE_NAME, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Fetches the device's current state once, showing a progress dialog that cannot be cancelled,
     * and hands the reply to setMode.
     */
    public class HTTPGetMode extends AsyncTask<Void, Void, JSONObject> {
        private ProgressDialog dialog;

        HTTPGetMode(){
            dialog = new ProgressDialog(DeviceActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Getting device settings.....");
            dialog.setCancelable(false);
            dialog.show();
        }

        protected JSONObject doInBackground(Void... v) {
            HttpURLConnection urlConnection;
            String result = null;
            JSONObject resultJson = null;
            try {
                URL url = new URL("http://nswitch-server.example/api/devices/" + UUID + "/monitor");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Accept", "application/json");
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String inputLine;
                    // Only the last line of the body is kept, so the reply must be one line of
                    // JSON.
                    while ((inputLine = in.readLine()) != null)
                        result = inputLine;
                }
                urlConnection.disconnect();
                if (result != null) {
                    resultJson = new JSONObject(result);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }catch (JSONException e) {
                e.printStackTrace();
            }
            return resultJson;
        }

        @Override
        protected void onPostExecute(final JSONObject deviceJson) {
            super.onPostExecute(deviceJson);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            try {
                // Null covers a failed connection, a status other than 200 and a body that is not
                // valid JSON; all of these show the same toast.
                if (deviceJson == null) {
                    Toast.makeText(DeviceActivity.this, Constants.NO_ANSWER, Toast.LENGTH_LONG).show();
                    return;
                }
                setMode(deviceJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    public class HTTPPostTask extends AsyncTask<Void, Void, Void> {

        /**
         * uuid is copied from UUID when the task is built; json starts as "{}" so polling has
         * something to parse before any reply arrives.
         */
        private String uuid = UUID,json = "{}";
        private JSONObject jsonParameters;
        /**
         * flagMode stays true until the device reports the wanted mode; sent is true only if the
         * POST got status 200.
         */
        private boolean flagMode = true, sent = false;
        private ProgressDialog dialog;
        private JSONObject jsonDevices;


        public HTTPPostTask(JSONObject jsonParameters){
            this.jsonParameters = jsonParameters;
            dialog = new ProgressDialog(DeviceActivity.this);
        }

        protected void onPreExecute(){
            super.onPreExecute();
            dialog.setMessage("Sending.....");
            dialog.setCancelable(false);
            dialog.show();

        }

        protected Void doInBackground(Void... v) {
            HttpURLConnection urlConnection;
            try{
                URL url = new URL("http://nswitch-server.example/api/devices/" + uuid + "/action");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();
                DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
                dos.writeBytes(jsonParameters.toString());
                System.out.println(jsonParameters.toString());
                System.out.println(urlConnection.getResponseCode());
                // If the POST fails, sent stays false, the loop below is skipped, and
                // onPostExecute shows NO_ANSWER.
                sent = urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
                dos.flush();
                dos.close();
                urlConnection.disconnect();
            } catch (IOException e){
            }
            // poll the device until it reports the requested mode, or give up
            long end = System.currentTimeMillis() + Constants.ANSWER_WAIT_MS;
            // One poll every 250 ms for at most 30000 ms, so about 120 polls at most.
            while (sent && flagMode && System.currentTimeMillis() < end){
                try {
                    Thread.sleep(250);
                    URL agentURL = new URL("http://nswitch-server.example/api/devices/" + UUID + "/monitor");
                    urlConnection = (HttpURLConnection) agentURL.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String inputLine;
                        while ((inputLine = in.readLine()) != null)
                            json = inputLine;
                    }
                    urlConnection.disconnect();
                    // If the poll fails, json keeps its previous value, so the same reply is
                    // checked again.
                    jsonDevices = new JSONObject(json);
                    flagMode = checkDeviceState(desiredMode,jsonDevices);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }catch (JSONException e) {
                    e.printStackTrace();
                }catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v){
            super.onPostExecute(v);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // The activity restarts whether or not the mode was confirmed; the toast appears only
            // when it was not.
            if (flagMode) {
                Toast.makeText(DeviceActivity.this, Constants.NO_ANSWER, Toast.LENGTH_LONG).show();
            }
            restartActivity();
        }

        /**
         * Returns false, which stops polling, when the reported mode equals the wanted one. The
         * length check skips "{}" (2 characters). Example: {"parameters":{"mode":"Switch mode"}}
         * with "Switch mode" wanted returns false. A reply without parameters throws, and the loop
         * goes on polling.
         */
        private boolean checkDeviceState(String desiredState, JSONObject deviceState) throws JSONException {
            if(deviceState.toString().length()>4 && desiredState.equals(deviceState.getJSONObject(Constants.JSON_PARAMETERS).getString(Constants.DEVICE_MODE))){
                return false;
            }else{
                return true;
            }
        }
    }

}
