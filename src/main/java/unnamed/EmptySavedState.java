package unnamed;

import android.os.Parcelable;

/**
 * A view's saved state and its super state; EMPTY_STATE stands where there is none.
 */
public class EmptySavedState {
    public static final EmptySavedState EMPTY_STATE = new EmptySavedState(null);
    public final Object superState;

    public EmptySavedState(Parcelable superState) {
        this.superState = superState != null ? superState : EMPTY_STATE;
    }
}
