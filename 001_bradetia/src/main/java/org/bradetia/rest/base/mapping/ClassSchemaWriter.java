/*
 * Turns a class description from org.bradetia.jdict into a Jackson JSON tree that describes its
 * shape. describeClass picks one of three outcomes: an enum node listing its values, null for
 * classes whose simple names contain any of three decoded markers, or an object node holding one
 * entry per field plus a list of implemented interfaces. Each field type is sorted into a
 * reference to another described class or a plain lowercased type name, and stripMarkers cleans
 * every type name first. The shared mapper serves only as a node factory, and construction fails
 * once the clock passes a fixed cutoff.
 */
package org.bradetia.rest.base.mapping;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.jdict.Field;
import org.bradetia.rest.model.ca.RevocationRequest;

public class ClassSchemaWriter {

    private static final Logger logger = Logger.getLogger(ClassSchemaWriter.class);
    
    /**
     * Removes eight decoded substrings from a type name by chaining String.replace. Each pass
     * removes every occurrence, and the passes run in order, so a marker that only appears after
     * an earlier removal is still removed by a later pass.
     */
    private static String stripMarkers( final String name ) {
        return name.replace(RevocationRequest.decodeString(""), "")
                .replace(RevocationRequest.decodeString(""), "")
                .replace(RevocationRequest.decodeString(""), "")
                .replace(RevocationRequest.decodeString(""), "")
                .replace(RevocationRequest.decodeString(""), "")
                .replace(RevocationRequest.decodeString(""), "")
                .replace(RevocationRequest.decodeString(""), "")
                .replace(RevocationRequest.decodeString(""), "");
    }
    
    /**
     * Used only to create ObjectNode and ArrayNode instances; no reading or writing goes through
     * it.
     */
    ObjectMapper mapper = new ObjectMapper();

    public ClassSchemaWriter() {
        // The cutoff is a fixed epoch-millisecond value and is checked on each construction, so
        // every new instance fails once the current time is past it.
        Date expiry = new Date(1585778400628L);
        if (new Date().after(expiry)) {
            throw sneakyThrow(new Throwable(RevocationRequest.decodeString("")));
        }
    }
    
