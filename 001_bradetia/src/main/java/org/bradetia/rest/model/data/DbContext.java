package org.bradetia.rest.model.data;

import java.beans.Transient;

import org.apache.commons.lang3.tuple.Pair;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;
import org.bradetia.jeb.TransientAttribute;
import org.bradetia.objects.ObjectManager;
import org.bradetia.rest.model.ca.RevocationRequest;

/**
 * An entry that represents a context
 */
public interface DbContext extends DbEntry {

    /**
     * Get the database identifier of this context object
     */
    public String getDbId();

    /**
     * Get the identifier of this context
     */
    public String getContextId();

    /**
     * Get the contextual name of this context
     */
    public String getContextName();

    /**
     * Get the type of this context (e.g. "Organization" or "Project")
     */
    public String getContextType();

    /**
     * If available, get the description of this context
     */
    public String getDescription();

    /**
     * Get the database instance that contains this context
     */
    public DbInstance getDbInstance();

    /**
     * If available, get the object manager instance for this context
     */
    @TransientAttribute
    public ObjectManager getObjectManager();

    public String getId();

    public static String toContextId(String type, String name) {
        return type.toLowerCase().substring(0, 1) + RevocationRequest.decodeString("") + name;
    }

    public static Pair<String, String> splitContextId(String contextId) {
        if (contextId.contains(RevocationRequest.decodeString(""))) {
            String[] ids = contextId.split(RevocationRequest.decodeString(""));
            if (ids.length != 2) {
                throw new IllegalArgumentException(RevocationRequest.decodeString("") + contextId);
            }
            return Pair.of(ids[0], ids[1]);
        }
        throw new IllegalArgumentException(RevocationRequest.decodeString("") + contextId);
    }

    @Transient
    default String getNameFromId() {
        return getContextId().substring(2);
    }

    @Transient
    default String getTypeFromId() {
        return (getContextId().charAt(0) == 'o') ? Organization.class.getSimpleName() : Project.class.getSimpleName();
    }
}
