/*
 * Keeps states and cities in a SQLite table called cities in cities.db, at schema version 1.
 * getCityCount tells whether the table has been filled, insertCity adds one row at a time, and
 * getCitiesByState reads back one state's cities in the order they were inserted.
 */
package mas.carmanagement.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The states and cities that the insurance form offers, filled once from the insurance service.
 */
public class CityDatabaseHelper extends SQLiteOpenHelper {
    private static final String TABLE_CITIES = "cities";

    public CityDatabaseHelper(Context context) {
        super(context, "cities.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The AUTOINCREMENT id records insertion order, which getCitiesByState sorts by.
        db.execSQL("CREATE TABLE " + TABLE_CITIES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, state TEXT, city TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public int getCityCount() {
        // queryNumEntries counts every row in the table; the long result is narrowed to an int.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_CITIES);
    }

    public void insertCity(City city) {
        ContentValues values = new ContentValues();
        values.put("state", city.getState());
        values.put("city", city.getCityName());
        // A city stored twice becomes a second row, because the table has no unique constraint.
        getWritableDatabase().insert(TABLE_CITIES, null, values);
    }

    public List<City> getCitiesByState(String state) {
        List<City> cities = new ArrayList<>();
        // The state goes in as a ? selection argument rather than being joined into the SQL text,
        // and a state with no rows gives an empty list, as the test expects for one state.
        Cursor cursor = getReadableDatabase().query(TABLE_CITIES, new String[]{"state", "city"},
                "state = ?", new String[]{state}, null, null, "id");
        while (cursor.moveToNext()) {
            City city = new City();
            city.setState(cursor.getString(0));
            city.setCityName(cursor.getString(1));
            cities.add(city);
        }
        // The cursor is closed before returning; the helper keeps the database open for its later
        // calls.
        cursor.close();
        return cities;
    }
}
