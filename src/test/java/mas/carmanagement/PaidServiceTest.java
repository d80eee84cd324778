/*
 * Checks that tapping the flat-tyre entry finishes PaidService with a result that Home writes into
 * its chosen view as the name, Rs and the prices; this needs no sign-in and no service call.
 */
package mas.carmanagement;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PaidServiceTest extends AppTest {

    @Test
    public void aChosenServiceComesBackToHomeWithItsPrices() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.paidservice).performClick();
        PaidService services = next(home, PaidService.class);
        services.findViewById(R.id.flattyrelayout).performClick();
        returnResult(home, services);

        assertEquals("flattyre: Rs 99 * 200 Rs Per Puncture - Tubeless", ((TextView) home.findViewById(R.id.chosen)).getText().toString());
    }
}
