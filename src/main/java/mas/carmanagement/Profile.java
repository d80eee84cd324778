/*
 * Shows the signed-in user's profile from the web service and lets them edit it, including a new
 * photo, and post it back. onCreate calls initViews, which reads the user id from the "MyPrefs"
 * preferences and runs loadProfile if online; loadProfile fills the fields and caches the values
 * in the same preferences. Tapping the upload area checks the storage permission and then opens
 * showImageChooser; camera and gallery results return to onActivityResult, which sets imageFile
 * and the preview. Submit validates the fields and calls updateProfile, which sends them with
 * imageFile, stores the returned values and closes the screen. The camera counter under preference
 * key "0" links the chooser to the result handler, which rebuilds the photo's file name from it.
 */
package mas.carmanagement;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import mas.carmanagement.util.AlertUtil;
import mas.carmanagement.util.ConnectivityUtil;
import mas.carmanagement.util.FilePathUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* Profile activity where user can view and update their profile.
*/
public class Profile extends AppCompatActivity {
    private TextView emailView;
    private EditText nameField;
    private EditText mobileField, altNumberField;
    private EditText focusedField = null;
    private Button submitButton;
    private RelativeLayout uploadLayout;
    private ImageView profileImageView;
    /**
     * Read from "MyPrefs" in initViews and sent by both requests; it is the empty string when no
     * "userid" was stored.
     */
    private String userId;
    /**
     * Created in initViews, so every request or image load has to come after that call.
     */
    private com.androidquery.AQuery httpClient;

    /**
     * Base address from the webservice string resource: updateProfile posts to it unchanged, while
     * loadProfile appends a query string to it.
     */
    private String webServiceUrl;

    /**
     * Stays null until a photo is picked or taken; only then does updateProfile add the user_image
     * parameter.
     */
    private File imageFile;
    /**
     * Request codes that onActivityResult matches to tell a camera result from a gallery result.
     */
    private int takePhotoRequestCode = 100;
    private int extraRequestCode = 300;

    private int pickImageRequestCode = 200;

