/*
 * Asks a searchable's suggestions provider for matches and turns a chosen row back into query
 * text. getSuggestions builds a content URI from the authority, the optional suggest path and the
 * standard query segment. It passes the query as a selection argument or as the last path segment,
 * and requests at most 50 rows.
 */
package unnamed;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

/**
 * Suggestions for a search view, queried from the searchable's suggestions provider.
 */
public class SearchSuggestionsAdapter extends CursorFilterAdapter {
    public final View searchView;
    public final SearchableInfo searchable;

    public SearchSuggestionsAdapter(View searchView, SearchableInfo searchable) {
        this.searchView = searchView;
        this.searchable = searchable;
    }

    public Cursor getSuggestions(SearchableInfo searchable, String query) {
        String authority = searchable == null ? null : searchable.getSuggestAuthority();
        // Without a searchable or an authority there is no provider to ask, so null comes back.
        if (authority == null) {
            return null;
        }
        Uri.Builder uri = new Uri.Builder().scheme("content").authority(authority).query("").fragment("");
        String path = searchable.getSuggestPath();
        if (path != null) {
            // appendEncodedPath keeps the path's slashes, so a path of a/b adds two segments.
            uri.appendEncodedPath(path);
        }
        uri.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY);
        String selection = searchable.getSuggestSelection();
        String[] selectionArgs = null;
        if (selection != null) {
            // With a selection, the query fills its one argument. Without one, "cat" makes the
            // path end in search_suggest_query/cat.
            selectionArgs = new String[]{query};
        } else {
            uri.appendPath(query);
        }
        uri.appendQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT, "50");
        return searchView.getContext().getContentResolver().query(uri.build(), null, selection, selectionArgs, null);
    }

    /** A picked suggestion gives its row's query column. */
    @Override
    public CharSequence convertToString(Cursor cursor) {
        int column = cursor == null ? -1 : cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
        return column < 0 ? null : cursor.getString(column);
    }
}
