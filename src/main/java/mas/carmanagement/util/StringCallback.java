/*
 * The interface that CarListAdapter casts its context to when a row is tapped.
 */
package mas.carmanagement.util;

// Implemented by an activity that a list hands the chosen item's id to
public interface StringCallback {
    void onItemSelected(String item);
}
