/*
 * Registers a new account in two steps: the form is checked, an OTP dialog opens and sendOtp asks
 * the server for a code, which is kept in serverOtp. When the code entered in the dialog matches,
 * registerUser posts the account, stores the returned user id in "MyPrefs" and starts Home on a
 * fresh task. The code can be typed or filled in by a broadcast receiver that is registered on
 * every onResume. For social sign-up, email, name and socialId come either from the launching
 * intent's extras or from a result with code 200. A non-empty socialId hides the password fields,
 * narrows validation to the mobile number and sends socialId in place of a password.
 */
package mas.carmanagement;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;

import java.util.HashMap;

import mas.carmanagement.util.AlertUtil;
import mas.carmanagement.util.ConnectivityUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* Register activity to register user with app
*/
public class Register extends AppCompatActivity implements View.OnClickListener {

    private EditText userNameField, mobileField, emailField, passwordField, rePasswordField, crNumberField, cityField, pinCodeField, otpField;
    private Button submitButton;
    private ImageView fbLoginButton;
    private ImageView gplusLoginButton;
    /**
     * Snapshots taken from the form in onClick when submit is tapped; the OTP dialog later passes
     * them to registerUser.
     */
    private String gcmId, email, userName, mobile, password, rePassword, carNumber;
    private int unusedRequestCode = 100;
    private String webServiceUrl;
    private String extraField;
    private View focusedView = null;
    private SharedPreferences prefs;
    /**
     * Empty until a successful sendOtp reply. Blank input is rejected before the comparison, so
     * the empty starting value never matches.
     */
    private String serverOtp = "";
    /**
     * Empty means password sign-up; a social launch or social result fills it and switches both
     * validation and the registration parameters.
     */
    private String socialId = "";
    /**
     * Set only by a social result; otherwise registration sends the empty string.
     */
    private String profilePicture = "";
    /**
     * Fills the OTP field when an OTP broadcast arrives; registerOtpReceiver recreates it on every
     * resume.
     */
    BroadcastReceiver otpReceiver;

    // Method for get OTP while register
    private void sendOtp(String email, String contact) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading ...");
        progressDialog.setCancelable(false);
        com.androidquery.AQuery httpClient = new com.androidquery.AQuery(this);
        HashMap<String, Object> postParams = new HashMap<>();
        postParams.put("req_id", "65");
        postParams.put("email", email);
        postParams.put("mobile", contact);

