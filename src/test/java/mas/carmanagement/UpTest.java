/*
 * For each of five screens, sets up a fresh activity, selects its home (Up) menu item through the
 * Robolectric shadow, and asserts the activity is finishing. The screen's simple name labels a
 * failure.
 */
package mas.carmanagement;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UpTest extends AppTest {

    @Test
    public void upClosesEveryScreenThatShowsIt() {
        for (Class<? extends Activity> screen : java.util.List.of(Register.class, CarList.class, Insurance.class, PaidService.class, Profile.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            shadowOf(activity).clickMenuItem(android.R.id.home);
            assertTrue(screen.getSimpleName(), activity.isFinishing());
        }
    }
}
