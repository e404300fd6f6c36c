/*
 * Filter for a search suggestions adapter. performFiltering runs on the filter's worker thread and
 * queries suggestions for the typed text. publishResults runs on the UI thread and swaps the
 * resulting cursor into the adapter. Queries run only while the search view and its window are
 * both visible.
 */
package unnamed;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

public final class SuggestionsFilter extends Filter {
    public CursorFilterAdapter adapter;

    @Override
    public final CharSequence convertResultToString(Object obj) {
        // The adapter turns each result row into text.
        return this.adapter.convertToString((Cursor) obj);
    }

    @Override
    public final Filter.FilterResults performFiltering(CharSequence charSequence) {
        SearchSuggestionsAdapter suggestionsAdapter = (SearchSuggestionsAdapter) this.adapter;
        View view = suggestionsAdapter.searchView;
        Cursor cursor = null;
        // If the search view or its window is hidden, the query is skipped and the result is empty
        // with a null cursor.
        if (view.getVisibility() == View.VISIBLE && view.getWindowVisibility() == View.VISIBLE) {
            if (charSequence == null) {
                charSequence = "";
            }
            try {
                Cursor result = suggestionsAdapter.getSuggestions(suggestionsAdapter.searchable, charSequence.toString());
                if (result != null) {
                    // Calling getCount here computes the count on the worker thread, before the
                    // results are published.
                    result.getCount();
                    cursor = result;
                }
            } catch (RuntimeException e) {
                // A failing query is logged and treated as no suggestions.
                Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", e);
            }
        }
        Filter.FilterResults filterResults = new Filter.FilterResults();
        if (cursor != null) {
            filterResults.count = cursor.getCount();
            filterResults.values = cursor;
        } else {
            filterResults.count = 0;
            filterResults.values = null;
        }
        return filterResults;
    }

    @Override
    public final void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
        CursorFilterAdapter filterAdapter = this.adapter;
        Cursor cursor = filterAdapter.cursor;
        Object obj = filterResults.values;
        // A null result, or the cursor already shown, leaves the adapter unchanged, so a hidden
        // view keeps the old suggestions.
        if (obj == null || obj == cursor) {
            return;
        }
        filterAdapter.changeCursor((Cursor) obj);
    }
}
