/*
 * Parcelable creator whose type picks what is restored: type 0 accepts only an absent nested state
 * and returns the shared empty saved state, reporting an error and returning null otherwise; other
 * types build a ParceledState from the parcel.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableCreator implements Parcelable.ClassLoaderCreator {
    public final int type;

    public ParcelableCreator(int type) {
        this.type = type;
    }

    @Override // android.os.Parcelable.ClassLoaderCreator
    public final Object createFromParcel(Parcel parcel, ClassLoader classLoader) {
        // Type 0 yields AbsSavedState and any other type yields ParceledState; newArray follows
        // the same split.
        switch (this.type) {
            case 0:
                // Reads one nested Parcelable with the supplied class loader; anything non-null is
                // treated as an error.
                Parcelable superState = parcel.readParcelable(classLoader);
                if (superState == null) {
                    return AbsSavedState.EMPTY_STATE;
                }
                ErrorReporter.report("superState must be null");
                return null;
            default:
                return new ParceledState(parcel, classLoader);
        }
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        switch (this.type) {
            case 0:
                // Size is passed through unchecked, so a negative size throws
                // NegativeArraySizeException.
                return new AbsSavedState[size];
            default:
                return new ParceledState[size];
        }
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        switch (this.type) {
            case 0:
                // Same as the loader-taking version, but reads with a null class loader.
                Parcelable superState = parcel.readParcelable(null);
                if (superState == null) {
                    return AbsSavedState.EMPTY_STATE;
                }
                ErrorReporter.report("superState must be null");
                return null;
            default:
                return new ParceledState(parcel, null);
        }
    }
}
