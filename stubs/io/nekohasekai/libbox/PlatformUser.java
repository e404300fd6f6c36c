// Stand-in for libbox's PlatformUser (the core is not served): a platform user for shell sessions (the stand-in opens none).
package io.nekohasekai.libbox;

public final class PlatformUser {
}
