/*
 * Drives the Register screen through its sign-up paths under Robolectric. fill sets up a fresh
 * activity and types the five form fields. submit presses the submit button and returns the
 * one-time-password dialog. otpField reaches that dialog's input. Each test then enters a code by
 * broadcast, by hand or altered, confirms, and checks what follows: the next screen, the "MyPrefs"
 * values, a toast or a field error. fill must come before submit, and submit must return the
 * dialog before otpField can read its input.
 */
package mas.carmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTest {

    /**
     * setup() takes the activity through create, start and resume before the fields are set. The
     * form is returned filled but not yet submitted.
     */
    private Register fill(String name, String mobile, String email, String password, String repeated) {
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        ((TextView) register.findViewById(R.id.txtusername)).setText(name);
        ((TextView) register.findViewById(R.id.txtmobile)).setText(mobile);
        ((TextView) register.findViewById(R.id.txtemail)).setText(email);
        ((TextView) register.findViewById(R.id.txtpassword)).setText(password);
        ((TextView) register.findViewById(R.id.repassword)).setText(repeated);
        return register;
    }

    // Submits the form and gives the OTP dialog once the server has sent the code
    private static AlertDialog submit(Register register) throws Exception {
        // If validation refuses the form and no dialog appears, this throws AssertionError. Tests
        // that expect a refusal therefore click submit themselves rather than calling submit.
        register.findViewById(R.id.submit).performClick();
        waitForRequests();
        // The shown-dialog list can hold dialogs from every activity built earlier in the same
        // test. The first AlertDialog found is taken, so an earlier AlertDialog would be returned
        // instead of the OTP prompt.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no OTP dialog");
    }

    private static EditText otpField(AlertDialog otpDialog) {
        // This relies on the code field being the first child of the dialog's appcompat
        // custom-view container. A different custom view would make the cast throw
        // ClassCastException.
        return (EditText) ((ViewGroup) otpDialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
    }

    @Test
    public void theSentCodeRegistersAndOpensHome() throws Exception {
        Register register = fill("Nila", "9000000011", "nila@example.com", "secret", "secret");
        AlertDialog otpDialog = submit(register);
        // the SMS reader hands the code on as a broadcast
        String code = server.otpSentTo("nila@example.com");
        // The broadcast action and the "otpCode" extra are what the screen's receiver reads. It
        // fills the field later, so waitFor keeps checking until the field shows the code, and
        // only then is the dialog confirmed.
        register.sendBroadcast(new Intent("android.intent.action.OTP").putExtra("otpCode", code));
        waitFor(() -> otpField(otpDialog).getText().toString().equals(code));
        otpDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRequests();

        next(register, Home.class);
        SharedPreferences prefs = register.getSharedPreferences("MyPrefs", 0);
        assertEquals("nila@example.com", prefs.getString("email", ""));
        assertEquals("Nila", prefs.getString("name", ""));
        assertEquals("9000000011", prefs.getString("mobile", ""));
        // A sign-in request with the mobile number as "name" and the same password must return
        // exactly one user row. That proves the account was stored and can sign in by mobile as
        // well as by email.
        assertEquals(1, call("req_id=64&name=9000000011&password=secret").getJSONObject("user_details").getJSONArray("data").length());
    }

    @Test
    public void aWrongCodeToasts() throws Exception {
        AlertDialog otpDialog = submit(fill("Ovi", "9000000012", "ovi@example.com", "secret", "secret"));
        // The leading "0" guarantees the entered text differs from the code that was sent.
        otpField(otpDialog).setText("0" + server.otpSentTo("ovi@example.com"));
        otpDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the main looper is idled; there is no waitForRequests. The toast is therefore
        // expected without waiting on any server reply.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Please Enter the right code", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unequalPasswordsAreRefused() {
        // a social account chosen on an earlier screen doesn't carry over
        Register earlier = Robolectric.buildActivity(Register.class).setup().get();
        // The earlier activity stays alive and holds a Facebook account chosen through
        // socialSignIn. The fresh Register below is then checked for a plain password mismatch.
        earlier.findViewById(R.id.fblogin).performClick();
        socialSignIn(earlier, "Sam", "sam@example.com");
        Register register = fill("Pia", "9000000013", "pia@example.com", "secret", "secrets");
        // Clicked directly because no dialog is expected, and submit would throw.
        register.findViewById(R.id.submit).performClick();

        assertEquals("Password doesn't match", ((TextView) register.findViewById(R.id.repassword)).getError());
        // getLatestDialog also covers the earlier activity, so null proves no dialog appeared
        // anywhere in this test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aGoogleAccountRegistersAndThenSignsIn() throws Exception {
        // Name, email and both passwords are left empty, so the Google account must supply the
        // name and email. The assertions below show that the password fields are hidden.
        Register register = fill("", "9000000014", "", "", "");
        register.findViewById(R.id.gpluslogin).performClick();
        socialSignIn(register, "Ravi G", "ravig@example.com");
        assertEquals("Ravi G", ((TextView) register.findViewById(R.id.txtusername)).getText().toString());
        assertEquals("ravig@example.com", ((TextView) register.findViewById(R.id.txtemail)).getText().toString());
        assertEquals(View.GONE, register.findViewById(R.id.txtpassword).getVisibility());
        assertEquals(View.GONE, register.findViewById(R.id.repassword).getVisibility());

        // With the password fields hidden and empty, the form still reaches the OTP dialog.
        AlertDialog otpDialog = submit(register);
        otpField(otpDialog).setText(server.otpSentTo("ravig@example.com"));
        otpDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRequests();
        next(register, Home.class);

        // A new Login screen signing in with the same Google account must reach Home and store the
        // name. This shows the registration kept a link to that social account.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.gpluslogin).performClick();
        socialSignIn(login, "Ravi G", "ravig@example.com");
        waitForRequests();
        next(login, Home.class);
        assertEquals("Ravi G", login.getSharedPreferences("MyPrefs", 0).getString("name", ""));
    }
}
