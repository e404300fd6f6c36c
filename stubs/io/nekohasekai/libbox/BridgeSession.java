// Stand-in for libbox's BridgeSession (the core is not served): a platform bridge (the stand-in makes none).
package io.nekohasekai.libbox;

public interface BridgeSession {
}
