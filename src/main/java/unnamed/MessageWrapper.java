/*
 * Final MessageBuilder subclass that only forwards a GeneratedMessage to the MessageBuilder
 * constructor.
 */
package unnamed;

public final class MessageWrapper extends MessageBuilder {
  public MessageWrapper(GeneratedMessage message) {
    super(message);
  }
}
