/*
 * Android screen that shows and edits the settings of one output ("Q1", "Q2" or "Q3") of a device,
 * read from and written to a REST service. onCreate reads the device and output JSON from the
 * intent; getConfig picks the JSON key names for that output and starts HTTPGetTask, whose result
 * fills the widgets through setConfig, which then starts a MonitorTask polling loop once a second.
 * Each user edit first updates its widget, then snapshots the widgets into desiredJson with
 * readDesiredWidget, then posts the change with HTTPPostTask, which polls the monitor endpoint
 * until the reported state matches or a wait ends. The fields selector, configurationFlag,
 * postRegionFlag and dayFlag are shared between these paths, and the key-name fields must be set
 * by getConfig before any of them run.
 */
package com.example.josea.nswitchproductapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LightActivity extends AppCompatActivity {
	//deviceString is the json string of the selected device
	String deviceString = null;
	// UUID parent device id selected form list
	String UUID = null;
	// outputStrin selected output details
	String outputString = null;

	/**
	 * Key names from Constants for the selected output, not values; getConfig assigns them, and
	 * they stay null when the output is none of Q1, Q2 or Q3.
	 */
	String lightOn = null;
	String lightOff = null;
	String autoQSelected = null;

	/**
	 * qSelected is the output name used as the key into "parameters"; qStatus is the key of its
	 * on/off boolean; regionUUID is "-1" when no region is chosen; powerSelected is the load key,
	 * such as "power1".
	 */
	String qSelected = null;
	String qStatus = null;
	String regionUUID = null;
	String powerSelected = null;

	/**
	 * Consumption keys for current and last-period figures, e.g. "consumedPower2" and "consume2"
	 * for Q2. qBool mirrors the bulb button so a tap knows which way to toggle; dayFlag makes
	 * HTTPPostTask confirm only restartDay instead of the whole output.
	 */
	String consumedPowerSelected = null;
	String consumedSelected = null;
	boolean qBool = false;
	boolean dayFlag = false;

	/**
	 * desiredJson is the widget snapshot checkDeviceState compares with the monitor reply;
	 * selector picks the poll target (0 device, 1 region); configurationFlag turns 1 a second
	 * after setConfig and gates region posts; postRegionFlag marks an in-flight post as a region
	 * change.
	 */
	JSONObject desiredJson = new JSONObject();
	int selector = 0;
	int configurationFlag = 0;
	int postFlag = 0;
	boolean postRegionFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before the checkbox setup and every findViewById below.
		setContentView(R.layout.light_activity);

		// Hide the home button in the action bar
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		// The caller must supply both extras: "json" holds the device object and "device" the
		// output object; getConfig parses both.
		Bundle bundle = getIntent().getExtras();
		deviceString = bundle.getString("json");
		outputString = bundle.getString("device");
		setupConfigCheckBox();
		setupPowerCheckBox();
		//----------------------------------

		final Spinner spinner = (Spinner) findViewById(R.id.region_list);
		//Selects the region
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.region, android.R.layout.simple_spinner_item);


		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Apply the adapter to the spinner
		spinner.setAdapter(adapter);
		// The spinner also reports its first selection and the setSelection made in setConfig; the
		// configurationFlag test below keeps those from posting.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long arg3) {
                /* Region Functionality */
				((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
				// Position 0 means no region, encoded as "-1"; any position above 1 leaves
				// regionUUID unchanged.
				if(position == 0)
				{
					regionUUID = "-1";
				}
				else if(position == 1)
				{
					regionUUID = Constants.NORTH_REGION;

				}

				// Only true after setConfig's delayed start, so only real user picks post a
				// region.
				if(configurationFlag == 1)
				{
					try {
						// The flag must be set before readDesiredWidget so the snapshot holds only
						// the region, which checkDeviceState then compares.
						postRegionFlag = true;
						readDesiredWidget();
						new HTTPPostTask(readRegion(regionUUID)).execute();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Log.v("NothingSelected Item", "" + spinner.getSelectedItem());
			}
		});

		//-------------------------------------------

		try {
			getConfig(deviceString, outputString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Reopens the device screen with the same device JSON it was started from.
		Intent intent = new Intent(this, DeviceActivity.class);
		intent.putExtra("json",deviceString);
		startActivity(intent);
	}


	public void getConfig(String devices,String outputStr) throws JSONException {
		JSONObject jsonDevices = new JSONObject(devices);
		JSONObject jsonOutput = new JSONObject(outputStr);
		// The output name decides which set of key names the rest of the screen uses.
		qSelected = jsonOutput.getString("output");
		((TextView) findViewById(R.id.name)).setText(jsonDevices.getString(Constants.JSON_NAME));
		((TextView) findViewById(R.id.selected_q)).setText(jsonOutput.getString("output"));

		// Example: "Q2" selects lightOn2, lightOff2, autoQ2, Q2Status and the keys "power2",
		// "consumedPower2", "consume2".
		if(qSelected.equals("Q1"))
		{
			lightOn = Constants.lightOn1;
			lightOff = Constants.lightOff1;
			autoQSelected = Constants.autoQ1;
			qStatus = Constants.Q1Status;
			powerSelected = "power1";
			consumedPowerSelected = "consumedPower1";
			consumedSelected = "consume1";
		}
		else if(qSelected.equals("Q2"))
		{
			lightOn = Constants.lightOn2;
			lightOff = Constants.lightOff2;
			autoQSelected = Constants.autoQ2;
			qStatus = Constants.Q2Status;
			powerSelected = "power2";
			consumedPowerSelected = "consumedPower2";
			consumedSelected = "consume2";
		}
		else if(qSelected.equals("Q3"))
		{
			lightOn = Constants.lightOn3;
			lightOff = Constants.lightOff3;
			autoQSelected = Constants.autoQ3;
			qStatus = Constants.Q3Status;
			powerSelected = "power3";
			consumedPowerSelected = "consumedPower3";
			consumedSelected = "consume3";
		}
		// UUID must be set before HTTPGetTask starts, since its background request reads it.
		UUID = jsonDevices.getString(Constants.UU_ID);

		new HTTPGetTask().execute();

	}

	/**
	 * Shows the load as "<value>W"; readDesiredWidget strips the last character back off, so this
	 * format must be kept.
	 */
	public void QPower(JSONObject qJson) throws JSONException {

		((Button) findViewById(R.id.changeP)).setText( qJson.getString(powerSelected) + "W");

	}

	/**
	 * Fills the widgets once from the first monitor reply; the output object is found by
	 * re-parsing outputString rather than using qSelected.
	 */
	public void setConfig(JSONObject jsonParameters) throws JSONException {

		JSONObject jsonOutput = new JSONObject(outputString);
		JSONObject qJson = jsonParameters.getJSONObject(jsonOutput.getString("output"));
		((Button) findViewById(R.id.billing_day)).setText("Day " + jsonParameters.getString("restartDay"));

		QStatus(qJson);
		QAuto(qJson);
		QlightWindow(qJson);
		QPower(qJson);


		// Only the north region is mapped back to a spinner row; setSelection fires
		// onItemSelected, which sets regionUUID but cannot post because configurationFlag is still
		// 0.
		if (jsonParameters.getString("region").equals(Constants.NORTH_REGION)) {
			((Spinner) findViewById(R.id.region_list)).setSelection(1);
		}

		// The one-second delay lets that spinner callback run before configurationFlag turns 1;
		// the isDestroyed check stops the chain once the activity is gone.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (isDestroyed()) {
					return;
				}
				configurationFlag = 1;
				new MonitorTask().execute();
			}
		}, 1000);

	}


	/**
	 * "-1" in either bound means no schedule and clears the button; otherwise it shows "on - off",
	 * e.g. "100 - 300", the format getLightOn and getLightOff parse back.
	 */
	public void QlightWindow(JSONObject qJson) throws JSONException {
		String lightOnValue;
		String lightOffValue;

		lightOnValue = qJson.getString(lightOn);
		lightOffValue = qJson.getString(lightOff);

		Button button1 = (Button) findViewById(R.id.auto_q1);
		if (lightOnValue.equals("-1") || lightOffValue.equals("-1"))
			button1.setText("");
		else button1.setText(lightOnValue + " - " + lightOffValue);


	}

	/**
	 * Sets the bulb image and qBool from the server value so later taps toggle from the reported
	 * state.
	 */
	public void QStatus(JSONObject qJson) throws JSONException {

		Button button = (Button) findViewById(R.id.output_q);
		if (qJson.getBoolean(qStatus)) {
			button.setBackgroundDrawable(getResources().getDrawable(R.drawable.bulb_on));
			qBool = true;
		} else if (!qJson.getBoolean(qStatus)) {
			button.setBackgroundDrawable(getResources().getDrawable(R.drawable.bulb_off));
			qBool = false;
		}

	}

	/**
	 * The button text itself records the auto mode for the chosen output; getAutoBoolean and
	 * autoQFunction read it back, so the on and off strings must differ.
	 */
	public void QAuto(JSONObject qJson) throws JSONException {

		Button auto_Btn = (Button) findViewById(R.id.auto_q);
		if (autoQSelected.equals(Constants.autoQ1))
		{
			if (qJson.getBoolean(autoQSelected)) {
				auto_Btn.setText(R.string.auto_Q1_on);
			} else if (!qJson.getBoolean(autoQSelected)) {
				auto_Btn.setText(R.string.auto_Q1_off);
			}
		}
		else if (autoQSelected.equals(Constants.autoQ2))
		{
			if (qJson.getBoolean(autoQSelected)) {
				auto_Btn.setText(R.string.auto_Q2_on);
			} else if (!qJson.getBoolean(autoQSelected)) {
				auto_Btn.setText(R.string.auto_Q2_off);
			}
		}
		else if (autoQSelected.equals(Constants.autoQ3))
		{
			if (qJson.getBoolean(autoQSelected)) {
				auto_Btn.setText(R.string.auto_Q3_on);
			} else if (!qJson.getBoolean(autoQSelected)) {
				auto_Btn.setText(R.string.auto_Q3_off);
			}
		}
	}

	/**
	 * Builds {"parameters":{"region":uuid}}; "-1" is sent when the first spinner row is chosen.
	 */
	public JSONObject readRegion(String uuid) throws JSONException {
		JSONObject request = new JSONObject();
		JSONObject parameters = new JSONObject();
		parameters.put("region", uuid);
		request.put("parameters", parameters);
		return request;

	}


	/* Monitor Function ------------------------------------------------*/
	public class MonitorTask extends AsyncTask<Void, Void, JSONObject> {

		/**
		 * GETs the monitor of the device (selector 0) or of the region (selector 1) and returns
		 * its JSON, or null on a non-200 status, I/O error or unparsable body.
		 */
		@Override
		protected JSONObject doInBackground(Void... arg0) {
			HttpURLConnection conn;
			BufferedReader br;
			String json = null;
			String selectedUUID = "";
			// Any other selector value leaves the path segment empty.
			if(selector == 0)
			{
				selectedUUID = UUID;
			}
			else if(selector == 1)
			{
				selectedUUID = regionUUID;
			}
			try {
				// Connecting to url
				URL url = new URL("http://device-service.example/api/devices/" + selectedUUID + "/monitor");
				// Declare Connection
				conn = (HttpURLConnection) url.openConnection();

				// Set Request Method
				conn.setRequestMethod("GET");

				conn.setRequestProperty ("Accept", "application/json");

				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line;

					// Only the last line is kept, so the reply is expected on a single line.
					while ((line = br.readLine()) != null) {
						json = line;
					}
				}

				conn.disconnect();
				if (json != null) {
					return new JSONObject(json);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * setMonitor uses the selector of the request that just finished, then the selector flips:
		 * device to region only when a region is set, region back to device always. With
		 * regionUUID "-1" every poll stays on the device.
		 */
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			try {
				setMonitor(result);
				if (selector == 0) {
					if (!regionUUID.equals("-1")) {
						selector = 1;
					}
				} else if (selector == 1) {
					selector = 0;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * A JSONException from a missing key propagates to onPostExecute's catch before the reschedule
	 * below, which ends the polling loop.
	 */
	public void setMonitor(JSONObject jsonMonitor) throws JSONException {
		//Updates the widgets from the monitor response and schedules the next poll
		JSONObject jsonParameters = jsonMonitor == null ? null : jsonMonitor.getJSONObject(Constants.JSON_PARAMETERS);

		//selector 0 polls the device, selector 1 polls the region; a failed poll (null) changes nothing
		if (jsonParameters != null && selector == 0) {

			((Button) findViewById(R.id.billing_day)).setText("Day " + jsonParameters.getString("restartDay"));

			// The parameters object is keyed by output name, e.g. "Q1".
			JSONObject qJson = jsonParameters.getJSONObject(qSelected);

			QStatus(qJson);
			QAuto(qJson);
			QlightWindow(qJson);
			QPower(qJson);
			// Consumption figures are only shown from device polls, never from region polls.
			CalculatePower(jsonParameters);

		} else if (jsonParameters != null && selector == 1) {
			((TextView) findViewById(R.id.lux_val)).setText(jsonParameters.getString(Constants.LIGHT));
		}

		// Rescheduled after every reply, including a null one, so a failed request does not stop
		// polling.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (isDestroyed()) {
					return;
				}
				new MonitorTask().execute();
			}
		}, 1000);
	}

	/**
	 * Looks up the output object again and feeds it to the four display helpers.
	 */
	public void CalculatePower(JSONObject jsonParameters) throws JSONException {

		JSONObject qJson = jsonParameters.getJSONObject(qSelected);
		calcBill(qJson);
		calcLastBill(qJson);
		calcConsumedPower(qJson);
		calcLastConsumedPower(qJson);

	}

	void calcBill(JSONObject qJson) throws JSONException {
		//Calculate current consumption

		String power = qJson.getString(consumedPowerSelected);

		double consumedPower = Double.parseDouble(power);
		// The raw figure over 60000 is the kWh value calcConsumedPower shows, so the bill is kWh
		// times 11; e.g. 120000 gives 120000*11/60000 = 22.00$.
		double bill = (consumedPower * 11.0) / 60000;
		((TextView) findViewById(R.id.bill_at_moment)).setText(String.format("%.2f", bill) + "$");
	}

	void calcLastBill(JSONObject qJson) throws JSONException {
		//Calculate last bill if it was a month aggregate
		String power = qJson.getString(consumedSelected);
		// Same formula on the last-period key, e.g. "consume1" for Q1.
		double consumedPower = Double.parseDouble(power);
		double bill = (consumedPower * 11.0) / 60000;
		((TextView) findViewById(R.id.bill_last_month)).setText(String.format("%.2f", bill) + "$");
	}

	void calcLastConsumedPower(JSONObject qJson) throws JSONException {
		//Calculate last consume power if it was a month aggregate
		String power = qJson.getString(consumedSelected);
		// E.g. 30000 / 60000 shows "0.500KWH".
		double consumedPower = Double.parseDouble(power);
		((TextView) findViewById(R.id.consumed_last_month)).setText(String.format("%.3f", consumedPower / 60000) + "KWH");
	}

	void calcConsumedPower(JSONObject qJson) throws JSONException {
		//Calculate current consumed power

		String power = qJson.getString(consumedPowerSelected);
		// E.g. 120000 / 60000 shows "2.000KWH".
		double consumedPower = Double.parseDouble(power);

		((TextView) findViewById(R.id.consumed_this_month)).setText(String.format("%.3f", consumedPower / 60000) + "KWH");
	}



	/* Schedule Button Functions ------------------------*/
	public void enterLuxValue(View v) {

		// Starts the two-step light-window entry: this dialog asks for the on value, the next for
		// the off value.
		numberPickerAlertBox(R.id.auto_q1);
	}

	/**
	 * The positive button passes the text, even if empty, to the second dialog, which does the
	 * parsing and validation.
	 */
	public void numberPickerAlertBox(final int btnId) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Daylight");
		alert.setMessage("Enter lux value greater than 0 to turn on");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		// A number keyboard keeps input to digits, but empty input is still possible.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		alert.setView(input);

		alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String lightOnValue = input.getText().toString();
				numberPickerAlertBoxLightOff(btnId, lightOnValue);
			}
		});

		alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				dialog.cancel();
			}
		});

		alert.show();

	}

	/**
	 * Shows or hides config_layout by switching its height between wrap_content and 0; it returns
	 * early when the layout has no such checkbox.
	 */
	public void setupConfigCheckBox()
	{
		final CheckBox simpleCheckBox =  (CheckBox) findViewById(R.id.config_list);
		if(simpleCheckBox== null)
		{
			return;

		}
		simpleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					LinearLayout ll = (LinearLayout) findViewById(R.id.config_layout);
					ViewGroup.LayoutParams params = ll.getLayoutParams();
					params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					params.width = LinearLayout.LayoutParams.MATCH_PARENT;
					ll.setLayoutParams(params);
				} else {
					LinearLayout ll = (LinearLayout) findViewById(R.id.config_layout);
					ViewGroup.LayoutParams params = ll.getLayoutParams();
					params.height = 0;
					params.width = LinearLayout.LayoutParams.MATCH_PARENT;
					ll.setLayoutParams(params);
				}
			}
		});
	}

	/**
	 * Same show-and-hide behaviour for power_layout.
	 */
	public void setupPowerCheckBox()
	{
		final CheckBox simpleCheckBox =  (CheckBox) findViewById(R.id.power_list);
		if(simpleCheckBox== null)
		{
			return;

		}
		simpleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					LinearLayout ll = (LinearLayout) findViewById(R.id.power_layout);
					ViewGroup.LayoutParams params = ll.getLayoutParams();
					params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					params.width = LinearLayout.LayoutParams.MATCH_PARENT;
					ll.setLayoutParams(params);
				} else {
					LinearLayout ll = (LinearLayout) findViewById(R.id.power_layout);
					ViewGroup.LayoutParams params = ll.getLayoutParams();
					params.height = 0;
					params.width = LinearLayout.LayoutParams.MATCH_PARENT;
					ll.setLayoutParams(params);
				}
			}
		});
	}

	/**
	 * Second step: the off value must be at least the on value; equal values are accepted.
	 */
	public void numberPickerAlertBoxLightOff(final int btnId, final String lightOnValue) {
		final Button button = (Button) findViewById(btnId );
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Daylight");
		alert.setMessage("Enter lux value greater than " + lightOnValue + " to turn off");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		alert.setView(input);

		alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					// Example: on "100" and off "50" gives a toast and nothing is sent; off "300"
					// sets "100 - 300" and posts it. Empty or non-numeric text throws and is
					// caught below.
					if(Integer.parseInt(lightOnValue) > Integer.parseInt(input.getText().toString()))
					{
						CharSequence text = "Light off can't be lower than light on ";
						int duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(getApplicationContext(), text, duration);
						toast.show();
					}
					else {
						button.setText(lightOnValue + " - " + input.getText().toString());
						// The button is updated first so the snapshot contains the new window the
						// post is expected to produce.
						readDesiredWidget();
						new HTTPPostTask(lightComp(lightOnValue, input.getText().toString())).execute();
					}

				} catch (NumberFormatException e) {
					// Empty or non-numeric input is ignored
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				dialog.cancel();
			}
		});

		alert.show();

	}

	/**
	 * Builds {"parameters":{qSelected:{lightOn:on, lightOff:off}}} with both values as strings.
	 */
	public JSONObject lightComp(String lightOnValue,String lightOFF) throws JSONException {

		JSONObject request = new JSONObject();
		JSONObject parameters = new JSONObject();
		JSONObject jsonQ = new JSONObject();
		jsonQ.put(lightOn, lightOnValue );
		jsonQ.put(lightOff,lightOFF );
		parameters.put(qSelected,jsonQ);

		request.put(Constants.JSON_PARAMETERS, parameters);

		return request;

	}

	/**
	 * Snapshots the state the device should report after the next post; it must run after the
	 * widget change and before HTTPPostTask starts, since that task compares monitor replies with
	 * desiredJson.
	 */
	public void readDesiredWidget() throws JSONException {

		String changePowerW = ((Button) findViewById(R.id.changeP)).getText().toString();

		if(postRegionFlag == true)
		{
			// A fresh object each time so no keys from an earlier snapshot remain.
			desiredJson = new JSONObject("{}");
			desiredJson.put("region", regionUUID);
		}
		else
		{
			desiredJson = new JSONObject("{}");
			desiredJson.put(qStatus, qBool);
			desiredJson.put(autoQSelected, getAutoBoolean());
			// Strips the trailing "W", e.g. "150W" becomes "150".
			desiredJson.put(powerSelected, changePowerW.substring(0,changePowerW.length() - 1));
			desiredJson.put(lightOn, getLightOn());
			desiredJson.put(lightOff, getLightOff());
		}

	}

	/**
	 * Parses the on bound from the button: "100 - 300" splits on "-" into "100 " and the trailing
	 * space is dropped, giving "100". An empty button gives "-1", the value QlightWindow treats as
	 * no schedule.
	 */
	public String getLightOn()
	{
		Button button = (Button) findViewById(R.id.auto_q1);
		String buttonString = button.getText().toString();
		if(buttonString.equals(Constants.EMPTY))
		{
			return "-1";
		}
		else
		{
			String [] lightWindow = buttonString.split("-");
			String resulton= lightWindow[0];
			resulton = resulton.substring(0, resulton.length() -1);
			return resulton;
		}
	}

	/**
	 * The second piece of "100 - 300" is " 300"; dropping its leading space gives "300".
	 */
	public String getLightOff()
	{
		Button button = (Button) findViewById(R.id.auto_q1);
		String buttonString = button.getText().toString();
		if(buttonString.equals(Constants.EMPTY))
		{
			return "-1";
		}
		else
		{
			String [] lightWindow = buttonString.split("-");
			String resultoff= lightWindow[1];
			resultoff = resultoff.substring(1, resultoff.length());
			return resultoff;
		}
	}

	/**
	 * Reads the auto mode back from the button text; text matching none of the strings counts as
	 * false.
	 */
	public boolean getAutoBoolean()
	{
		Button auto_Btn = (Button) findViewById(R.id.auto_q);
		String buttonstring = auto_Btn.getText().toString();
		if (autoQSelected.equals(Constants.autoQ1))
		{
			if (buttonstring.equals(getString(R.string.auto_Q1_on))) {
				return true;
			} else if (buttonstring.equals(getString(R.string.auto_Q1_off))) {
				return false;
			}
		}
		else if(autoQSelected.equals(Constants.autoQ2))
		{
			if (buttonstring.equals(getString(R.string.auto_Q2_on))) {
				return true;
			} else if (buttonstring.equals(getString(R.string.auto_Q2_off))) {
				return false;
			}
		}
		else if(autoQSelected.equals(Constants.autoQ3))
		{
			if (buttonstring.equals(getString(R.string.auto_Q3_on))) {
				return true;
			} else if (buttonstring.equals(getString(R.string.auto_Q3_off))) {
				return false;
			}
		}

		return false;
	}




	/* Light Button Functions ------------------------*/
	public void autoQFunction(View v) throws JSONException {

		// Toggles the text between the on and off strings of the selected output; the text is the
		// only record of the new auto state.
		Button auto_Btn = (Button) findViewById(R.id.auto_q);
		String buttonstring = auto_Btn.getText().toString();

		if (autoQSelected.equals(Constants.autoQ1))
		{
			if (buttonstring.equals(getString(R.string.auto_Q1_on))) {
				auto_Btn.setText(getString(R.string.auto_Q1_off));
			} else if (buttonstring.equals(getString(R.string.auto_Q1_off))) {
				auto_Btn.setText(getString(R.string.auto_Q1_on));
			}
		}
		else if(autoQSelected.equals(Constants.autoQ2))
		{
			if (buttonstring.equals(getString(R.string.auto_Q2_on))) {
				auto_Btn.setText(getString(R.string.auto_Q2_off));
			} else if (buttonstring.equals(getString(R.string.auto_Q2_off))) {
				auto_Btn.setText(getString(R.string.auto_Q2_on));
			}
		}
		else if(autoQSelected.equals(Constants.autoQ3))
		{
			if (buttonstring.equals(getString(R.string.auto_Q3_on))) {
				auto_Btn.setText(getString(R.string.auto_Q3_off));
			} else if (buttonstring.equals(getString(R.string.auto_Q3_off))) {
				auto_Btn.setText(getString(R.string.auto_Q3_on));
			}
		}

		// The snapshot is taken after the toggle so it holds the new auto value.
		readDesiredWidget();
		try {
			new HTTPPostTask(readAutoQ()).execute();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flips qBool and the bulb image, then posts the new state.
	 */
	public void qStatusFunction(View v) throws JSONException {

		Button button_Q = (Button) findViewById(R.id.output_q);

		if (qBool) {
			button_Q.setBackgroundDrawable(getResources().getDrawable(R.drawable.bulb_off));
			qBool = false;
		} else if (!qBool) {
			button_Q.setBackgroundDrawable(getResources().getDrawable(R.drawable.bulb_on));
			qBool = true;
		}
		//send to server
		readDesiredWidget();
		try {
			new HTTPPostTask(readQStatus(qBool)).execute();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds {"parameters":{qSelected:{autoQSelected:bool}}}, taking the value from the button
	 * text just toggled.
	 */
	public JSONObject readAutoQ() throws JSONException {
		JSONObject request = new JSONObject();
		JSONObject parameters = new JSONObject();
		JSONObject jsonQ = new JSONObject();
		jsonQ.put(autoQSelected, getAutoBoolean());

		parameters.put(qSelected, jsonQ);

		request.put("parameters", parameters);

		return request;

	}

	/**
	 * Builds {"parameters":{qSelected:{qStatus:q}}}.
	 */
	public JSONObject readQStatus(boolean q) throws JSONException {
		JSONObject request = new JSONObject();
		JSONObject parameters = new JSONObject();
		JSONObject jsonQ = new JSONObject();

		jsonQ.put(qStatus, q);
		parameters.put(qSelected,jsonQ);

		request.put("parameters", parameters);

		return request;

	}

	/**
	 * Clearing the button makes getLightOn and getLightOff return "-1", so the snapshot matches
	 * the "-1","-1" pair posted here.
	 */
	public void cleanSchedule(View v) throws JSONException {
		Button q1_button = (Button) findViewById(R.id.auto_q1);
		q1_button.setText(Constants.EMPTY);
		readDesiredWidget();
		new HTTPPostTask(lightComp("-1", "-1")).execute();

	}

	//Change Power W value
	public void changePowerValue(View v) {
		// The clicked button's id is passed so the dialog updates that button.
		numberPickerAlertBoxLoad(v.getId());

	}
	//Change Power Day value
	public void changePowerDay(View v) {
		numberPickerAlertBoxDay(v.getId());

	}

	/**
	 * Asks for a load; the entered text is shown with "W" and posted as is.
	 */
	public void numberPickerAlertBoxLoad(final int btnId) {
		final Button button = (Button) findViewById(btnId);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("");
		alert.setMessage("Please enter Load in Watts(W)");
		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		alert.setView(input);

		alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String load = input.getText().toString();
				button.setText(load + "W");
				try {
					readDesiredWidget();
					new HTTPPostTask(getPower(input.getText().toString())).execute();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				dialog.cancel();
			}
		});

		alert.show();
	}

	/**
	 * Asks for the billing restart day; only 1 to 5 is accepted, e.g. 3 shows "Day 3" and posts
	 * it, while 0 or 9 closes the dialog with no change.
	 */
	public void numberPickerAlertBoxDay(final int btnId) {
		final Button button = (Button) findViewById(btnId);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Start billing cycle day");
		alert.setMessage("write a number bitween day 1 and day 5");
		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		alert.setView(input);

		alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					String dayText = input.getText().toString();
					int day = Integer.parseInt(dayText);

					if ((day > 0) && (day < 6)) {
						button.setText("Day " + input.getText().toString());
						readDesiredWidget();
						// Set before the task starts, so its background loop compares only
						// restartDay.
						dayFlag = true;
						new HTTPPostTask(getRestartDay(input.getText().toString())).execute();

					}

				} catch (NumberFormatException e) {
					// Empty or non-numeric input is ignored
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				dialog.cancel();
			}
		});

		alert.show();
	}

	/**
	 * Builds {"parameters":{"restartDay":day}}; checkDay compares this value with the monitor's as
	 * strings.
	 */
	public JSONObject getRestartDay(String day) throws JSONException {
		JSONObject request = new JSONObject();
		JSONObject parameters = new JSONObject();
		parameters.put("restartDay", day);
		request.put("parameters", parameters);

		return request;

	}

	/**
	 * Builds {"parameters":{qSelected:{powerSelected:value}}}.
	 */
	public JSONObject getPower(String value) throws JSONException {
		JSONObject request = new JSONObject();
		JSONObject parameters = new JSONObject();
		JSONObject jsonQ = new JSONObject();

		jsonQ.put(powerSelected, value);
		parameters.put(qSelected,jsonQ);

		request.put(Constants.JSON_PARAMETERS, parameters);

		return request;

	}





	/**
	 * Posts one change to the action endpoint, then polls the monitor every 250 ms until the
	 * device reports the desired state or Constants.ANSWER_WAIT_MS runs out, showing a toast when
	 * it is not confirmed. The non-cancelable progress dialog blocks other input meanwhile.
	 */
	public class HTTPPostTask extends AsyncTask<Void, Void, Void> {

		public JSONObject parameters = null;
		public String uuid = null;
		JSONObject jsonDevices = null;
		private ProgressDialog dialog = new ProgressDialog(LightActivity.this);
		/**
		 * compareJson stays true until a monitor reply matches; sent is true only after a 200
		 * response to the post.
		 */
		boolean compareJson = true, sent = false;
		String json = "{}";

		/**
		 * The device id is captured at construction for the post; the confirmation polls read the
		 * UUID field directly.
		 */
		public HTTPPostTask(JSONObject params) {
			uuid = UUID;
			parameters = params;

		}

		/**
		 * Returns true, meaning keep waiting, while the posted and reported restartDay strings
		 * differ.
		 */
		private boolean checkDay(JSONObject desired,JSONObject json ) throws JSONException {
			boolean action = false;
			if(!desired.getJSONObject("parameters").getString("restartDay").equals(json.getJSONObject("parameters").getString("restartDay")))
			{
				action = true;
			}
			return action;
		}

		/**
		 * Returns true, meaning keep waiting, unless the reply matches. A reply whose text is 4
		 * characters or shorter, such as the initial "{}", never matches. A region match also
		 * clears postRegionFlag.
		 */
		private boolean checkDeviceState(JSONObject desired,JSONObject json ) throws JSONException {
			boolean action = true;
			if( json.toString().length() > 4)
			{
				if(postRegionFlag == true)
				{
					String region = json.getJSONObject("parameters").getString("region");
					System.out.println(desired.toString());
					System.out.println(region);
					if(desired.getString("region").equals(region))
					{
						action = false;
						postRegionFlag =false;
					}
				}
				else
				{
					// The consumption keys are removed because desiredJson never holds them, so
					// the texts could not otherwise be equal.
					JSONObject jsonQ = json.getJSONObject("parameters").getJSONObject(qSelected);

					if(qSelected.equals(Constants.Q1))
					{
						jsonQ.remove("consumedPower1");
						jsonQ.remove("consume1");
					}
					else if(qSelected.equals(Constants.Q2))
					{
						jsonQ.remove("consumedPower2");
						jsonQ.remove("consume2");
					}
					else if(qSelected.equals(Constants.Q3))
					{
						jsonQ.remove("consumedPower3");
						jsonQ.remove("consume3");
					}

					System.out.println(desired.toString());
					System.out.println(jsonQ.toString());

					// The serialized texts are compared, so both objects need the same keys with
					// the same values in the same order.
					if(desired.toString().equals(jsonQ.toString()))
					{
						action = false;
					}
				}


			}

			return action;
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("Sending.....");
			dialog.setCancelable(false);
			dialog.show();

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			DataOutputStream printout;
			try {
				URL url = new URL("http://device-service.example/api/devices/" + uuid + "/action");
				HttpURLConnection  con = (HttpURLConnection) url.openConnection();
				con.setDoOutput(true);
				// Set Request Method = "POST"
				con.setRequestMethod("POST");
				// Add Header
				con.setRequestProperty("Content-Type", "application/json");
				//Connection
				con.connect();
				//Data Ready for Writing
				printout = new DataOutputStream(con.getOutputStream());
				printout.writeBytes(parameters.toString());

				//Get http Code Response
				int httpResult = con.getResponseCode();
				System.out.println(httpResult);
				// Any other status or an I/O error skips the wait loop, so compareJson stays true
				// and onPostExecute reports no answer.
				sent = httpResult == HttpURLConnection.HTTP_OK;
				//Write and close
				printout.flush();
				printout.close();
				con.disconnect();

			} catch (IOException e) {
				//Connection Failed
			}

			//Check if Desired = Notify (State,Config,Device), only for a change the server took, until the wait ends
			long end = System.currentTimeMillis() + Constants.ANSWER_WAIT_MS;
			// Each round sleeps 250 ms before polling; dayFlag picks which check runs.
			while (sent && compareJson && System.currentTimeMillis() < end){

				try {
					Thread.sleep(250);
					BufferedReader br = null;
					HttpURLConnection con2 = (HttpURLConnection) (new URL("http://device-service.example/api/devices/" + UUID + "/monitor")).openConnection();
					con2.setRequestMethod("GET");
					con2.setRequestProperty("Accept", "application/json");
					if (con2.getResponseCode() == HttpURLConnection.HTTP_OK) {
						br = new BufferedReader(new InputStreamReader(con2.getInputStream()));
						String line;

						while ((line = br.readLine()) != null) {
							//Save the response Json Object from monitor
							json = line;
						}
					}

					con2.disconnect();
					// If a poll fails, json keeps its previous text, starting as "{}"; a missing
					// "parameters" key throws, is caught, and the loop continues.
					jsonDevices = new JSONObject(json);
					if(dayFlag)
					{
						// parameters is the posted request, so its restartDay is compared directly
						// with the reported one.
						compareJson = checkDay(parameters,jsonDevices);
						if(compareJson == false)
						{
							dayFlag = false;
						}
					}
					else{
						// Compares with the snapshot readDesiredWidget took before this task was
						// created.
						compareJson = checkDeviceState(desiredJson,jsonDevices);
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}


			}

			return null;
		}

		/**
		 * On success the flags were already cleared during the comparison; when unconfirmed, both
		 * are reset here so the next post is not checked in the wrong mode.
		 */
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			postFlag = 1;
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (compareJson) {
				dayFlag = false;
				postRegionFlag = false;
				Toast.makeText(LightActivity.this, Constants.NO_ANSWER, Toast.LENGTH_LONG).show();
			}

		}
	}

	/* Loads the device settings from the API and applies them to the widgets */
	public class HTTPGetTask extends AsyncTask<Void, Void, JSONObject>
	{
		/**
		 * Non-cancelable dialog shown while the first settings load runs.
		 */
		private ProgressDialog dialog = new ProgressDialog(LightActivity.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("Getting device settings.....");
			dialog.setCancelable(false);
			dialog.show();
		}

		/**
		 * GETs the device monitor once; returns null on a non-200 status, I/O error or unparsable
		 * body.
		 */
		@Override
		protected JSONObject doInBackground(Void... arg0) {
			BufferedReader br;
			JSONObject jsonConfigs = null;
			try {

				// Connecting to url
				URL url = new URL("http://device-service.example/api/devices/" + UUID + "/monitor");

				// Declare Connection
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();

				// Set Request Method
				conn.setRequestMethod("GET");

				conn.setRequestProperty("Accept", "application/json");

				String json = null;
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line;
					// Only the last line of the body is kept.
					while ((line = br.readLine()) != null) {
						//Save the response Json Object from monitor
						json = line;
					}
				}
				conn.disconnect();

				//Convert json to JsonObject
				if (json != null) {
					jsonConfigs = new JSONObject(json);
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return jsonConfigs;
		}

		/**
		 * A null result shows a toast and skips setConfig, so the monitor loop never starts.
		 */
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			try {
				if (result == null) {
					Toast.makeText(LightActivity.this, Constants.NO_ANSWER, Toast.LENGTH_LONG).show();
					return;
				}
				// setConfig takes the inner "parameters" object, whereas setMonitor takes the
				// whole reply and extracts it itself.
				setConfig(result.getJSONObject("parameters"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
}