    // Update user profile
    private void updateProfile() {
        // The dialog cannot be dismissed by the user; AQuery shows it while the request runs and
        // hides it when the callback fires.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait ...");
        progressDialog.setCancelable(false);

        HashMap<String, Object> postParams = new HashMap<>();
        // The same endpoint serves several operations; req_id 13 marks this as the update, while
        // loadProfile uses 2.
        postParams.put("req_id", "13");
        postParams.put("userid", userId);
        postParams.put("name", nameField.getText().toString());
        postParams.put("email", emailView.getText().toString());
        postParams.put("contact", mobileField.getText().toString());
        postParams.put("AltNumber", altNumberField.getText().toString());
        // Address, locality and pincode are always sent empty from this screen.
        postParams.put("address", "");
        postParams.put("locality", "");
        postParams.put("pincode", "");

        // A File value in the parameter map makes AQuery send the request as a multipart upload,
        // so the photo goes only when one was chosen.
        if (imageFile != null) {
            postParams.put("user_image", imageFile);
        }

        httpClient.progress(progressDialog).ajax(webServiceUrl, postParams, String.class, new com.androidquery.callback.AjaxCallback<String>() {
            @Override
            public void callback(String url, String response, AjaxStatus error) {
                Log.e("Update", "" + response);
                if (response != null) {
                    try {
                        // Expects {"user_details":{"responce":...,"data":[...]}}, with the key
                        // spelled exactly as the server sends it.
                        JSONObject jsonObject = new JSONObject(response).getJSONObject("user_details");
                        // Only the value "update" counts as success; any other value shows the
                        // generic error and keeps the screen open.
                        if (jsonObject.getString("responce").equals("update")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                String name = object.getString("user_name");
                                String email = object.getString("user_email");
                                String mobile = object.getString("user_contact");
                                String image = object.getString("user_image");
                                String altNumber = object.getString("AltNumber");
                                // Saves the server's copy of the profile under the same keys that
                                // loadProfile and Register write, so other screens read the new
                                // values.
                                SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("profilepic", image);
                                editor.putString("altnumber", altNumber);
                                editor.putString("mobile", mobile);
                                editor.putString("email", email);
                                editor.putString("name", name);
                                editor.apply();
                                Toast.makeText(Profile.this, "Profile Updated Successfully", Toast.LENGTH_SHORT).show();
                                // Closes the profile screen once the update has been stored.
                                Profile.this.finish();

                            }
                        } else {
                            Toast.makeText(Profile.this, "Oops! something went wrong", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else
                    Toast.makeText(Profile.this, "Server Error", Toast.LENGTH_SHORT).show();

            }
        });
    }

    // Shows a dialog to take a photo or pick one from the gallery
    private void showImageChooser() {
        //To show an options with camera and gallery
        final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Options are matched by their label text, so the labels here must match those in
                // the items array.
                if (items[item].equals("Take Photo")) {
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                    // The camera counter is kept as a string under key "0" and raised before each
                    // launch so every photo gets a new name; for example, a stored "3" becomes 4
                    // and the camera writes "4img.jpg" at the external storage root.
                    // onActivityResult reads the counter back without raising it, so it has to be
                    // saved before the camera starts.
                    int nextCount = Integer.parseInt(prefs.getString("0", "0")) + 1;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("0", String.valueOf(nextCount));
                    editor.apply();
                    // Begin camera by setting an Implicit intent.
                    Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    // EXTRA_OUTPUT makes the camera app write the full-size image to this file,
                    // which is why the result intent may come back without data.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory() + File.separator + String.valueOf(nextCount) + "img.jpg")));
                    startActivityForResult(intent, takePhotoRequestCode);
                } else if (items[item].equals("Choose from Library")) {
                    // Begin gallery by setting an implicit intent.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    // The chooser lets the user pick which gallery app handles the pick.
                    startActivityForResult(Intent.createChooser(intent, "Select File"), pickImageRequestCode);
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Looks up all views and the HTTP client before anything else uses them, then fetches the
     * profile.
     */
    private void initViews() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        userId = prefs.getString("userid", "");
        uploadLayout = (RelativeLayout) findViewById(R.id.uploadImageLayout);
        profileImageView = (ImageView) findViewById(R.id.profilepic);
        nameField = (EditText) findViewById(R.id.txtname);
        emailView = (TextView) findViewById(R.id.txtemail);
        mobileField = (EditText) findViewById(R.id.txtmobile);
        altNumberField = (EditText) findViewById(R.id.txtaltnumber);
        submitButton = (Button) findViewById(R.id.submit);
        httpClient = new com.androidquery.AQuery(this);
        webServiceUrl = getResources().getString(R.string.webservice);
        // When offline, the profile is not loaded and the fields stay empty until the screen is
        // opened again.
        if (ConnectivityUtil.isConnected(this)) {
            loadProfile();
        } else
            AlertUtil.showAlert(this, "Internet error", "Cannot connect Internet", true);
    }

    // Method for load profile details
    private void loadProfile() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading ...");
        progressDialog.setCancelable(false);

        HashMap<String, Object> postParams = new HashMap<>();
        postParams.put("req_id", "2");
        postParams.put("userid", userId);

        // The query is added straight onto webServiceUrl, so the resource string must end where a
        // query can follow. This request sends only the URL and does not use postParams.
        httpClient.progress(progressDialog).ajax(webServiceUrl + "req_id=2&user_id=" + userId, String.class, new com.androidquery.callback.AjaxCallback<String>() {
            @Override
            public void callback(String url, String response, AjaxStatus error) {
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response).getJSONObject("user_details");
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        // An empty data array leaves the fields as they were and shows nothing.
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                String name = object.getString("user_name");
                                nameField.setText(name);
                                mobileField.setText(object.getString("user_contact"));
                                emailView.setText(object.getString("user_email"));
                                String image = object.getString("user_image");
                                // AQuery loads the image URL into the view and shows R.id.progress
                                // meanwhile; the two true flags turn on its memory and file
                                // caches.
                                httpClient.progress(R.id.progress).id(profileImageView).image(image, true, true);
                                String altNumber = object.getString("AltNumber");
                                if (altNumber != null) {
                                    // Both the text "null" and "0" mean there is no alternate
                                    // number, so the field is left blank.
                                    if (!altNumber.equals("null") && !altNumber.equals("0"))
                                        altNumberField.setText(altNumber);

                                }
                                // Caches the loaded profile, including user_address, which this
                                // screen never edits or sends.
                                SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("email", object.getString("user_email"));
                                editor.putString("mobile", object.getString("user_contact"));
                                editor.putString("name", object.getString("user_name"));
                                editor.putString("address", object.getString("user_address"));
                                editor.putString("profilepic", image);
                                editor.apply();
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else
                    Toast.makeText(Profile.this, "Server Error", Toast.LENGTH_SHORT).show();


            }
        });

    }

    /**
     * Adds the bitmap to the MediaStore image collection with the fixed title "Title". Returns the
     * content Uri, or null when the insert fails.
     */
    public Uri saveBitmap(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();//create a new ByteArrayOutputStream
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes); //compress the bitmap as JPEG at full quality into the stream
        String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "Title", null);
        return path == null ? null : Uri.parse(path);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gallery branch needs the result intent because the picked image's Uri comes in its
        // data.
        if (data != null) {
            if (resultCode == RESULT_OK) {
                // If requested for pick image
                if (requestCode == pickImageRequestCode) {
                    Uri selectedImageUri = data.getData();
                    if (null != selectedImageUri) {
                        // Get the path from the Uri
                        imageFile = new File(FilePathUtil.getPath(selectedImageUri, Profile.this));
                        // extractThumbnail scales and centre-crops to 500x500; this bitmap is only
                        // for the preview here.
                        Bitmap srcBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imageFile.getAbsolutePath()), 500, 500);
                        profileImageView.setImageBitmap(srcBitmap); // Set the Image
                    } else
                        Toast.makeText(this, "select from another gallery app", Toast.LENGTH_SHORT).show();
                }
            }
        }
        // The camera branch does not check data, because with EXTRA_OUTPUT the result can arrive
        // without an intent.
        if (resultCode != RESULT_CANCELED) {
            if (requestCode == takePhotoRequestCode) {
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                // Reads the same counter value that showImageChooser used to name the file the
                // camera wrote.
                String nextCount = prefs.getString("0", "0");
                Uri uri = Uri.parse(Environment.getExternalStorageDirectory() + File.separator + nextCount + "img.jpg");
                String filePath = FilePathUtil.getPath(uri, this);
                File file = new File(filePath);
                Bitmap srcBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(file.getAbsolutePath()), 500, 500);
                // The 500x500 crop is saved to MediaStore and that copy becomes imageFile, so a
                // camera upload sends the thumbnail. If the insert fails, the original camera file
                // is used instead.
                Uri saveUri = saveBitmap(srcBitmap);
                if (saveUri != null)
                    imageFile = new File(FilePathUtil.getPath(saveUri, this));
                else
                    imageFile = new File(FilePathUtil.getPath(uri, this));
                profileImageView.setImageBitmap(srcBitmap); // Set the Bitmap data image
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // initViews must run before the listeners are attached, because it looks up uploadLayout
        // and submitButton.
        initViews();

        uploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From API 23 on, external storage writes need a runtime grant. Request code 111
                // is the one onRequestPermissionsResult handles; on older versions the grant is
                // made at install, so the chooser opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Profile.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                111);
                    } else
                        Profile.this.showImageChooser();
                } else
                    Profile.this.showImageChooser();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ConnectivityUtil.isConnected(Profile.this)) {
                    // to check mobile number
                    if (TextUtils.isEmpty(mobileField.getText().toString()) || (mobileField.getText().toString().length() < 10)) {
                        mobileField.setError(getString(R.string.error_field_required));
                        focusedField = mobileField;
                    }
                    // to check name
                    else if (TextUtils.isEmpty(nameField.getText().toString())) {
                        nameField.setError(getString(R.string.error_field_required));
                        focusedField = nameField;
                    } else {
                        Profile.this.updateProfile();
                    }
                } else {
                    AlertUtil.showAlert(Profile.this, "Internet error", "Cannot connect Internet", true);
                }

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar's home (up) arrow closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                super.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 111: {
                // When the grant is given, the chooser opens at once, so the user does not have to
                // tap the upload area again.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Profile.this.showImageChooser();
                } else {
                    Toast.makeText(this, "Sorry!!! Permission Denied", Toast.LENGTH_SHORT).show();

                }
                break;
            }
        }
    }
}
