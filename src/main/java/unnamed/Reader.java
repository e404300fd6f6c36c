package unnamed;

/** A source of protobuf fields; no message here reads through one. */
public interface Reader {
}
