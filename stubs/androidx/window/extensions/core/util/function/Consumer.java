// Stand-in for androidx.window.extensions' Consumer (not served).
package androidx.window.extensions.core.util.function;

public interface Consumer<T> {
    void accept(T t);
}
