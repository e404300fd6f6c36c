// Stand-in for libbox's ConnectionOwner (the core is not served): the owner of a connection (uid, user and Android packages).
package io.nekohasekai.libbox;

public final class ConnectionOwner {
    long userId;
    String userName = "";
    StringIterator androidPackageNames;

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setAndroidPackageNames(StringIterator names) {
        androidPackageNames = names;
    }

    public StringIterator getAndroidPackageNames() {
        return androidPackageNames;
    }
}
