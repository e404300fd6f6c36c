package unnamed;

/** The known extensions; no message here has any. */
public interface ExtensionRegistry {
}