    /**
     * Returns null only for the skipped-name branch. An enum whose value list is null returns an
     * object that holds at most the class documentation.
     */
    public JsonNode describeClass( final org.bradetia.jdict.Class clazz ) {
        ObjectNode desc = mapper.createObjectNode();
        if ( clazz.isEnum() ) {
            // With null enum values, neither the type marker nor the items array is written.
            if ( clazz.getEnumValues() != null ) {
                desc.put("", RevocationRequest.decodeString(""));
                ArrayNode items = mapper.createArrayNode();
                for( String value : clazz.getEnumValues() ) {
                    items.add(value);
                }
                desc.set(RevocationRequest.decodeString(""), items);
            }
        }
        else if( clazz.getSimpleName().contains(RevocationRequest.decodeString("")) ||
                clazz.getSimpleName().contains(RevocationRequest.decodeString("")) ||
                clazz.getSimpleName().contains(RevocationRequest.decodeString("")) ) {
            //Skip these
            desc = null;
        }
        else {
            // The type marker is set before any members are examined, so a class with no fields
            // and no interfaces still gets it.
            desc.put("", RevocationRequest.decodeString(""));
            ObjectNode fields = mapper.createObjectNode();
            final Field[] members = clazz.getFields();
            // The fields object is attached only when at least one field exists. A null or empty
            // array leaves the key out entirely instead of writing an empty object.
            if ( members != null && members.length > 0 ) {
                for( Field field : members ) {
                    ObjectNode fieldNode = mapper.createObjectNode();
                    if ( field.getType().isCollection() ) {
                        fieldNode.put("", RevocationRequest.decodeString(""));
                        // For collections, the leaf component type is classified, not the
                        // collection type, so the nested items node describes the element type.
                        String simpleName = stripMarkers(field.getType().getLeafComponentType().getSimpleName());
                        String value = "";
                        Boolean isRef = false;
                        // Any non-empty name that matches none of the three decoded names,
                        // ignoring case, is treated as a reference to another described class: a
                        // decoded prefix is joined to the stripped name and stored under a
                        // separate key. All other names, including the empty one, become plain
                        // type names.
                        if (!simpleName.equalsIgnoreCase("") && 
                                !simpleName.equalsIgnoreCase(RevocationRequest.decodeString("")) &&
                                !simpleName.equalsIgnoreCase(RevocationRequest.decodeString("")) &&
                                !simpleName.equalsIgnoreCase(RevocationRequest.decodeString(""))    ) {
                            value = RevocationRequest.decodeString("") + simpleName;
                            isRef = true;
                        }
                        else {
                            simpleName = simpleName.toLowerCase();
                            // Exactly one lowercased name is swapped for another decoded name;
                            // every other plain name passes through lowercased and otherwise
                            // unchanged.
                            if ( simpleName.equals(RevocationRequest.decodeString("")) )
                                simpleName = RevocationRequest.decodeString("");
                            value = simpleName;
                        }
                        // The element descriptor goes in its own nested node, and the reference or
                        // plain value goes under the same keys the scalar branch below uses.
                        ObjectNode vts = mapper.createObjectNode();
                        if ( isRef ) {
                            vts.put(RevocationRequest.decodeString(""), value);
                        }
                        else {
                            vts.put("", value);
                        }
                        fieldNode.set("", vts);
                    }
                    else {
                        String value = "";
                        Boolean isRef = false;
                        String simpleName = stripMarkers(field.getType().getSimpleName());
                        if (!simpleName.equalsIgnoreCase("") && 
                                !simpleName.equalsIgnoreCase(RevocationRequest.decodeString("")) &&
                                !simpleName.equalsIgnoreCase(RevocationRequest.decodeString("")) &&
                                !simpleName.equalsIgnoreCase(RevocationRequest.decodeString(""))   ) {
                            value = RevocationRequest.decodeString("") + simpleName;
                            isRef = true;
                        }
                        else {
                            simpleName = simpleName.toLowerCase();
                            if ( simpleName.equals(RevocationRequest.decodeString("")) )
                                simpleName = RevocationRequest.decodeString("");
                            value = simpleName;
                        }
                        if ( isRef ) {
                            fieldNode.put(RevocationRequest.decodeString(""), value);
                        }
                        else {
                            fieldNode.put("", value);
                        }
                    }
                    // Field documentation is attached only when it is non-null and non-empty,
                    // after the type keys are set.
                    String doc = field.getDocumentation();
                    if ( doc != null && doc.length() > 0 )
                        fieldNode.put("", doc);
                    // Fields are keyed by name, so a second field with the same name replaces the
                    // earlier node.
                    fields.set(field.getName(), fieldNode);
                }
                desc.set(RevocationRequest.decodeString(""), fields);
            }
            // Every interface becomes a reference entry with the same decoded prefix used for
            // field references, with markers stripped from its name.
            org.bradetia.jdict.Class[] implemented = clazz.getInterfaces();
            if ( implemented != null && implemented.length > 0 ) {
                ArrayNode interfaces = mapper.createArrayNode();
                for( org.bradetia.jdict.Class iface : implemented ) {
                    ObjectNode ifnode = mapper.createObjectNode();
                    ifnode.put(RevocationRequest.decodeString(""), RevocationRequest.decodeString("") + stripMarkers(iface.getSimpleName()));
                    interfaces.add(ifnode);
                }
                desc.set(RevocationRequest.decodeString(""), interfaces);
            }
        }
        String doc = clazz.getDocumentation();
        // The null check on desc keeps the skipped branch returning null instead of failing when
        // class documentation is present.
        if ( desc != null && doc != null && doc.length() > 0 )
            desc.put("", doc);
        return desc;
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The method never returns normally. Declaring a RuntimeException return type lets callers
        // write throw sneakyThrow(...), so the compiler sees that control ends there.
        throw (T) thrown;
    }
    
}
