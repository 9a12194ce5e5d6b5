/*
 * Turns a jdict class description into a Swagger definition node. Enums become string schemas
 * listing their values. Other classes become object schemas whose properties are typed string,
 * integer, boolean or number when the field's class name matches one of those, and otherwise point
 * to another definition through $ref. Collection fields become arrays whose items follow the same
 * rule, and interfaces are listed under allOf as references. Documentation text is copied into
 * description fields.
 */
package org.bradetia.rest.base.mapping;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.log4j.Logger;
import org.bradetia.jdict.Field;

public class EntityToSwaggerJsonWriter
{
    private static final Logger log = Logger.getLogger(EntityToSwaggerJsonWriter.class);

    /**
     * Used only to create nodes, never to read or write JSON text; it is package-private and
     * shared by all calls on this writer.
     */
    ObjectMapper mapper = new ObjectMapper();

    /**
     *
     * @param clazz The eam-class
     * @return the Swagger definition node, or null for collection-like classes
     */
    public JsonNode classToJson (org.bradetia.jdict.Class clazz)
    {
        ObjectNode node = mapper.createObjectNode();
        if (clazz.isEnum())
        {
            // An enum whose value list is null gets neither type nor enum, so it comes back as an
            // empty object or one holding only a description.
            if (clazz.getEnumValues() != null)
            {
                node.put("type", "string");

                ArrayNode enumVals = mapper.createArrayNode();
                for (String enumVal : clazz.getEnumValues())
                {
                    enumVals.add(enumVal);
                }
                node.set("enum", enumVals);
            }
        } else
        {
            // Simple names containing {, < or [ are treated as collection-like. For example,
            // "List<Point>" contains "<", so no definition is built and the method returns null
            // without adding a description.
            if (clazz.getSimpleName().contains("{") || clazz.getSimpleName().contains("<") || clazz.getSimpleName().contains("["))
            {
                node = null;
            } else
            {
                node.put("type", "object");
                ObjectNode properties = mapper.createObjectNode();

                Field[] fields = clazz.getFields();
                // With no fields, the properties key is left out entirely rather than written as
                // an empty object.
                if (fields != null && fields.length > 0)
                {
                    for (Field field : fields)
                    {
                        ObjectNode property = mapper.createObjectNode();

                        if (field.getType().isCollection())
                        {
                            property.put("type", "array");
                            // Collection items are typed by the leaf component's name with bracket
                            // characters removed, e.g. "{Point}" becomes "Point", which then
                            // becomes the reference "#/definitions/Point".
                            String className = removeCollectionSymbols(field.getType().getLeafComponentType().getSimpleName());
                            String type = "";
                            Boolean ref = false;
                            // Matching ignores case, so "string" and "String" both give a plain
                            // type. Double maps to Swagger's number, and every other name,
                            // including other numeric types such as Long, becomes a reference.
                            if (className.equalsIgnoreCase("String")
                                    || className.equalsIgnoreCase("Integer")
                                    || className.equalsIgnoreCase("Boolean")
                                    || className.equalsIgnoreCase("Double"))
                            {
                                type = className.toLowerCase();

                                if (type.equals("double"))
                                {
                                    type = "number";
                                }
                            } else
                            {
                                // A $ref into the definitions section only resolves if a
                                // definition with exactly this cleaned name is present in the
                                // document.
                                type = "#/definitions/" + className;
                                ref = true;
                            }

                            ObjectNode typeNode = mapper.createObjectNode();
                            if (ref)
                            {
                                typeNode.put("$ref", type);
                            } else
                            {
                                typeNode.put("type", type);
                            }
                            property.set("items", typeNode);

                        } else
                        {
                            String type = "";
                            Boolean ref = false;
                            // Non-collection fields use the field type's own name rather than a
                            // leaf component, and put the type or $ref directly on the property
                            // instead of under items.
                            String className = removeCollectionSymbols(field.getType().getSimpleName());
                            if (className.equalsIgnoreCase("String")
                                    || className.equalsIgnoreCase("Integer")
                                    || className.equalsIgnoreCase("Boolean")
                                    || className.equalsIgnoreCase("Double"))
                            {
                                type = className.toLowerCase();
                                if (type.equals("double"))
                                {
                                    type = "number";
                                }
                            } else
                            {
                                type = "#/definitions/" + className;
                                ref = true;
                            }

                            if (ref)
                            {
                                property.put("$ref", type);
                            } else
                            {
                                property.put("type", type);
                            }

                        }
                        String propDesc = field.getDocumentation();
                        if (propDesc != null && propDesc.length() > 0)
                        {
                            property.put("description", propDesc);
                        }
                        // Properties are keyed by field name, so a later field with the same name
                        // replaces the earlier entry.
                        properties.set(field.getName(), property);
                    }

                    node.set("properties", properties);
                }

                org.bradetia.jdict.Class[] interfaces = clazz.getInterfaces();
                if (interfaces != null && interfaces.length > 0)
                {
                    // Each interface becomes one $ref entry in allOf, so the schema combines the
                    // interface definitions with its own properties.
                    ArrayNode allOf = mapper.createArrayNode();
                    for (org.bradetia.jdict.Class interf : interfaces)
                    {
                        ObjectNode interfNode = mapper.createObjectNode();
                        interfNode.put("$ref", "#/definitions/" + removeCollectionSymbols(interf.getSimpleName()));
                        allOf.add(interfNode);
                    }
                    node.set("allOf", allOf);
                }
            }
        }

        String description = clazz.getDocumentation();
        // node is null for collection-like classes, and this check keeps the description step from
        // dereferencing it.
        if (node != null && description != null && description.length() > 0)
        {
            node.put("description", description);
        }
        return node;
    }

    /**
     * Deletes every bracket kind ( (), {}, <>, [] ) anywhere in the name. For example,
     * "List<Point>" becomes "ListPoint", so this cleans a name but does not extract an element
     * type.
     */
    private static String removeCollectionSymbols (String string)
    {
        return string.replace("<", "").replace("(", "").replace("{", "").replace(">", "").replace(")", "").replace("}", "").replace("[", "").replace("]", "");
    }
}
