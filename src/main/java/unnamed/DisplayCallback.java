package unnamed;

/**
 * Callback of the kind chosen by kind, on behalf of owner; a content sensitivity controller links
 * itself in as controller.
 */
public final class DisplayCallback {
    public final int kind;
    public final Object owner;
    public ContentSensitivityController controller;

    public DisplayCallback(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }
}
