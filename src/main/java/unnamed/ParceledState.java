/*
 * Reads the parent state as a Parcelable with the given class loader and hands it to
 * AbsSavedState.
 */
package unnamed;

import android.os.Parcel;

/**
 * A saved state read back from a parcel.
 */
public class ParceledState extends AbsSavedState {
    public ParceledState(Parcel parcel, ClassLoader classLoader) {
        super(parcel.readParcelable(classLoader));
    }
}
