package unnamed;

/** Thrown after a call that never returns, as Kotlin does after Nothing. */
public final class UnsupportedOperation extends RuntimeException {
}
