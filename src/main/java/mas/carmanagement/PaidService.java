/*
 * Lets the user pick one of six roadside services by tapping a layout and returns the choice to
 * the calling activity. Each tap fills a result Intent with a service key, a base price string and
 * an optional pricing note, sets RESULT_OK and finishes. Leaving through the up arrow sets no
 * result, so the caller sees the default RESULT_CANCELED.
 */
package mas.carmanagement;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

public class PaidService extends AppCompatActivity implements View.OnClickListener {

    private RelativeLayout flatTyreLayout, batteryJumpLayout, instantRepairLayout, emptyFuelLayout, breakdownLayout, keyLockedLayout;

    /**
     * Must run after setContentView, because findViewById needs the inflated layout. Every layout
     * routes its click to onClick.
     */
    private void initLayouts() {

        keyLockedLayout = (RelativeLayout) findViewById(R.id.keylockedlayout);
        keyLockedLayout.setOnClickListener(this);
        batteryJumpLayout = (RelativeLayout) findViewById(R.id.batteryjumplayout);
        batteryJumpLayout.setOnClickListener(this);
        emptyFuelLayout = (RelativeLayout) findViewById(R.id.emptyfuellayout);
        emptyFuelLayout.setOnClickListener(this);
        flatTyreLayout = (RelativeLayout) findViewById(R.id.flattyrelayout);
        flatTyreLayout.setOnClickListener(this);
        instantRepairLayout = (RelativeLayout) findViewById(R.id.instantrepairlayout);
        instantRepairLayout.setOnClickListener(this);
        breakdownLayout = (RelativeLayout) findViewById(R.id.breakdownlayout);
        breakdownLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A new Intent is built for each tap. All three extras are always strings, and
        // "anotherprice" is empty when a service has no note, so the caller can read every key
        // without null checks.
        Intent data = new Intent();
        switch (v.getId()) {
            case R.id.flattyrelayout: {
                data.putExtra("servicename", "flattyre");
                data.putExtra("price", "99");
                data.putExtra("anotherprice", "* 200 Rs Per Puncture - Tubeless");
                // setResult has to come before finish, or the caller would not receive the choice.
                setResult(RESULT_OK, data);
                finish();
                break;
            }
            case R.id.keylockedlayout: {
                data.putExtra("servicename", "keylock");
                data.putExtra("price", "399");
                data.putExtra("anotherprice", "");
                setResult(RESULT_OK, data);
                finish();
                break;
            }
            case R.id.emptyfuellayout: {
                data.putExtra("servicename", "emptyfuel");
                data.putExtra("price", "299");
                data.putExtra("anotherprice", "* Actual  Fuel Price");
                setResult(RESULT_OK, data);
                finish();
                break;
            }
            case R.id.batteryjumplayout: {
                data.putExtra("servicename", "batteryjump");
                data.putExtra("price", "399");
                data.putExtra("anotherprice", "");
                setResult(RESULT_OK, data);
                finish();
                break;
            }
            case R.id.instantrepairlayout: {
                data.putExtra("servicename", "instantrepair");
                data.putExtra("price", "499");
                data.putExtra("anotherprice", "");
                setResult(RESULT_OK, data);
                finish();
                break;
            }
            case R.id.breakdownlayout: {
                data.putExtra("servicename", "breakdown");
                data.putExtra("price", "999");
                // The note text is passed through to the caller unchanged for display.
                data.putExtra("anotherprice", "* Up to 20 KM");
                setResult(RESULT_OK, data);
                finish();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paid_service);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        initLayouts();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation ends the screen without calling setResult.
            case android.R.id.home: {
                finish();
                super.onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
