package mas.carmanagement;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mas.carmanagement.stub.WebServiceStub;

/**
 * The app's start (kept out of the test run): runs the web-service stand-in on 127.0.0.1, has
 * Robolectric open the manifest's launcher activity and prints its title and the text or hint of
 * each view on it. README: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        WebServiceStub.ensureRunning();
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity.
        // That would make the next line throw NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("mas.carmanagement");
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Screen: " + activity.getTitle());
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Empty text prints the hint in brackets instead; a view with neither text nor hint
            // prints "[null]".
            System.out.println("  " + (textView.getText().length() > 0 ? textView.getText() : "[" + textView.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
