/*
 * Lists the signed-in user's cars from a web service and lets the user add a car with brand,
 * model, registration number and two optional photos. On creation it sends three independent
 * requests for brand options, model options and the car list, whose callbacks fill shared lists
 * later on the main thread. The add-car dialog builds its brand spinner from the brand options and
 * narrows the model spinner to models sharing the chosen brand's make id. Photo slots are filled
 * through the camera or gallery, with results arriving in onActivityResult, and submitting posts
 * everything and reloads the list on success. The StringCallback method returns a car id and the
 * vendor id to the caller and closes the screen.
 */
package mas.carmanagement;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mas.carmanagement.adapter.CarListAdapter;
import mas.carmanagement.model.CarRecord;
import mas.carmanagement.model.TripleHolder;
import mas.carmanagement.util.FilePathUtil;
import mas.carmanagement.util.StringCallback;

/**
 * The dialog's view and selection fields are reassigned each time showAddCarDialog runs, so
 * onActivityResult always writes into the views of the most recently opened dialog.
 */
public class CarList  extends AppCompatActivity implements StringCallback ,View.OnClickListener{
    private RecyclerView recyclerView;
    private ImageView addCarButton;
    private ArrayList<CarRecord> carDetailsList;
    private CarListAdapter carListAdapter;
    private String userId;
    private String venderId;
    private String webServiceUrl;
    private com.androidquery.AQuery webClient;
    /**
     * Brand entries keep the brand name in second and the make id in third; model entries keep the
     * model name in first and the make id in third, and that shared third value is what links a
     * model to its brand.
     */
    private ArrayList<TripleHolder> brandOptions, modelOptions;
    /**
     * One list reused for the model spinner: cleared and refilled on every brand selection, then
     * wrapped in a fresh adapter.
     */
    private ArrayList<String> filteredModels;
    private Spinner brandSpinner;
    private String selectedBrand;
    private String selectedModel;
    private Spinner modelSpinner;
    /**
     * Static, and cleared each time the add-car dialog opens. addCar sends the file picked in that
     * dialog for each slot, or null if none was picked.
     */
    private static File rcImageFile, insuranceImageFile;
    /**
     * Lets onActivityResult tell a camera result (0) from a gallery result (1).
     */
    private int cameraRequestCode = 0, galleryRequestCode = 1;
    private ImageView rcImageView, insuranceImageView;
    private RelativeLayout rcLayout, insuranceLayout;
    private Bitmap rcBitmap, insuranceBitmap;
    /**
     * Which slot a picked photo belongs to: 1 for the RC image, 2 for the insurance image. A
     * layout click sets it before the source dialog opens, and onActivityResult reads it.
     */
    private static int imageTarget;
    private EditText carNumberField;

    /**
     * Adds the bitmap to the device's media store and returns the Uri string that insertImage
     * gives back, parsed. It returns null when insertion fails, and callers then fall back to the
     * camera's own file.
     */
    private Uri saveBitmapToGallery(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "Title", null);