        // The reply is JSON under "user_details": on "success" its "data" is the code, otherwise
        // "data" is a message shown to the user.
        httpClient.progress(progressDialog).ajax(webServiceUrl, postParams, String.class, new com.androidquery.callback.AjaxCallback<String>() {
            @Override
            public void callback(String url, String response, AjaxStatus error) {
                super.callback(url, response, error);
                // A failed request ends silently: serverOtp keeps its old value and every code
                // entered is rejected.
                if (response == null) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(response).getJSONObject("user_details");
                    // The status is compared without regard to case, so "Success" also counts.
                    if(jsonObject.getString("responce").equalsIgnoreCase("success")){
                        serverOtp = jsonObject.getString("data");
                    }else {
                        Toast.makeText(Register.this, jsonObject.getString("data"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //Method for user register
    private void registerUser(String userName, String email, String password, String mobile, String otp, String carNumber, String gcmId) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading ...");
        progressDialog.setCancelable(false);
        com.androidquery.AQuery httpClient = new com.androidquery.AQuery(this);
        HashMap<String, Object> postParams = new HashMap<>();
        postParams.put("req_id", "1");
        postParams.put("name", userName);
        postParams.put("email", email);
        postParams.put("mobile", mobile);
        // Exactly one of password or socialId is sent, depending on whether this is a social
        // sign-up.
        if (socialId.equals(""))
            postParams.put("password", password);
        else
            postParams.put("socialId", socialId);
        postParams.put("carnumber", carNumber);
        // City and pin code are read from their fields when the request is sent, not from the
        // snapshot taken in onClick.
        postParams.put("cityName", cityField.getText().toString());
        postParams.put("pinCode", pinCodeField.getText().toString());
        postParams.put("gcmId", gcmId);
        // The picture is sent as a plain string value, unlike Profile's File upload.
        postParams.put("user_image", profilePicture);
        postParams.put("otp", otp);

        httpClient.progress(progressDialog).ajax(webServiceUrl, postParams, String.class, new com.androidquery.callback.AjaxCallback<String>() {
            @Override
            public void callback(String url, String response, AjaxStatus error) {
                super.callback(url, response, error);
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response).getJSONObject("user_details");
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                String userid = object.getString("user_id");
                                // A user_id of "0" means the account was not created; nothing is
                                // shown in that case and the screen stays open.
                                if (userid != null && !userid.equals("0")) {
                                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("userid", userid);
                                    editor.putString("email", email);
                                    editor.putString("name", userName);
                                    editor.putString("mobile", mobile);
                                    editor.apply();
                                    // NEW_TASK with CLEAR_TASK removes this screen from the back
                                    // stack, so pressing back from Home does not return to
                                    // registration.
                                    startActivity(new Intent(Register.this, Home.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                }

                            }
                        } else {
                            Toast.makeText(Register.this, "Not Registered", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else
                    Toast.makeText(Register.this, "Internet Error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // method for otp register receiver
    private void registerOtpReceiver() {
        IntentFilter mIntentFilter = new IntentFilter();
        // Listens for the custom action "android.intent.action.OTP" and expects the code in the
        // "otpCode" extra.
        mIntentFilter.addAction("android.intent.action.OTP");
        // onResume calls this each time the screen returns, so the old receiver is removed first
        // to avoid registering two.
        if (otpReceiver != null)
            unregisterReceiver(otpReceiver);
        otpReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("onReceive", "Sms recieved in progress");
                String otpCompare = intent.getStringExtra("otpCode");
                // Writes into the field of the most recently built OTP dialog, so the user only
                // has to tap Verify.
                otpField.setText(otpCompare);
            }
        };
        registerReceiver(otpReceiver, mIntentFilter);
    }

    // Method for initialize views
    private void initViews() {
        prefs = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        webServiceUrl = getResources().getString(R.string.webservice);
        passwordField = (EditText) findViewById(R.id.txtpassword);
        rePasswordField = (EditText) findViewById(R.id.repassword);
        userNameField = (EditText) findViewById(R.id.txtusername);
        emailField = (EditText) findViewById(R.id.txtemail);
        mobileField = (EditText) findViewById(R.id.txtmobile);
        crNumberField = (EditText) findViewById(R.id.txtcrno);
        cityField = (EditText) findViewById(R.id.txtcityname);
        pinCodeField = (EditText) findViewById(R.id.txtpincode);
        submitButton = (Button) findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
        fbLoginButton = (ImageView) findViewById(R.id.fblogin);
        fbLoginButton.setOnClickListener(this);
        gplusLoginButton = (ImageView) findViewById(R.id.gpluslogin);
        gplusLoginButton.setOnClickListener(this);
        // An "email" extra marks a social sign-up launched from elsewhere; the form is pre-filled
        // and the password fields are hidden, as in the result handler for code 200.
        if (getIntent().hasExtra("email")) {
            email = getIntent().getStringExtra("email");
            socialId = getIntent().getStringExtra("socialid");
            userName = getIntent().getStringExtra("name");
            emailField.setText(email);
            userNameField.setText(userName);
            passwordField.setVisibility(View.GONE);
            rePasswordField.setVisibility(View.GONE);
            Toast.makeText(this, "Enter mobile number then submit", Toast.LENGTH_LONG).show();
        }
    }

    // Method for display dialog for enter otp
    protected void showOtpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A new field is made for each dialog, so otpField always refers to the latest dialog,
        // which is also the one the receiver fills.
        otpField = new EditText(this);
        otpField.setInputType(InputType.TYPE_CLASS_NUMBER);
        otpField.setGravity(Gravity.CENTER_HORIZONTAL);
        otpField.setHint("Enter OTP");

        builder.setMessage("Thank you for registering with Drivelane. Please enter the one time password to verify your account.");
        builder.setTitle("Drivelane");
        builder.setView(otpField);
        // Set up the buttons
        builder.setPositiveButton("Verify", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String otpCode = otpField.getText().toString();
                // Blank input or input with a space is rejected before the comparison; for
                // example, "12 34" fails even if the digits are right.
                if (otpCode.length() == 0 || otpCode.contains(" ")) {
                    Toast.makeText(getApplicationContext(), "Please Enter the right code", Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog opens before sendOtp's reply arrives, so a code submitted early
                    // is compared with the previous serverOtp value.
                    if (otpCode.equals(serverOtp))
                        registerUser(userName, email, password, mobile, otpCode, carNumber, gcmId);
                    else
                        Toast.makeText(getApplicationContext(), "Please Enter the right code", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }


    // Method for get facebook and google details after tap on button
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Both the Facebook and the Google launch use request code 200, so one branch handles
            // either result.
            case 200:
                if (resultCode == RESULT_OK) {
                    profilePicture = data.getStringExtra("profilepic");
                    // This local email only pre-fills the field; the email actually sent is read
                    // from the field when submit is tapped.
                    String email = data.getStringExtra("email");
                    socialId = data.getStringExtra("socialid");
                    String fullName = data.getStringExtra("name");
                    emailField.setText(email);
                    userNameField.setText(fullName);
                    passwordField.setVisibility(View.GONE);
                    rePasswordField.setVisibility(View.GONE);
                    Toast.makeText(this, "Enter mobile number then submit", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    // On click listener of activity
    @Override
    public void onClick(View view) {
        // The gcmid is read from preferences on every click and is the empty string if none was
        // stored.
        gcmId = prefs.getString("gcmid", "");
        switch (view.getId()) {
            case R.id.submit:
                email = emailField.getText().toString();
                password = passwordField.getText().toString();
                userName = userNameField.getText().toString();
                rePassword = rePasswordField.getText().toString();
                mobile = mobileField.getText().toString();
                carNumber = crNumberField.getText().toString();
                // Password sign-up checks name, mobile, email, password and the repeated password
                // in that order, and only the first failure gets an error and focus; "abc" against
                // "abd" fails the last check.
                if (socialId.equals("")) {
                    if (TextUtils.isEmpty(userName)) {
                        userNameField.setError(getString(R.string.error_field_required));
                        userNameField.requestFocus();
                    } else if (TextUtils.isEmpty(mobile)) {
                        mobileField.setError(getString(R.string.error_field_required));
                        mobileField.requestFocus();

                    } else if (TextUtils.isEmpty(email)) {
                        emailField.setError(getString(R.string.error_field_required));
                        emailField.requestFocus();
                    } else if (TextUtils.isEmpty(password)) {
                        passwordField.setError(getString(R.string.error_field_required));
                        passwordField.requestFocus();

                    } else if (TextUtils.isEmpty(rePassword) || !(password.equals(rePassword))) {
                        rePasswordField.setError("Password doesn't match");
                        rePasswordField.requestFocus();
                    } else {
                        if (ConnectivityUtil.isConnected(Register.this)) {
                            // The dialog is shown first and the OTP is requested after it, so the
                            // user waits in the dialog for the code.
                            showOtpDialog();
                            //Sending Otp
                            sendOtp(email, mobile);
                        } else
                            AlertUtil.showAlert(Register.this, "Internet error", "Cannot connect Internet", false);
                    }
                } else {
                    // A social sign-up already has its email and name from the provider, so only
                    // the mobile number is required.
                    if (TextUtils.isEmpty(mobile)) {
                        mobileField.setError(getString(R.string.error_field_required));
                        focusedView = mobileField;
                    } else {
                        if (ConnectivityUtil.isConnected(Register.this)) {
                            showOtpDialog();
                            //Sending Otp
                            sendOtp(email, mobile);
                        } else
                            AlertUtil.showAlert(Register.this, "Internet error", "Cannot connect Internet", false);
                    }
                }
                break;
            case R.id.fblogin:
                // Test is started for a result with the provider named in the "socialname" extra;
                // onActivityResult reads its answer under code 200.
                Intent fbIntent = new Intent(this, Test.class);
                fbIntent.putExtra("socialname", "facebook");
                startActivityForResult(fbIntent, 200);
                break;
            case R.id.gpluslogin:
                Intent gPlusIntent = new Intent(this, Test.class);
                gPlusIntent.putExtra("socialname", "google");
                startActivityForResult(gPlusIntent, 200);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the receiver that onResume last registered.
        unregisterReceiver(otpReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume, so OTP broadcasts reach the dialog while this screen is in
        // front.
        registerOtpReceiver();
    }
}
