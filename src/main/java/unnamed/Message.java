/*
 * A single-method contract for messages that serialize themselves into a CodedOutput.
 */
package unnamed;

/** A protobuf message that writes itself. */
public interface Message {
    void writeTo(CodedOutput output);
}
