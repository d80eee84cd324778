/*
 * Signs users in either with a typed user id and password or with a social identity returned by
 * Test, posting to the webservice URL with request id "64" and the stored gcm id. A reply whose
 * user_id is non-zero stores the user in "MyPrefs" and opens Home; a user_id of "0" sends the user
 * to Register with the social details. Forgot-password sends a GET with request id "66" and shows
 * the server's message in an alert. The static socialId tells loginUser which path is active:
 * manual login resets it to empty, and onActivityResult sets it before calling loginUser.
 */
package mas.carmanagement;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.HashMap;

import mas.carmanagement.util.AlertUtil;
import mas.carmanagement.util.ConnectivityUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so its value outlives a single Login instance. loginUser both sends it and uses it
     * to decide whether social name and email are saved.
     */
    private static String socialId = "";
    private ImageView googleButton, facebookButton;
    private Button loginButton;
    private TextView userIdField, passwordField, forgotView;
    private TextView registerView;
    private String socialName;
    private String socialEmail;
    /**
     * Pairs both startActivityForResult calls with the check in onActivityResult.
     */
    private int requestCode = 100;
    private String webserviceUrl;
    private String gcmId;
    private TextView focusView = null;

    /**
     * Expects {"user_details":{"data":[...]}}. An empty array shows "Not Registered" and opens
     * Register, and a null result shows "Internet Error". Malformed JSON is only printed and shows
     * nothing. Each row is handled in turn: "0" leads to Register, and any other non-empty id is
     * saved before Home opens.
     */
    private void loginUser(final String existingName, String existingPass) {


        ProgressDialog progressDialog = new ProgressDialog(Login.this);
        progressDialog.setMessage("Loading ...");
        // Not cancelable, so the user cannot dismiss the progress dialog while the request is in
        // flight.
        progressDialog.setCancelable(false);
        AQuery httpClient = new AQuery(this);
        HashMap<String, Object> postParams = new HashMap<>();
        postParams.put("req_id", "64");
        postParams.put("name", existingName);
        postParams.put("password", existingPass);
        postParams.put("socialId", socialId);
        // Empty when "gcmid" was never stored in the preferences.
        postParams.put("gcmId", gcmId);

        httpClient.progress(progressDialog)
                .ajax(webserviceUrl, postParams, String.class, new AjaxCallback<String>() {
                    @Override
                    public void callback(String url, String result, AjaxStatus status) {
                        super.callback(url, result, status);
                        try {
                            if (result != null) {

                                JSONObject jo = new JSONObject(result);
                                JSONArray jsonArray = jo.getJSONObject("user_details").getJSONArray("data");
                                if (jsonArray.length() > 0) {

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonData = jsonArray.getJSONObject(i);
                                        String existedId = jsonData.getString("user_id");

                                        // "0" means the identity is unknown. On the social path
                                        // existingName is the provider email, so Register receives
                                        // it prefilled as the email.
                                        if (existedId.equals("0")) {
                                            startActivity(new Intent(Login.this, Register.class)
                                                    .putExtra("email", existingName)
                                                    .putExtra("name", socialName)
                                                    .putExtra("socialid", socialId));
                                        }

                                        if ((existedId != null) && !(existedId.equals("0")) && !existedId.equals("")) {

                                            SharedPreferences.Editor prefs = getApplicationContext().getSharedPreferences("MyPrefs", android.content.Context.MODE_PRIVATE).edit();
                                            prefs.putString("userid", existedId);
                                            prefs.putString("email", jsonData.getString("user_email"));
                                            // On a social login the provider email replaces the
                                            // server's user_email and the name is stored too. A
                                            // manual login leaves any earlier "name" untouched.
                                            if (!socialId.equals("")) {
                                                prefs.putString("email", socialEmail);
                                                prefs.putString("name", socialName);
                                            }
                                            // apply updates the in-memory preferences at once, so
                                            // Home and Insurance read the new values even before
                                            // the disk write finishes.
                                            prefs.apply();


                                            startActivity(new Intent(Login.this, Home.class));
                                            // Finishing removes Login from the back stack, so Back
                                            // from Home does not return here.
                                            Login.this.finish();
                                        }
                                    }

                                } else {
                                    Toast.makeText(Login.this, "Not Registered", Toast.LENGTH_SHORT).show();
                                    startActivity(new Intent(Login.this, Register.class));
                                }
                            } else {
                                Toast.makeText(Login.this, "Internet Error", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    /**
     * Builds a GET URL by appending "req_id=66&email=..." straight onto webserviceUrl, so that
     * string must already end in a query separator. Uri.encode escapes characters such as "@" and
     * "+" in the address.
     */
    private void recoverPassword(String emailId) {
        ProgressDialog progressDialog = new ProgressDialog(Login.this);
        progressDialog.setMessage("Loading ...");
        progressDialog.setCancelable(false);
        AQuery httpClient = new AQuery(this);
        String dynamicUrl = webserviceUrl + "req_id=66&email=" + Uri.encode(emailId);

        httpClient.progress(progressDialog)
                .ajax(dynamicUrl, String.class, new AjaxCallback<String>() {
                    @Override
                    public void callback(String url, String result, AjaxStatus status) {
                        super.callback(url, result, status);
                        try {
                            if (result != null) {

                                JSONObject jo = new JSONObject(result);
                                // In this reply "data" is a single message string, unlike the
                                // array returned for login.
                                String message = jo.getJSONObject("user_details").getString("data");
                                showAlert(message);
                            } else {
                                Toast.makeText(Login.this, "Internet Error", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Reads the gcm id and the service URL once, then registers this activity as click handler for
     * the five views that onClick dispatches by id. It must run after setContentView.
     */
    private void initViews() {

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPrefs", android.content.Context.MODE_PRIVATE);
        gcmId = prefs.getString("gcmid", "");
        webserviceUrl = getResources().getString(R.string.webservice);
        userIdField = (TextView) findViewById(R.id.txtuserid);
        passwordField = (TextView) findViewById(R.id.txtpass);
        loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(this);
        registerView = (TextView) findViewById(R.id.register);
        registerView.setOnClickListener(this);
        facebookButton = (ImageView) findViewById(R.id.fblogin);
        facebookButton.setOnClickListener(this);
        googleButton = (ImageView) findViewById(R.id.gpluslogin);
        googleButton.setOnClickListener(this);
        forgotView = (TextView) findViewById(R.id.forgotpass);
        forgotView.setOnClickListener(this);
    }

    public void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {

                        // The dialog is not cancelable, so this button is the only way to close
                        // it.
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the Test screen launched with requestCode 100 is handled. A
        // cancelled attempt leaves the social fields as they were.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {

            socialEmail = data.getStringExtra("email");
            socialId = data.getStringExtra("socialid");
            socialName = data.getStringExtra("name");
            System.out.print("");
            // A missing "socialid" extra leaves socialId null and skips the login.
            if (socialId != null) {

                // Social logins send an empty password, with the identity carried by socialId.
                loginUser(socialEmail, "");
            }

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.register: {
                startActivity(new Intent(getApplicationContext(), Register.class));
                break;
            }
            case R.id.forgotpass: {
                // The user id field doubles as the email for password recovery.
                if (!TextUtils.isEmpty(userIdField.getText().toString())) {
                    recoverPassword(userIdField.getText().toString());
                } else {
                    userIdField.requestFocus();
                    userIdField.setError("Required Field");
                }
                break;
            }
            case R.id.login: {
                {
                    String existingName = userIdField.getText().toString();
                    String existingPass = passwordField.getText().toString();
                    // Only the first empty field is flagged, with the name checked before the
                    // password.
                    if (TextUtils.isEmpty(existingName)) {
                        userIdField.setError(getString(R.string.error_field_required));
                        focusView = userIdField;
                    } else if (TextUtils.isEmpty(existingPass)) {
                        passwordField.setError(getString(R.string.error_field_required));
                        focusView = passwordField;
                    } else {
                        if (ConnectivityUtil.isConnected(this)) {
                            // Clearing socialId keeps an earlier social attempt from being sent
                            // with typed credentials, and stops the social name and email from
                            // being written to the preferences.
                            socialId = "";
                            loginUser(existingName, existingPass);
                        } else {
                            AlertUtil.showAlert(this, "Internet error", "Cannot connect Internet", false);
                        }
                    }
                }
                break;
            }

            case R.id.fblogin: {
                // The "socialname" extra tells Test which provider to use. Its answer comes back
                // through onActivityResult.
                Intent intent = new Intent(this, Test.class).putExtra("socialname", "facebook");
                startActivityForResult(intent, requestCode);
                break;
            }
            case R.id.gpluslogin: {
                Intent intent = new Intent(this, Test.class).putExtra("socialname", "google");
                startActivityForResult(intent, requestCode);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
    }
}
