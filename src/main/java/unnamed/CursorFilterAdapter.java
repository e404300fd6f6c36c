package unnamed;

import android.database.Cursor;

/**
 * Holds the cursor that a filter's results are swapped into.
 */
public abstract class CursorFilterAdapter {
    public Cursor cursor;

    public CharSequence convertToString(Cursor cursor) {
        return cursor == null ? "" : cursor.toString();
    }

    /**
     * Takes the new cursor and closes the old one.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = this.cursor;
        this.cursor = cursor;
        if (old != null && old != cursor) {
            old.close();
        }
    }
}
