/*
 * Asks the system connectivity service for the active network and reports false when there is
 * none, which ProfileTest arranges by setting it to null, or when that network is not connected.
 */
package mas.carmanagement.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtil {

    // True when the system has a connected network
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
