/*
 * Turns a URI into a file path: a URI whose scheme isn't content gives its own path part, and a
 * content URI is queried for the media store's DATA column, taking the first row.
 */
package mas.carmanagement.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FilePathUtil {

    // The file path behind a content URI (the media store's DATA column), a file URI or a plain path
    public static String getPath(Uri uri, Context context) {
        if (!"content".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        // The result stays null when the resolver returns no cursor or an empty one, so the caller
        // gets null for an item it can't resolve.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }
}
