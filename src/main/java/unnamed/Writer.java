package unnamed;

/** A sink of protobuf fields; no message here writes through one. */
public interface Writer {
}
