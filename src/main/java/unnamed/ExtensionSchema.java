package unnamed;

/** Reaches the extensions of extendable messages; no message here is extendable. */
public class ExtensionSchema {
}
