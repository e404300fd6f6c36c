// Stand-in for androidx.window's SidecarDisplayFeature (not served): a display feature and its type
// (1 fold, 2 hinge).
package androidx.window.sidecar;

public final class SidecarDisplayFeature {
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
