/*
 * Tests the insurance quote screen opened from Home. open waits until Insurance has stored its
 * cities, which it reads through the screen's cityDb field. chooseState picks a state by its
 * position in the state adapter and then reads the city spinner once the looper has run. The tests
 * cover the prefilled contact fields, the date picker, the page opened for a quote, fetching
 * cities only once, and the toasts for bad input and a service that doesn't answer.
 */
package mas.carmanagement;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

public class InsuranceTest extends AppTest {

    // Opens Insurance from Home and waits until its cities are stored
    private static Insurance open(String email) throws Exception {
        // signedInUser stores the name and email that the form is then checked to be prefilled
        // with.
        signedInUser(email);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.insurance).performClick();
        Insurance insurance = next(home, Insurance.class);
        // The wait ends as soon as the activity's own table holds more than zero rows.
        waitFor(() -> insurance.cityDb.getCityCount() > 0);
        return insurance;
    }

    @SuppressWarnings("unchecked")
    private static List<String> chooseState(Insurance insurance, String state) {
        Spinner states = (Spinner) insurance.findViewById(R.id.txtstate);
        // ArrayAdapter.getPosition finds the state by equality, giving its index in the spinner.
        states.setSelection(((ArrayAdapter<String>) states.getAdapter()).getPosition(state));
        // The selection callback that refills the city spinner is posted, so the looper runs
        // before the cities are read.
        shadowOf(Looper.getMainLooper()).idle();
        Spinner cities = (Spinner) insurance.findViewById(R.id.txtcity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < cities.getCount(); i++) {
            names.add((String) cities.getItemAtPosition(i));
        }
        return names;
    }

    private static void type(Insurance insurance, int id, String text) {
        ((TextView) insurance.findViewById(id)).setText(text);
    }

    @Test
    public void aQuoteOpensTheInsurersPage() throws Exception {
        Insurance insurance = open("quote@example.com");
        assertEquals("Asha", ((TextView) insurance.findViewById(R.id.txtname)).getText().toString());
        assertEquals("quote@example.com", ((TextView) insurance.findViewById(R.id.txtemail)).getText().toString());
        chooseState(insurance, "Karnataka");
        type(insurance, R.id.txtmobile, "9876543210");
        type(insurance, R.id.txtregistration, "KA05GH3456");

        insurance.findViewById(R.id.txtexpirydate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker opens on the current year, so a fixed year is set with updateDate.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), picker.getDatePicker().getYear());
        // Months count from zero, so month index 0 shows as 1 in the field text checked below.
        picker.updateDate(2030, 0, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the part before the first space is compared, because the field also holds a time.
        assertEquals("2030-1-31", ((TextView) insurance.findViewById(R.id.txtexpirydate)).getText().toString().split(" ")[0]);

        insurance.findViewById(R.id.submit).performClick();
        waitForRequests();
        // The quote opens WebPage with title and url extras, and the url ends with the
        // registration number typed above.
        WebPage page = next(insurance, WebPage.class);
        assertEquals("Insurance", page.getTitle().toString());
        assertEquals("http://www.insurance.example/quote/car/?regnum=KA05GH3456", page.getIntent().getStringExtra("url"));
    }

    @Test
    public void citiesFollowTheStateAndAreFetchedOnce() throws Exception {
        Insurance insurance = open("cities@example.com");
        // Each state lists only its own cities, in stored order, and a state with no rows gives an
        // empty spinner.
        assertEquals(List.of("New Delhi", "Dwarka"), chooseState(insurance, "Delhi"));
        assertEquals(List.of("Bengaluru", "Mysuru", "Mangaluru"), chooseState(insurance, "Karnataka"));
        assertEquals(List.of(), chooseState(insurance, "Goa"));

        int count = insurance.cityDb.getCityCount();
        // A second Insurance opened on a filled table must add no rows; the short sleep and the
        // idle give any fetch time to finish before the counts are compared.
        Insurance again = Robolectric.buildActivity(Insurance.class).setup().get();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, again.cityDb.getCityCount());
    }

    @Test
    public void aBadPhoneAMissingFieldOrNoAnswerToasts() throws Exception {
        Insurance insurance = open("toasts@example.com");
        chooseState(insurance, "Delhi");
        type(insurance, R.id.txtexpirydate, "2030-1-31 10:00:00");
        // Every other field is filled, so only the phone check can fail here.
        type(insurance, R.id.txtmobile, "98765abcde");
        insurance.findViewById(R.id.submit).performClick();
        assertEquals("Please enter valid Phone!", ShadowToast.getTextOfLatestToast());

        type(insurance, R.id.txtmobile, "9876543210");
        // With a valid phone and an empty date, the missing-fields toast is the one shown.
        type(insurance, R.id.txtexpirydate, "");
        insurance.findViewById(R.id.submit).performClick();
        assertEquals("Please enter the All credentials!", ShadowToast.getTextOfLatestToast());

        // a request that the service doesn't answer
        type(insurance, R.id.txtexpirydate, "2030-1-31 10:00:00");
        // With the server stopped, the submit's request fails; finally starts it again so the
        // later tests, which share it, can still reach it.
        server.stop();
        try {
            insurance.findViewById(R.id.submit).performClick();
            waitForRequests();
        } finally {
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        }
        // The failed request must still close its progress dialog, otherwise waitForRequests would
        // time out before this toast could be read.
        assertEquals("OOPs! Something went wrong. Connection Problem.", ShadowToast.getTextOfLatestToast());
    }
}