        return path == null ? null : Uri.parse(path);
    }

    /**
     * Sends request id 7 with the names, registration number, user id and both photo files, either
     * of which may be null. The list is refreshed only when the response's "Success" value is the
     * string "true". Any other value, a null body or a JSON error (including a missing key) leaves
     * the screen unchanged apart from a printed stack trace.
     */
    private void addCar(String brand, String model, String number) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading ...");
        progressDialog.setCancelable(false);
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("req_id", "7");
        requestParams.put("car_model", model);
        requestParams.put("car_reg_no", number);
        requestParams.put("car_make", brand);
        requestParams.put("user_id", userId);
        requestParams.put("rc_image", rcImageFile);
        requestParams.put("insurance_image", insuranceImageFile);
        // The non-cancelable progress dialog is handed to AQuery, so it shows while the request
        // runs.
        new com.androidquery.AQuery(this).progress(progressDialog).ajax(webServiceUrl, requestParams, String.class, new com.androidquery.callback.AjaxCallback<String>() {
            @Override
            public void callback(String url, String content, AjaxStatus error) {
                super.callback(url, content, error);
                if (content != null) {
                    try {
                        JSONObject mainObject = new JSONObject(content);
                        if (mainObject.getString("Success").equals("true")) {
                            Toast.makeText(CarList.this, "Car added", Toast.LENGTH_SHORT).show();
                            loadCars();
                        }
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Offers three text choices and branches on the label tapped. The camera and gallery branches
     * both report back through onActivityResult with the matching request code.
     */
    private void showImageSourceDialog(String src) {
        final CharSequence[] items = {"Take Photo", "Choose from Library",
                "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(CarList.this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    // a stored counter gives every captured photo its own file name
                    SharedPreferences shareprf = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                    // The counter is stored as a string under the key "0". For example, a stored
                    // "4" gives nextCount 5 and the capture file "5img.jpg" in the external
                    // storage root.
                    String photoCount = shareprf.getString("0", "0");
                    int nextCount = Integer.parseInt(photoCount) + 1;
                    SharedPreferences.Editor editor = shareprf.edit();
                    editor.putString("0", String.valueOf(nextCount));
                    // The new count is saved before the camera starts, so onActivityResult reads
                    // back the same number to rebuild the path. apply writes to disk
                    // asynchronously, but the in-memory value updates at once.
                    editor.apply();

                    Intent cameraIntent = new Intent(
                            android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(Environment.getExternalStorageDirectory() + File.separator +
                                    String.valueOf(nextCount) + "img.jpg")));
                    startActivityForResult(cameraIntent, cameraRequestCode);

                } else if (items[item].equals("Choose from Library")) {
                    // Picks an image from external media, with the system chooser letting the user
                    // choose the gallery app.
                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(
                            Intent.createChooser(intent, "Select File"),
                            galleryRequestCode);

                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Type 1 sends request id 25 and reads brands from "car_make_details". Any other type sends 26
     * and reads models from "car_model_details". Entries are appended without clearing, so each
     * call adds to the existing list. The brand spinner is built from whatever brandOptions holds
     * when the dialog opens.
     */
    private void loadCarOptions(final int type) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading ...");
        progressDialog.setCancelable(false);
        HashMap<String, Object> requestParams = new HashMap<>();
        if (type == 1)
            requestParams.put("req_id", "25");
        else
            requestParams.put("req_id", "26");
        new com.androidquery.AQuery(this).progress(progressDialog).ajax(webServiceUrl, requestParams, String.class, new com.androidquery.callback.AjaxCallback<String>() {
            @Override
            public void callback(String url, String content, AjaxStatus error) {
                super.callback(url, content, error);
                if (content != null) {
                    try {
                        JSONObject mainObject = new JSONObject(content);
                        JSONArray valuesArray;
                        if (type == 1)
                            valuesArray = mainObject.getJSONArray("car_make_details");
                        else
                            valuesArray = mainObject.getJSONArray("car_model_details");
                        // An empty array adds nothing. A missing array key throws JSONException
                        // and is caught below.
                        if (valuesArray.length() > 0) {

                            for (int i = 0; i < valuesArray.length(); i++) {
                                JSONObject childObject = valuesArray.getJSONObject(i);
                                TripleHolder cd = new TripleHolder();
                                if (type == 1) {
                                    cd.setSecond(childObject.getString("car_make_name"));
                                    cd.setThird(childObject.getString("car_make_id"));
                                    brandOptions.add(cd);
                                } else {
                                    cd.setFirst(childObject.getString("car_model_name"));
                                    cd.setThird(childObject.getString("car_make_id"));
                                    modelOptions.add(cd);
                                }
                            }
                        }
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Each option list is created before the request that fills it, because the callback appends
     * to it. filteredModels is created synchronously here, before any callback or dialog click can
     * use it.
     */
    private void initViews() {
        SharedPreferences shareprf = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // userId is an empty string if no id was stored, and that value is sent as is with later
        // requests.
        userId = shareprf.getString("userid", "");
        Intent in = getIntent();
        venderId = in.getStringExtra("venderid");
        webServiceUrl = getResources().getString(R.string.webservice);
        recyclerView = findViewById(R.id.mrecyclecarlist);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        addCarButton = findViewById(R.id.addcar);
        addCarButton.setOnClickListener(this);
        carDetailsList = new ArrayList<>();
        brandOptions = new ArrayList<>();
        loadCarOptions(1);
        modelOptions = new ArrayList<>();
        loadCarOptions(2);

        loadCars();

        filteredModels = new ArrayList<>();
    }

    /**
     * Sends request id 9 for the user's cars. Model goes into first, registration number into
     * second and car id into third of each record. The adapter gets the list together with
     * venderId.
     */
    private void loadCars() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading ...");
        progressDialog.setCancelable(false);
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("req_id", "9");
        requestParams.put("user_id", userId);
        final com.androidquery.AQuery worker = new com.androidquery.AQuery(this);
        worker.progress(progressDialog).ajax(webServiceUrl, requestParams, String.class, new com.androidquery.callback.AjaxCallback<String>() {
            @Override
            public void callback(String url, String content, AjaxStatus error) {
                super.callback(url, content, error);
                if (content != null) {
                    try {
                        JSONObject mainObject = new JSONObject(content);
                        JSONArray valuesArray = mainObject.getJSONArray("car_details");
                        if (valuesArray.length() > 0) {
                            // A non-empty result hides the "no car" view, clears the list and
                            // rebuilds it. An empty result only shows that view, so earlier
                            // records and the adapter stay as they were.
                            worker.id(R.id.nocar).gone();
                            // Clearing first keeps the reload after a successful add from
                            // duplicating rows.
                            carDetailsList.clear();
                            for (int i = 0; i < valuesArray.length(); i++) {
                                JSONObject childObject = valuesArray.getJSONObject(i);
                                CarRecord cd = new CarRecord();
                                cd.setFirst(childObject.getString("car_model"));
                                cd.setThird(childObject.getString("car_id"));
                                cd.setSecond(childObject.getString("car_reg_no"));
                                carDetailsList.add(cd);
                            }
                            carListAdapter = new CarListAdapter(CarList.this, carDetailsList, venderId);
                            recyclerView.setAdapter(carListAdapter);
                        } else {
                            worker.id(R.id.nocar).visible();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Builds a new dialog each time and points the view fields at its widgets. Both photo files
     * are reset here, but the brand and model selections are not.
     */
    private void showAddCarDialog() {
        android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(CarList.this, R.style.DialogSlideAnim);
        rcImageFile = null;
        insuranceImageFile = null;
        View mView = LayoutInflater.from(CarList.this).inflate(R.layout.addcarcart, null, false);
        rcImageView = mView.findViewById(R.id.rcimg);
        insuranceImageView = mView.findViewById(R.id.insuranceimg);
        rcLayout = mView.findViewById(R.id.rcLayout);
        insuranceLayout = mView.findViewById(R.id.insuraceLayout);
        carNumberField = mView.findViewById(R.id.carnumber);
        brandSpinner = mView.findViewById(R.id.txtcarbrand);
        modelSpinner = mView.findViewById(R.id.txtcarmodel);

        ArrayList<String> brands = new ArrayList<>();
        for (TripleHolder tt : brandOptions) {
            brands.add(tt.getSecond());
        }
        ArrayAdapter<String> brandAdapter = new ArrayAdapter<>(CarList.this, R.layout.spinnerlayout, brands);
        brandSpinner.setAdapter(brandAdapter);
        brandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The spinner position indexes brandOptions directly because the brand name list
                // was built from it in the same order. For example, if position 2 holds make id
                // "5", only models whose third value is "5" are listed.
                selectedBrand = parent.getItemAtPosition(position).toString();
                System.out.print("");
                selectedBrandId = brandOptions.get(position).getThird();
                filteredModels.clear();
                // Clearing the model means a model chosen under the previous brand cannot pass
                // validation unless a model of the new brand is picked.
                selectedModel = null;
                for (TripleHolder tt : modelOptions)
                    if (tt.getThird().equals(selectedBrandId)) {
                        filteredModels.add(tt.getFirst());
                    }

                ArrayAdapter<String> modelAdapter = new ArrayAdapter<>(CarList.this, R.layout.spinnerlayout, filteredModels);
                modelSpinner.setAdapter(modelAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        mBuilder.setView(mView);
        // Not cancelable, so only the Submit and Cancel buttons close it.
        mBuilder.setCancelable(false);
        modelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedModel = parent.getItemAtPosition(position).toString();
                System.out.print("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        rcLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The slot is recorded before the picker opens, because the result comes back
                // later through onActivityResult.
                imageTarget = 1;
                showImageSourceDialog("1");
            }
        });
        insuranceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageTarget = 2;
                showImageSourceDialog("2");
            }
        });
        mBuilder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String carNumber = carNumberField.getText().toString();
                // selectedBrand and selectedModel are fields that persist across dialog openings.
                // Choosing a brand clears the model until one of that brand's models is chosen.
                if (TextUtils.isEmpty(selectedBrand)) {
                    Toast.makeText(CarList.this, "Select brand name", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(selectedModel)) {
                    Toast.makeText(CarList.this, "Select model name", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(carNumber)) {
                    Toast.makeText(CarList.this, "Enter car number", Toast.LENGTH_SHORT).show();
                } else {
                    // The brand and model names, not their ids, are what addCar sends.
                    dialog.cancel();
                    addCar(selectedBrand, selectedModel, carNumber);
                }
            }
        });
        mBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        mBuilder.show();
    }

    /**
     * Empty until a brand is chosen. No model's make id is compared against it before that.
     */
    private String selectedBrandId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews, which looks up views with findViewById.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        webClient = new com.androidquery.AQuery(this);
        initViews();
    }

    @Override
    public void onClick(View view) {
        // The add-car button is the only view registered with this listener.
        switch (view.getId()) {
            case R.id.addcar:
                showAddCarDialog();
                break;
        }
    }

    @Override
    public void onItemSelected(String item) {
        // Returns the chosen car id together with the vendor id this screen received, with
        // RESULT_OK, then closes the screen.
        Intent data = new Intent();
        data.putExtra("carid", item);
        data.putExtra("venderid", venderId);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && resultCode == RESULT_OK && requestCode == galleryRequestCode) {
            Uri selectedImageUri = data.getData();
            if (selectedImageUri != null) {
                if (imageTarget == 1) {
                    // The picked Uri is resolved to a path through FilePathUtil, and that file is
                    // both previewed and later uploaded.
                    String filePath = FilePathUtil.getPath(selectedImageUri, this);
                    rcImageFile = new File(filePath);
                    rcImageView.setImageBitmap(ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(rcImageFile.getAbsolutePath()), 500, 500));
                } else if (imageTarget == 2) {
                    String filePath = FilePathUtil.getPath(selectedImageUri, this);
                    insuranceImageFile = new File(filePath);
                    insuranceImageView.setImageBitmap(ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(insuranceImageFile.getAbsolutePath()), 500, 500));
                }
            } else {
                // A null Uri means no file can be resolved, so the user is asked to try another
                // gallery app.
                Toast.makeText(this, "select from another gallery app", Toast.LENGTH_SHORT).show();
            }

        }
        if (resultCode != RESULT_CANCELED && requestCode == cameraRequestCode) {
            SharedPreferences shareprf = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            // This reads the same counter value stored before the camera launched, rebuilding the
            // same name, for example "5img.jpg".
            String photoCount = shareprf.getString("0", "0");
            if (imageTarget == 1) {
                Uri imgcam = Uri.parse(Environment.getExternalStorageDirectory() + File.separator + photoCount + "img.jpg");
                String filePath = FilePathUtil.getPath(imgcam, this);
                File file = new File(filePath);
                rcBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(file.getAbsolutePath()), 500, 500);
                // The 500×500 thumbnail is added to the media store. When that succeeds, the
                // upload file becomes the saved copy. Otherwise it is the camera's original file.
                Uri imguri = saveBitmapToGallery(rcBitmap);
                if (imguri != null) {
                    filePath = FilePathUtil.getPath(imguri, this);
                    rcImageFile = new File(filePath);
                } else {
                    rcImageFile = new File(FilePathUtil.getPath(imgcam, this));
                }
                rcImageView.setImageBitmap(rcBitmap);
            } else if (imageTarget == 2) {
                Uri imgcam = Uri.parse(Environment.getExternalStorageDirectory() + File.separator + photoCount + "img.jpg");
                String filePath = FilePathUtil.getPath(imgcam, this);
                File file = new File(filePath);
                insuranceBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(file.getAbsolutePath()), 500, 500);
                // Same steps as the RC branch, filling the insurance file and preview instead.
                Uri imguri = saveBitmapToGallery(insuranceBitmap);
                if (imguri != null) {
                    filePath = FilePathUtil.getPath(imguri, this);
                    insuranceImageFile = new File(filePath);
                } else {
                    insuranceImageFile = new File(FilePathUtil.getPath(imgcam, this));
                }
                insuranceImageView.setImageBitmap(insuranceBitmap);
            }

        }
    }


}
