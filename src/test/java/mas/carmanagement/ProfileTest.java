/*
 * Tests the profile screen opened from Home. Its details come from the service, a camera photo and
 * edited fields are saved, and the saved values appear again when it is opened a second time. The
 * permission grant, the photo chooser and the camera result are replayed through Robolectric
 * shadows, and the stored picture is checked on the service directly. Refused input and the alert
 * shown without a network are covered without any save.
 */
package mas.carmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class ProfileTest extends AppTest {

    // Opens Profile from Home and waits for the user's details
    private static Profile open() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.profile).performClick();
        Profile profile = next(home, Profile.class);
        // Profile loads the user's details with a request, so the fields are read after its
        // progress dialog closes.
        waitForRequests();
        return profile;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aNewPhotoAndDetailsAreSavedAndShownAgain() throws Exception {
        String userId = signedInUser("profile@example.com");
        Profile profile = open();
        assertEquals("Asha", text(profile, R.id.txtname));
        assertEquals("9876543210", text(profile, R.id.txtmobile));
        assertEquals("profile@example.com", text(profile, R.id.txtemail));

        profile.findViewById(R.id.uploadImageLayout).performClick();
        // The photo step first asks for storage permission under request code 111.
        assertEquals(111, shadowOf(profile).getLastRequestedPermission().requestCode);
        // Granting in the shadow and calling onRequestPermissionsResult by hand replays the user
        // accepting the system prompt.
        shadowOf(profile.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profile.onRequestPermissionsResult(111, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Item 0 of the chooser leads to the camera intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(profile).getNextStartedActivity();
        // the camera writes its photo to the file it was given
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // The camera returns no data intent; the photo is found in the EXTRA_OUTPUT file written
        // above.
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);

        ((TextView) profile.findViewById(R.id.txtname)).setText("Asha Rao");
        ((TextView) profile.findViewById(R.id.txtaltnumber)).setText("9123456780");
        profile.findViewById(R.id.submit).performClick();
        waitForRequests();
        assertEquals("Profile Updated Successfully", ShadowToast.getTextOfLatestToast());
        // A successful save toasts, finishes Profile and writes the new name into MyPrefs.
        assertTrue(profile.isFinishing());
        assertEquals("Asha Rao", profile.getSharedPreferences("MyPrefs", 0).getString("name", ""));

        Profile again = open();
        assertEquals("Asha Rao", text(again, R.id.txtname));
        assertEquals("9123456780", text(again, R.id.txtaltnumber));
        // The picture appears after the text fields, so its drawable is polled on its own.
        waitFor(() -> ((ImageView) again.findViewById(R.id.profilepic)).getDrawable() != null);

        // saved again without a new photo, the picture stays as it was
        String picture = again.getSharedPreferences("MyPrefs", 0).getString("profilepic", "");
        // The profilepic value kept in MyPrefs is compared below with the service's user_image
        // after the second save.
        again.findViewById(R.id.submit).performClick();
        waitForRequests();
        assertTrue(again.isFinishing());
        assertEquals(picture, call("req_id=2&user_id=" + userId).getJSONObject("user_details").getJSONArray("data").getJSONObject(0).getString("user_image"));
    }

    @Test
    public void aShortMobileOrAnEmptyNameIsRefused() throws Exception {
        signedInUser("short@example.com");
        Profile profile = open();
        ((TextView) profile.findViewById(R.id.txtmobile)).setText("98765");
        // A five-digit mobile is refused with the required-field error on the mobile field.
        profile.findViewById(R.id.submit).performClick();
        assertEquals(profile.getString(R.string.error_field_required), ((TextView) profile.findViewById(R.id.txtmobile)).getError());

        ((TextView) profile.findViewById(R.id.txtmobile)).setText("9876543210");
        ((TextView) profile.findViewById(R.id.txtname)).setText("");
        profile.findViewById(R.id.submit).performClick();
        assertEquals(profile.getString(R.string.error_field_required), ((TextView) profile.findViewById(R.id.txtname)).getError());
        // Refused input leaves Profile open.
        assertFalse(profile.isFinishing());
    }

    @Test
    public void withoutNetworkAnAlertClosesProfile() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // With no active network, Profile shows its alert while it is being set up.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cannot connect Internet", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // OK on this alert finishes Profile, which is checked once the looper has run.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(profile.isFinishing());
    }
}
