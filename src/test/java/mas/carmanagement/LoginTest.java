/*
 * Tests the sign-in screen, which login builds afresh with the user id and password fields filled.
 * Accounts are made on the service with newAccount first. Each test then clicks through the screen
 * and judges it by the next started activity, the stored preferences, toasts, field errors and
 * dialogs.
 */
package mas.carmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    private Login login(String userId, String password) {
        // Each call builds a new Login, so a test can try a second input with nothing left over
        // from the first.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((TextView) login.findViewById(R.id.txtuserid)).setText(userId);
        ((TextView) login.findViewById(R.id.txtpass)).setText(password);
        return login;
    }

    @Test
    public void signInWithMobileAndPasswordOpensHome() throws Exception {
        String userId = newAccount("ravi@example.com", "9000000001");
        // The mobile number given when the account was made is accepted as the user id.
        Login login = login("9000000001", PASSWORD);
        login.findViewById(R.id.login).performClick();
        waitForRequests();

        next(login, Home.class);
        SharedPreferences prefs = login.getSharedPreferences("MyPrefs", 0);
        // A successful sign-in stores the email and user id under the same MyPrefs keys that
        // signedInUser writes for the other tests.
        assertEquals("ravi@example.com", prefs.getString("email", ""));
        assertEquals(userId, prefs.getString("userid", ""));
    }

    @Test
    public void wrongPasswordSaysNotRegisteredAndOpensRegister() throws Exception {
        newAccount("mina@example.com", "9000000002");
        // The account exists but the password is wrong; the screen still toasts Not Registered and
        // moves on to Register.
        Login login = login("mina@example.com", "wrong");
        login.findViewById(R.id.login).performClick();
        waitForRequests();

        assertEquals("Not Registered", ShadowToast.getTextOfLatestToast());
        next(login, Register.class);
    }

    @Test
    public void emptyFieldsShowTheirErrors() {
        Login login = login("", "secret");
        login.findViewById(R.id.login).performClick();
        // An empty user id gets the required-field error on login, and forgot password puts its
        // own text on the same field.
        assertEquals(login.getString(R.string.error_field_required), ((TextView) login.findViewById(R.id.txtuserid)).getError());
        login.findViewById(R.id.forgotpass).performClick();
        assertEquals("Required Field", ((TextView) login.findViewById(R.id.txtuserid)).getError());

        login = login("mina@example.com", "");
        login.findViewById(R.id.login).performClick();
        assertEquals(login.getString(R.string.error_field_required), ((TextView) login.findViewById(R.id.txtpass)).getError());
        // Only the second Login is checked here, because login now refers to it.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordShowsTheServersMessage() throws Exception {
        newAccount("lata+car@example.com", "9000000003");
        // Forgot password needs only the user id, and the + in the address must come back
        // unchanged in the server's message.
        Login login = login("lata+car@example.com", "");
        login.findViewById(R.id.forgotpass).performClick();
        waitForRequests();

        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Your password has been sent to lata+car@example.com",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void unknownSocialAccountOpensRegisterPrefilled() throws Exception {
        Login login = login("", "");
        // The fblogin button starts the sign-in screen Test, which socialSignIn fills in and
        // answers.
        login.findViewById(R.id.fblogin).performClick();
        socialSignIn(login, "Kiran", "kiran@example.com");
        waitForRequests();

        // An email the service doesn't know leads to Register, prefilled with the name and email
        // from the sign-in screen.
        Register register = next(login, Register.class);
        assertEquals("kiran@example.com", ((TextView) register.findViewById(R.id.txtemail)).getText().toString());
        assertEquals("Kiran", ((TextView) register.findViewById(R.id.txtusername)).getText().toString());
        // The socialid extra is the email with a provider prefix in front of it.
        assertEquals("facebook_kiran@example.com", register.getIntent().getStringExtra("socialid"));
    }
}
