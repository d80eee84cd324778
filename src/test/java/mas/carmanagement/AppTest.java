/*
 * Base for the Robolectric tests, with helpers that drive screens the way a user would. waitFor
 * runs the main looper, because answers to the app's requests are posted there, and
 * waitForRequests treats an open progress dialog as a sign that a request is still pending. next
 * and returnResult replay how one activity starts another and gets its result back. call,
 * newAccount and signedInUser reach the service over HTTP directly, and signedInUser also writes
 * the preferences that the screens read the signed-in user from.
 */
package mas.carmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import mas.carmanagement.stub.WebServiceStub;

/**
 * What the app's tests share: the web-service stand-in, waiting for its answers, and the steps
 * that go on outside the app (an account made on the service, a picture in the media store).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    // a password with characters that a URL reserves
    protected static final String PASSWORD = "se&cret#1";
    /**
     * Set again before every test from ensureRunning; InsuranceTest stops and restarts it through
     * this field, so a test that stops it must start it again for the tests that follow.
     */
    protected WebServiceStub server;

    @Before
    public void startServer() throws Exception {
        server = WebServiceStub.ensureRunning();
    }

    // Runs the main looper, where the app's requests answer, until the condition holds
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of idling plus a 20 ms sleep allow about ten seconds, plus the time spent
        // idling, before the test fails with timed out.
        for (int i = 0; i < 500; i++) {
            // Idling comes first, so a condition already met after the posted callbacks run passes
            // without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The sleep gives work on other threads time to move on before the looper is idled
            // again.
            Thread.sleep(20);
        }
        fail("timed out");
    }

    // Waits until every request that showed a progress dialog has been answered
    protected static void waitForRequests() throws InterruptedException {
        // A request counts as finished once no ProgressDialog is still showing; a request that
        // never shows a progress dialog is not waited for.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    // The activity that the given one started last, created and shown from its intent
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the recorded intent off the list, so each start can be
        // consumed only once, and the class-name check fails if a different screen was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the screen is in its resumed state when it is
        // returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // Hands the result that a finished activity set back to the activity that started it
    protected static void returnResult(Activity to, Activity finished) {
        // The result is handed back only after the finished activity has called finish, the order
        // in which the platform delivers a result.
        assertTrue(finished.isFinishing());
        // The started intent is passed back so the shadow can match it to the request code that
        // was used, for example 1 for the car list in Home.
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    // Signs in on the social sign-in screen that the given one started, and hands its answer back
    protected static void socialSignIn(Activity from, String name, String email) {
        // The sign-in screen is the class named Test. Its form is read by child position, so the
        // order of name field, email field and button must stay 0, 1, 2.
        Test signIn = next(from, Test.class);
        // The content frame holds the view given to setContentView, and its first child is taken
        // as the form.
        ViewGroup form = (ViewGroup) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) form.getChildAt(0)).setText(name);
        ((TextView) form.getChildAt(1)).setText(email);
        form.getChildAt(2).performClick();
        returnResult(from, signIn);
    }

    // A request straight to the service, such as one made from another phone
    protected static JSONObject call(String query) throws Exception {
        // The URL is the webservice string plus a raw query, so callers must encode values
        // themselves, as newAccount does for the email and the password.
        String url = RuntimeEnvironment.getApplication().getString(R.string.webservice) + query;
        try (InputStream in = new URL(url).openStream()) {
            // The whole body is read as UTF-8 and parsed as one JSON object; an answer that isn't
            // JSON makes JSONObject throw.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    // Registers an account on the service, as another phone would, and gives its user id
    protected static String newAccount(String email, String mobile) throws Exception {
        // Uri.encode turns characters such as @ and + into percent escapes, so they reach the
        // service unchanged.
        String contact = "&email=" + Uri.encode(email) + "&mobile=" + mobile;
        // The first answer carries a code under user_details.data, and the second request sends it
        // back as otp along with the same contact details.
        String code = call("req_id=65" + contact).getJSONObject("user_details").getString("data");
        // PASSWORD must be encoded, because its & would end the parameter and its # would start a
        // fragment.
        return call("req_id=1&name=Asha&password=" + Uri.encode(PASSWORD) + "&otp=" + code + contact)
                .getJSONObject("user_details").getJSONArray("data").getJSONObject(0).getString("user_id");
    }

    // A new account, signed in on this phone as Login leaves it
    protected static String signedInUser(String email) throws Exception {
        // Every account made here shares one mobile number, so tests tell their accounts apart by
        // email.
        String userId = newAccount(email, "9876543210");
        // These are the MyPrefs keys that LoginTest reads back after a real sign-in, so screens
        // opened afterwards find a signed-in user.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", 0).edit()
                .putString("userid", userId).putString("email", email).putString("name", "Asha").apply();
        return userId;
    }

    // A photo in the phone's gallery (the media store), as a gallery app hands it on
    protected static Uri galleryPhoto(Context context, String name) throws Exception {
        // The row is inserted first so that the resolver can open an output stream on the new
        // content URI.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            // An 8 by 8 black image is written as a JPEG, which is enough for a picture that
            // decodes.
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        return uri;
    }
}
