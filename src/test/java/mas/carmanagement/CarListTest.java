/*
 * Tests the car list as it is reached from Home. openMyCars opens it and waits for its loading
 * request, rows lays out the RecyclerView so that its row views exist, and addCarDialog fills the
 * two spinners of the add-car dialog. Cars are added through direct service calls or through the
 * dialog. The tests then check what the list shows, what Home shows once the result comes back,
 * and which photos the service stored.
 */
package mas.carmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class CarListTest extends AppTest {
    /**
     * Kept so that returnResult can hand CarList's result back to the Home that started it.
     */
    private Home home;

    private CarList openMyCars() throws Exception {
        home = Robolectric.buildActivity(Home.class).setup().get();
        // The click goes through Home.open, so CarList is started for a result under the car
        // request code.
        home.findViewById(R.id.mycars).performClick();
        CarList carList = next(home, CarList.class);
        // The list is filled by a request, so the rows are read only after its progress dialog
        // closes.
        waitForRequests();
        return carList;
    }

    // The rows of the list as "model number"
    private static List<String> rows(CarList carList) {
        RecyclerView list = (RecyclerView) carList.findViewById(R.id.mrecyclecarlist);
        // A RecyclerView outside a window has no size, so it is measured and laid out by hand at
        // 480 by 800 before it creates row views; only rows that fit in that height are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each entry is the model text, a space, then the registration text.
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.carmodel)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.carregno)).getText());
        }
        return rows;
    }

    // Opens the add-car dialog and chooses the second make and its second model
    private static AlertDialog addCarDialog(CarList carList) {
        carList.findViewById(R.id.addcar).performClick();
        // The most recently shown dialog is taken as the add-car dialog that the click opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.txtcarbrand)).setSelection(1);
        // Spinner selection callbacks are posted, so the looper runs them before the dependent
        // model spinner is set or read.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) dialog.findViewById(R.id.txtcarmodel)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void myCarsListsTheUsersCarsAndReturnsTheChosenOne() throws Exception {
        String userId = signedInUser("cars@example.com");
        // Both cars are stored through the service, not the app, so the list has to load what the
        // account already holds.
        call("req_id=7&car_make=Honda&car_model=City&car_reg_no=KA01AB1234&user_id=" + userId);
        call("req_id=7&car_make=Tata&car_model=Nexon&car_reg_no=KA02CD5678&user_id=" + userId);
        CarList carList = openMyCars();

        // The rows keep the order in which the cars were added, and the no-car view is hidden.
        assertEquals(List.of("City KA01AB1234", "Nexon KA02CD5678"), rows(carList));
        assertEquals(View.GONE, carList.findViewById(R.id.nocar).getVisibility());
        ((RecyclerView) carList.findViewById(R.id.mrecyclecarlist)).getChildAt(1).performClick();
        // The tap on the second row must bring back the second car's id, checked below against the
        // service's own list.
        returnResult(home, carList);
        // The id is taken from the service because the list shows only the model and the number.
        String carId = call("req_id=9&user_id=" + userId).getJSONArray("car_details").getJSONObject(1).getString("car_id");
        assertEquals("Car " + carId, ((TextView) home.findViewById(R.id.chosen)).getText().toString());
    }

    @Test
    public void noCarShowsTheNoCarView() throws Exception {
        signedInUser("nocars@example.com");
        CarList carList = openMyCars();

        // With no cars, the no-car view is visible and the list creates no rows at all.
        assertEquals(View.VISIBLE, carList.findViewById(R.id.nocar).getVisibility());
        assertEquals(List.of(), rows(carList));
    }

    @Test
    public void aCarWithItsRcPhotoIsAddedAndListed() throws Exception {
        String userId = signedInUser("newcar@example.com");
        CarList carList = openMyCars();
        AlertDialog dialog = addCarDialog(carList);
        Spinner models = (Spinner) dialog.findViewById(R.id.txtcarmodel);
        // The make at index 1 has three models, and index 1 among them is the one now selected.
        assertEquals(3, models.getCount());
        assertEquals("Creta", models.getSelectedItem());
        ((EditText) dialog.findViewById(R.id.carnumber)).setText("KA03EF9012");

        // The photo layout opens a chooser; item 1 starts an activity whose result is answered
        // with a media store photo, the way a gallery app would answer.
        dialog.findViewById(R.id.rcLayout).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(carList).getNextStartedActivity();
        shadowOf(carList).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(galleryPhoto(carList, "rc.jpg")));
        // The picked photo appears in the dialog before anything is sent.
        assertNotNull(((ImageView) dialog.findViewById(R.id.rcimg)).getDrawable());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRequests();
        // A second wait covers a further request after the toast, before the rows are read.
        assertEquals("Car added", ShadowToast.getTextOfLatestToast());
        waitForRequests();
        assertEquals(List.of("Creta KA03EF9012"), rows(carList));

        // the next car, added without photos, gets none of the first car's
        dialog = addCarDialog(carList);
        ((EditText) dialog.findViewById(R.id.carnumber)).setText("KA03EF9013");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Here the wait watches the row count instead of progress dialogs: the second car counts
        // as added once the list shows two rows.
        waitFor(() -> rows(carList).size() == 2);
        JSONArray cars = call("req_id=9&user_id=" + userId).getJSONArray("car_details");
        // The service's stored data is checked because the list doesn't show photos.
        assertTrue(cars.getJSONObject(0).has("rc_image"));
        assertFalse(cars.getJSONObject(1).has("rc_image"));
    }

    @Test
    public void aCarWithoutNumberOrModelIsRefused() throws Exception {
        signedInUser("nonumber@example.com");
        CarList carList = openMyCars();
        AlertDialog dialog = addCarDialog(carList);
        // No number was typed, so the save is refused before any request, and one idle is enough
        // for the toast to show.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Enter car number", ShadowToast.getTextOfLatestToast());

        // a make with no models listed keeps no model of the make chosen before it
        dialog = addCarDialog(carList);
        ((Spinner) dialog.findViewById(R.id.txtcarbrand)).setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.carnumber)).setText("KA04GH0001");
        // With the number now filled, only the model check can fail after switching to the make at
        // index 4.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Select model name", ShadowToast.getTextOfLatestToast());
    }
}
