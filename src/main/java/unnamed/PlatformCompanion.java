package unnamed;

/** PlatformInterfaceImpl's companion; it holds nothing. */
public final class PlatformCompanion {
}
