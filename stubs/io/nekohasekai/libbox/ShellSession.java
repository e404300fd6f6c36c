// Stand-in for libbox's ShellSession (the core is not served): a platform shell session (the stand-in opens none).
package io.nekohasekai.libbox;

public interface ShellSession {
}
