// Stand-in for libbox's StringBox (the core is not served): a boxed string answer (formatConfig).
package io.nekohasekai.libbox;

public final class StringBox {
    final String value;

    StringBox(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
