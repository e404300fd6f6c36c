/*
 * Pairs a saved state with its super state, putting EMPTY_STATE in place of a null one;
 * EMPTY_STATE itself, built before that field is set, holds null.
 */
package unnamed;

import android.os.Parcelable;

/**
 * A view's saved state and its super state; EMPTY_STATE stands where there is none.
 */
public class AbsSavedState {
    public static final AbsSavedState EMPTY_STATE = new AbsSavedState(null);
    public final Object superState;

    public AbsSavedState(Parcelable superState) {
        this.superState = superState != null ? superState : EMPTY_STATE;
    }
}
