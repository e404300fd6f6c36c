/*
 * A process-wide map from message class to schema. Lookup uses the exact class, so an unregistered
 * class, even a subclass of a registered one, throws IllegalArgumentException naming it.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/** The schema of each message class, as registered. */
public final class SchemaRegistry {
    public static final SchemaRegistry INSTANCE = new SchemaRegistry();

    public final ConcurrentHashMap<Class<?>, Schema> schemas = new ConcurrentHashMap<>();

    public Schema schemaFor(Class<?> type) {
        Schema schema = schemas.get(type);
        if (schema == null) throw new IllegalArgumentException("No schema for " + type.getName());
        return schema;
    }
}
