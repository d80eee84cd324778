/*
 * Collects a vehicle owner's name, contact details, state, city, registration and insurance expiry
 * date, posts them to the insurance service, and on success opens a web page for the returned
 * registration reference. onCreate prefills name and email from the "MyPrefs" shared preferences
 * and wires the state spinner so that each selection reloads the city spinner from the local city
 * database. When that database is empty, onCreate also starts a background POST whose JSON rows
 * are inserted into it. The expiry field is filled through date dialog 999, whose listener adds
 * the current hour and minute to the chosen date. Submitting validates the fields, checks
 * connectivity and then calls submitRegistration.
 */
package mas.carmanagement;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mas.carmanagement.util.City;
import mas.carmanagement.util.CityDatabaseHelper;
import mas.carmanagement.util.ConnectivityUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Insurance extends AppCompatActivity {
    Spinner stateSpinner, citySpinner;
    String userId, userName, userEmail;
    /**
     * Holds the array most recently parsed by parseStates; nothing else reads it.
     */
    JSONArray statesArray = null;
    private String regNumber;
    String statesJson;
    Button submitButton;
    EditText expiryField;
    /**
     * Shared by two paths: the submit callback stores the server status here and then branches on
     * it, while parseStates reuses it as scratch space for each row's "State" value.
     */
    private String response;
    /**
     * Shown in the state spinner in this order. The first entry is the placeholder at position 0,
     * and selecting it passes "Select State" to loadCities like any other entry.
     */
    private String[] states = {"Select State", "Andaman and Nicobar Islands", "Andhra Pradesh", "Arunachal Pradesh",
            "Assam", "Bihar", "Chandigarh", "Chhattisgarh", "Dadra and Nagar Haveli", "Delhi", "Goa", "Gujarat",
            "Haryana", "Himachal Pradesh", "Jammu and Kashmir", "Jharkhand", "Karnataka", "Karnatka", "Kerala",
            "Madhya Pradesh", "Maharashtra", "Manipur", "Meghalaya", "Mizoram", "Nagaland", "Odisha",
            "Puducherry", "Punjab", "Rajasthan", "Tamil Nadu", "Telangana", "Tripura", "Uttar Pradesh",
            "Uttarakhand", "West Bengal"};
    /**
     * Created when the field is initialised, with the activity as context. It caches cities across
     * launches, so onCreate only fetches states when the table is empty.
     */
    CityDatabaseHelper cityDb = new CityDatabaseHelper(this);

    Calendar calendar;
    /**
     * DatePicker months are zero-based, so one is added before display: picking March arrives as
     * monthOfYear 2 and is shown as 3.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            showExpiryDate(year, monthOfYear + 1, dayOfMonth);
        }
    };
    /**
     * Captured once in onCreate. year, month and day seed the picker, while hour and minute are
     * appended to every date the user picks.
     */
    int year, month, day, hour, minute;

    /**
     * Builds "year-month-day hour:minute:00" with no zero padding. For example, month 3, day 5,
     * hour 9 and minute 7 produce "Y-3-5 9:7:00", where Y is the year.
     */
    private void showExpiryDate(int year, int month, int day) {

        expiryField.setText(new StringBuilder().append(year).append("-").append(month).append("-").append(day)
                .append(" ").append(hour).append(":").append(minute).append(":").append("00"));
    }

    /**
     * Posts the form under request id "67" through AQuery, with a progress dialog shown while the
     * call runs. The callback shows toasts and starts activities directly, and the email and
     * registration values are sent unchecked.
     */
    private void submitRegistration(String name, String mobile, String emailId, String state, String city, String registration, String expiryDate) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("req_id", "67");
        params.put("name", name);
        params.put("phone", mobile);
        params.put("email", emailId);
        params.put("state", state);
        params.put("city", city);
        params.put("registration", registration);
        params.put("DatePic", expiryDate);

        ProgressDialog progressDialog = new ProgressDialog(Insurance.this);
        progressDialog.setMessage("Please wait ...");

        new AQuery(Insurance.this).progress(progressDialog).ajax(getString(R.string.insuranceservice), params, String.class,
                new AjaxCallback<String>() {
                    @Override
                    public void callback(String url, String result, AjaxStatus status) {
                        super.callback(url, result, status);
                        Log.e("Json", "" + result);
                        JSONArray arraylist;
                        // no answer, a bad one or one without a row counts as a connection problem
                        Insurance.this.response = "exception";
                        try {
                            // A null result becomes "", so the JSONArray constructor throws
                            // JSONException instead of failing on null, and response stays
                            // "exception".
                            arraylist = new JSONArray(result == null ? "" : result);
                            // If several rows come back, the last row's "responce" and "data" win.
                            // An empty array leaves response as "exception".
                            for (int i = 0; i < arraylist.length(); i++) {
                                JSONObject jsonobject = arraylist.getJSONObject(i);
                                Insurance.this.response = jsonobject.getString("responce");
                                Insurance.this.regNumber = jsonobject.getString("data");
                            }
                        } catch (JSONException e1) {

                        }
                        // The comparisons are case-sensitive for "Success" and "Fail". Any status
                        // other than the four handled here produces no message at all.
                        if (Insurance.this.response.equals("Success")) {
                            startActivity(new Intent(getApplicationContext(), WebPage.class)
                                    .putExtra("title", "Insurance")
                                    .putExtra("url", "http://www.insurance.example/quote/car/?regnum=" + Insurance.this.regNumber));
                            overridePendingTransition(R.anim.lefttoright, R.anim.righttoleft);
                        } else if (Insurance.this.response.equals("Fail")) {
                            Toast.makeText(getApplicationContext(), "Data Not Save", Toast.LENGTH_LONG).show();
                        } else if (Insurance.this.response.equalsIgnoreCase("exception") || Insurance.this.response.equalsIgnoreCase("unsuccessful")) {
                            Toast.makeText(getApplicationContext(), "OOPs! Something went wrong. Connection Problem.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Accepts either a digit or "+", or a one-to-three digit code in parentheses, followed by 3 to
     * 15 digits, hyphens, dots or spaces. onClick also requires exactly ten characters. So
     * "0123456789" passes (first "0", then nine digits), and so does "+12 345 67" ("+", then nine
     * characters from the allowed set).
     */
    public static boolean isValidPhone(String phone) {
        Pattern pattern = Pattern.compile("^([0-9\\+]|\\(\\d{1,3}\\))[0-9\\-\\. ]{3,15}$");
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
    }

    /**
     * Rebuilds the city spinner from the database rows for the given state, which replaces any
     * earlier city selection. A null row keeps its position as a null name, so the adapter has one
     * entry per row. An empty result leaves the spinner with no selectable item.
     */
    public void loadCities(String stateName) {
        List<City> list = cityDb.getCitiesByState(stateName);
        List<String> names = new ArrayList<String>(list.size());
        for (City city : list)
            names.add(city != null ? city.getCityName() : null);
        citySpinner = (Spinner) findViewById(R.id.txtcity);
        ArrayAdapter<String> theAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
        theAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        citySpinner.setAdapter(theAdapter);
    }

    /**
     * Expects a JSON array of objects, each with "State" and "StateCity", and inserts one City per
     * row whose State is non-empty. Any exception stops the loop and is only printed, for example
     * when statesJson holds the plain "exception" or "unsuccessful" marker. Rows inserted before
     * the failure stay in the database.
     */
    protected void parseStates() {

        try {
            statesArray = new JSONArray(statesJson);
            for (int i = 0; i < statesArray.length(); i++) {
                JSONObject json_data = statesArray.getJSONObject(i);
                response = json_data.getString("State");
                if (!response.equals("")) {
                    City city = new City();
                    city.setState(json_data.getString("State"));
                    city.setCityName(json_data.getString("StateCity"));
                    cityDb.insertCity(city);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs requestStates off the main thread and passes its text to handleResult on the main
     * thread in onPostExecute. It returns 0 at once, before the fetch finishes. New cities only
     * reach the city spinner at the next state selection, because nothing reloads it when the
     * insert completes.
     */
    public int fetchStates() {
        AsyncTask<String, String, String> dataFetchTask = new AsyncTask<String, String, String>() {
            URL url = null;
            HttpURLConnection connection;

            protected void onPreExecute() {
                super.onPreExecute();
            }

            // Sends the form body "req_id=68&usname=<userId>" by POST, with a 10 second connect
            // timeout and a 15 second read timeout. On HTTP 200 it returns the body with each line
            // followed by "\n". Any other status returns "unsuccessful", and a malformed URL or
            // any I/O error returns "exception".
            protected String requestStates(String... params) {
                try {
                    url = new URL(getString(R.string.insuranceservice));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return "exception";
                }
                try {
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setReadTimeout(15000);
                    connection.setConnectTimeout(10000);
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("req_id", "68")
                            .appendQueryParameter("usname", userId);
                    // getEncodedQuery yields the percent-encoded pairs without a leading "?",
                    // which is the form a POST body needs.
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    connection.connect();
                } catch (IOException e) {
                    e.printStackTrace();
                    return "exception";
                }
                try {
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String line;
                        InputStream is = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder result = new StringBuilder();
                        while ((line = reader.readLine()) != null) {
                            result.append(line).append("\n");
                        }
                        return result.toString();
                    } else {
                        return "unsuccessful";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return "exception";
                } finally {
                    // Runs on every exit from the response phase, including the non-200 return and
                    // the I/O error return.
                    connection.disconnect();
                }
            }

            protected void handleResult(String result) {
                // Must be set before parseStates, which reads statesJson rather than taking a
                // parameter.
                statesJson = result;
                parseStates();
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            @Override
            protected String doInBackground(String... params) {
                return requestStates(params);
            }
        };
        dataFetchTask.execute();
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insurance);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Same preferences file that Login writes "userid", "email" and "name" into. Missing keys
        // fall back to empty strings.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPrefs", android.content.Context.MODE_PRIVATE);
        userId = prefs.getString("userid", "");
        userName = prefs.getString("name", "");
        userEmail = prefs.getString("email", "");
        ((EditText) findViewById(R.id.txtname)).setText(userName);
        ((EditText) findViewById(R.id.txtemail)).setText(userEmail);
        submitButton = (Button) findViewById(R.id.submit);
        expiryField = (EditText) findViewById(R.id.txtexpirydate);
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so the value is
        // passed on unchanged.
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        stateSpinner = (Spinner) findViewById(R.id.txtstate);
        ArrayAdapter<String> theAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, states);
        theAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSpinner.setAdapter(theAdapter);
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int postion, long id) {
                String state = parent.getItemAtPosition(postion).toString();
                loadCities(state);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = ((EditText) findViewById(R.id.txtname)).getText().toString();
                String email = ((EditText) findViewById(R.id.txtemail)).getText().toString();
                String mobile = ((EditText) findViewById(R.id.txtmobile)).getText().toString();
                String registration = ((EditText) findViewById(R.id.txtregistration)).getText().toString();
                // The state spinner always has the adapter set above, so a selected item exists
                // here.
                String state = ((Spinner) findViewById(R.id.txtstate)).getSelectedItem().toString();
                String city = null;
                // The city spinner has no selected item when loadCities found no cities for the
                // state. toString then throws NullPointerException, which is caught, leaving city
                // null so the check below rejects the form.
                try {
                    city = ((Spinner) findViewById(R.id.txtcity)).getSelectedItem().toString();
                } catch (NullPointerException ee) {
                }
                String expiryDate = ((EditText) findViewById(R.id.txtexpirydate)).getText().toString();

                // Checks are made in this order: non-empty name, a mobile of exactly ten
                // characters, a city, and an expiry date. Then comes the phone pattern, then
                // connectivity. Email and registration are not required.
                if (name.length() > 0 && mobile.length() == 10 && city != null && city.length() > 0 && expiryDate.length() > 0) {
                    if (isValidPhone(mobile)) {
                        if (ConnectivityUtil.isConnected(Insurance.this)) {
                            submitRegistration(name, mobile, email, state, city, registration, expiryDate);
                        } else {
                            Toast.makeText(getApplicationContext(), "Please Check internet", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Please enter valid Phone!", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Please enter the All credentials!", Toast.LENGTH_LONG).show();
                }
            }
        });
        // The network fetch happens only while the city table is empty, for example on the first
        // launch.
        if (cityDb.getCityCount() == 0) {
            fetchStates();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // 999 is the id that setDate passes to showDialog. Any other id yields no dialog.
        if (id == 999) {
            DatePickerDialog mDatePicker = new DatePickerDialog(this,
                    dateListener, year, month, day);
            // The minimum is the moment onCreate read the calendar, so dates before that cannot be
            // picked.
            mDatePicker.getDatePicker().setMinDate(calendar.getTimeInMillis());
            return mDatePicker;
        }
        return null;
    }

    /**
     * Opens the expiry date dialog. The View parameter is unused, and it lets this method serve as
     * a click handler.
     */
    public void setDate(View v) {
        showDialog(999);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
