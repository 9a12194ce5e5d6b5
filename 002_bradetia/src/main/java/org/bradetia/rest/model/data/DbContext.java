package org.bradetia.rest.model.data;

import java.beans.Transient;

import org.apache.commons.lang3.tuple.Pair;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;
import org.bradetia.jeb.TransientAttribute;
import org.bradetia.objects.ObjectManager;

/**
 * Context IDs pair a one-letter type prefix with a name, such as "o=acme".
 */
public interface DbContext extends DbEntry {
    /**
     * Returns a string intended for use as a database record ID,
     * for example the "_id" field in MongoDB.
     */
    String getDbId();

    /**
     * Returns a string in the form allowed in the object manager
     * non-fed API, where context ID strings look like "o=<orgname>" or
     * "p=<projname>"
     */
    String getId();
    String getContextName();
    String getContextType();
    String getDescription();

    /**
     * Only the first letter of the type is kept: ("Organization", "acme") gives "o=acme". An empty
     * type throws StringIndexOutOfBoundsException.
     */
    static String toContextId(String contextType,String contextName){
        return contextType.toLowerCase().substring(0,1)+"="+contextName;
    }

    public static Pair<String,String> splitContextId(String contextId) {
        // A name containing '=' is rejected: "o=a=b" splits into three parts. "o=" splits into one
        // part, because trailing empty strings are dropped.
        if(contextId.contains("=")){
            String[] split = contextId.split("=");
            if(split.length!=2) throw new IllegalArgumentException("not a valid context ID: "+contextId);
            return Pair.of(split[0], split[1]);
        }
        else throw new IllegalArgumentException("not a valid context ID: "+contextId);
    }

    @Transient
    default String getNameFromId(){
        // Assumes a one-character prefix followed by '=': "o=acme" gives "acme".
        String id=getId();
        return id.substring(2);
    }

    @Transient
    default String getTypeFromId(){
        String id=getId();
        // Any prefix other than 'o' maps to Project.
        return id.charAt(0)=='o'? Organization.class.getSimpleName():Project.class.getSimpleName();
    }
    @TransientAttribute
    public ObjectManager getObjectManager();
}
