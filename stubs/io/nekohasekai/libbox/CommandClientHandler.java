// Stand-in for libbox's CommandClientHandler (the core is not served): the callbacks a command client receives.
package io.nekohasekai.libbox;

public interface CommandClientHandler {
    void connected();

    void disconnected(String message);

    void clearLogs();

    void initializeClashMode(StringIterator modeList, String currentMode);

    void setDefaultLogLevel(int level);

    void updateClashMode(String newMode);

    void writeConnectionEvents(ConnectionEvents events);

    void writeGroups(OutboundGroupIterator groups);

    void writeLogs(LogIterator messageList);

    void writeOutbounds(OutboundGroupItemIterator items);

    void writeStatus(StatusMessage status);
}
