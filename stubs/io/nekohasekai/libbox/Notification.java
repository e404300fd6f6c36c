// Stand-in for libbox's Notification (the core is not served): a notification the core posts through the platform.
package io.nekohasekai.libbox;

public final class Notification {
    final String identifier, typeName, title, subtitle, body;
    final int typeID;

    Notification(String identifier, String typeName, int typeID, String title, String subtitle, String body) {
        this.identifier = identifier;
        this.typeName = typeName;
        this.typeID = typeID;
        this.title = title;
        this.subtitle = subtitle;
        this.body = body;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getTypeID() {
        return typeID;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getBody() {
        return body;
    }
}
