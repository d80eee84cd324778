/*
 * Home sends each of the four layout entries to its screen and shows what two of them return. The
 * car list and the paid services are started for a result, each under its own request code.
 * onActivityResult matches the code that comes back and writes one line into the chosen view. The
 * profile and insurance screens are started without any result expected.
 */
package mas.carmanagement;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Home screen where sign-in and registration land. It opens the profile, the car list, the paid
 * services and the insurance quote, and shows what the car list and the paid services return.
 */
public class Home extends AppCompatActivity {
    /**
     * The two codes must differ, since onActivityResult tells a car result from a service result
     * only by the code that comes back with it.
     */
    private int carRequestCode = 1, serviceRequestCode = 2;

    // Called by the four entries of the layout (android:onClick)
    public void open(View view) {
        switch (view.getId()) {
            case R.id.profile:
                startActivity(new Intent(this, Profile.class));
                break;
            case R.id.mycars:
                startActivityForResult(new Intent(this, CarList.class), carRequestCode);
                break;
            case R.id.paidservice:
                startActivityForResult(new Intent(this, PaidService.class), serviceRequestCode);
                break;
            case R.id.insurance:
                startActivity(new Intent(this, Insurance.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pressing back or cancelling in the child gives a code other than RESULT_OK, so the text
        // shown before stays as it was.
        if (resultCode != RESULT_OK) {
            return;
        }
        // The view is looked up on each result rather than kept in a field; the layout was set in
        // onCreate before any result could arrive.
        TextView chosenView = (TextView) findViewById(R.id.chosen);
        if (requestCode == carRequestCode) {
            // For example, a carid extra of 12 shows as Car 12.
            chosenView.setText("Car " + data.getStringExtra("carid"));
        } else if (requestCode == serviceRequestCode) {
            // The three extras are joined as name, a colon, Rs and the price, then a space and the
            // second price; a missing extra prints as null through string concatenation.
            chosenView.setText(data.getStringExtra("servicename") + ": Rs " + data.getStringExtra("price")
                    + " " + data.getStringExtra("anotherprice"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
    }
}
