// Stand-in for gomobile's go.Seq (the libbox binding runtime): only the Proxy marker of bound objects.
package go;

public final class Seq {
    public interface Proxy {
    }
}
