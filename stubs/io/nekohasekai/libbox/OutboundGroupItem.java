// Stand-in for libbox's OutboundGroupItem (the core is not served): an outbound with its last URL test (time in unix ms, delay in ms; 0 = none).
package io.nekohasekai.libbox;

public final class OutboundGroupItem {
    final String tag, type;
    final long urlTestTime;
    final int urlTestDelay;

    OutboundGroupItem(String tag, String type, long urlTestTime, int urlTestDelay) {
        this.tag = tag;
        this.type = type;
        this.urlTestTime = urlTestTime;
        this.urlTestDelay = urlTestDelay;
    }

    public String getTag() {
        return tag;
    }

    public String getType() {
        return type;
    }

    public long getURLTestTime() {
        return urlTestTime;
    }

    public int getURLTestDelay() {
        return urlTestDelay;
    }
}
