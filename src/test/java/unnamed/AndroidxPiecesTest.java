/*
 * Exercises small window, search, saved-state and drawable helpers under Robolectric. A flag
 * controller sets and clears light-bar appearance through the window's insets controller. A
 * suggestions filter queries its adapter only while the search view is visible and reports a
 * result count through a listener. A parcel creator's argument decides whether a nested super
 * state may be read, and a drawable manager is made only once. Filtering finishes on the main
 * looper, so the filter helper pumps that looper until a count arrives.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.Window;
import android.widget.Filter;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AndroidxPiecesTest {
    @Test
    public void lightBarFlagsAreSetAndCleared() {
        Window window = Robolectric.setupActivity(Activity.class).getWindow();
        WindowFlagController controller = new WindowFlagController(window);
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
        // After both setters the appearance holds both light-bar values combined; clearing the
        // status bar's value leaves only the navigation bar's.
        assertEquals(24, window.getInsetsController().getSystemBarsAppearance());
        controller.setAppearanceLightStatusBars(false);
        assertEquals(16, window.getInsetsController().getSystemBarsAppearance());
    }

    @Test
    public void suggestionsFilterQueriesOnlyWhileVisibleAndSwapsTheCursor() throws InterruptedException {
        // Robolectric never shows the window, so the view reports it visible.
        View searchView = new View(RuntimeEnvironment.getApplication()) {
            @Override
            public int getWindowVisibility() {
                return VISIBLE;
            }
        };
        MatrixCursor suggestions = new MatrixCursor(new String[]{"_id", SearchManager.SUGGEST_COLUMN_QUERY});
        suggestions.addRow(new Object[]{1, "vpn"});
        // One-element arrays let the anonymous adapter and the lambdas update a count, since
        // captured locals must be effectively final.
        int[] queries = {0};
        SuggestionsFilter filter = new SuggestionsFilter();
        filter.adapter = new SearchSuggestionsAdapter(searchView, null) {
            @Override
            public Cursor getSuggestions(SearchableInfo searchable, String query) {
                queries[0]++;
                return suggestions;
            }
        };
        // The first pass yields the single row, and the adapter's cursor is swapped to the
        // returned suggestions.
        assertEquals(1, filter(filter, "a"));
        assertSame(suggestions, filter.adapter.cursor);
        suggestions.moveToFirst();
        // With the cursor on its row, the result string is that row's query column value.
        assertEquals("vpn", filter.convertResultToString(suggestions));

        // Once the view is invisible the filter reports zero results without asking the adapter
        // again, so the query count stays at 1.
        searchView.setVisibility(View.INVISIBLE);
        assertEquals(0, filter(filter, "a"));
        assertEquals(1, queries[0]);
    }

    private static int filter(Filter filter, String text) throws InterruptedException {
        // A count of -1 means no result has come yet. The loop sleeps 5 ms and idles the main
        // looper up to 1000 times, about 5 seconds, and -1 is returned if the listener never
        // fires.
        int[] count = {-1};
        filter.filter(text, result -> count[0] = result);
        for (int i = 0; i < 1000 && count[0] < 0; i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        return count[0];
    }

    @Test
    public void savedStateCreatorsRefuseASuperStateWhereNoneMayBe() {
        Parcel empty = Parcel.obtain();
        // A parcel holding only a null parcelable: creator 0 answers with the shared EMPTY_STATE.
        empty.writeParcelable(null, 0);
        empty.setDataPosition(0);
        assertSame(AbsSavedState.EMPTY_STATE, new ParcelableCreator(0).createFromParcel(empty));
        Parcel withSuper = Parcel.obtain();
        withSuper.writeParcelable(new Bundle(), 0);
        withSuper.setDataPosition(0);
        // A parcel holding a Bundle as super state is refused by creator 0 when read with a null
        // class loader.
        assertThrows(IllegalStateException.class, () -> new ParcelableCreator(0).createFromParcel(withSuper, null));
        // The rewind lets creator 1 read the same bytes, and it keeps the Bundle as the state's
        // super state.
        withSuper.setDataPosition(0);
        ParceledState state = (ParceledState) new ParcelableCreator(1).createFromParcel(withSuper);
        assertTrue(state.superState instanceof Bundle);
    }

    @Test
    public void drawableManagerIsMadeOnceAndServesDrawables() {
        ResourceDrawableManager.initialize();
        ResourceDrawableManager manager = ResourceDrawableManager.instance;
        // A second initialize must leave the instance already made in place.
        ResourceDrawableManager.initialize();
        assertSame(manager, ResourceDrawableManager.instance);
        assertNotNull(manager.getDrawable(RuntimeEnvironment.getApplication(), android.R.drawable.ic_delete));
    }
}
