// Stand-in for libbox's BridgeOptions (the core is not served): a platform bridge request (the stand-in makes none).
package io.nekohasekai.libbox;

public final class BridgeOptions {
}
