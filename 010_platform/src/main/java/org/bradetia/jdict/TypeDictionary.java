/*
 * Turns each XSD document into a new Package registered in this dictionary. readSchema first
 * creates a class for every named complex and simple type, then handles top-level elements, and
 * only then reads simple-type restrictions and complex-type bodies, so base and field types
 * resolve to this package's classes whatever their order in the document. resolve looks a name up
 * in the package and the built-in types, then tries the builtinTypes patterns, and finally throws
 * or makes a placeholder class depending on strict. setBuiltinPropertiesFile must run before
 * readSchema for its patterns to take effect.
 */
package org.bradetia.jdict;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.bradetia.jdict.xom.SchemaImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/** A dictionary of types read from XML Schema (XSD) documents, one package per schema. */
public class TypeDictionary
{
    private static final Logger log = Logger.getLogger(TypeDictionary.class);
    private static final String XSD = XMLConstants.W3C_XML_SCHEMA_NS_URI;

    private String name;
    private final Map<String, Package> packages = new LinkedHashMap<>();
    /**
     * Compiled name patterns in insertion order; resolve takes the first that matches the whole
     * type name.
     */
    private final Set<Pattern> builtinTypes = new LinkedHashSet<>();

    public void setName(String name)
    {
        this.name = name;
    }

    synchronized void addPackage(Package p)
    {
        // A package with the same name replaces the earlier one; the Package constructor calls
        // this.
        packages.put(p.getName(), p);
    }

    /**
     * Reads the application's built-in type names: each key of the properties file is a regular expression;
     * referenced types matching one of them are simple types of {@link Package#atl_lang}. A missing file adds none.
     */
    public void setBuiltinPropertiesFile(File file)
    {
        // Cleared first, so a call with a missing file also drops patterns loaded earlier.
        builtinTypes.clear();
        if (file == null || !file.isFile())
        {
            log.info("no built-in types file " + file);
            return;
        }
        Properties p = new Properties();
        try (InputStream in = new java.io.FileInputStream(file))
        {
            p.load(in);
        }
        catch (IOException ex)
        {
            throw new TypeDictionaryException("cannot read built-in types file " + file, ex);
        }
        for (String key : p.stringPropertyNames())
        {
            // Only keys are used; each doubled backslash is collapsed to one before compiling, so
            // a key read as \\d+ becomes the pattern \d+.
            builtinTypes.add(Pattern.compile(key.replace("\\\\", "\\")));
        }
    }

    /**
     * Reads an XSD document into a new package: named complex and simple types become classes (extension base =
     * supertype, enumerations = enum values), their elements and attributes fields; top-level elements mark entities.
     *
     * @param strict whether a type that is neither defined nor built-in is an error (else it stays not fully defined)
     */
    public Package readSchema(URI schemaURI, String packageName, boolean strict)
    {
        // Namespace-aware parsing is needed here, since the root must be the schema element in the
        // W3C XML Schema namespace.
        Element root = parse(schemaURI).getDocumentElement();
        if (!XSD.equals(root.getNamespaceURI()) || !"schema".equals(root.getLocalName()))
        {
            throw new TypeDictionaryException(schemaURI + " is not an XML Schema document");
        }
        Package pkg = new Package(this, packageName);
        // A schema without a version attribute gets a null version.
        pkg.setSchema(new SchemaImpl(schemaURI, root.hasAttribute("version") ? root.getAttribute("version") : null));
        pkg.setStructuredComment(documentation(root));

        // children returns a fresh ArrayList, so inline types of top-level elements can be
        // appended to this list further on.
        List<Element> complexTypes = children(root, "complexType");
        List<Element> simpleTypes = children(root, "simpleType");
        // Every named type gets a class before anything is resolved, which lets later references
        // point forward in the document.
        for (Element e : complexTypes)
        {
            define(pkg, e.getAttribute("name"), e);
        }
        for (Element e : simpleTypes)
        {
            define(pkg, e.getAttribute("name"), e);
        }
        // An element with an inline complexType defines a class named after the element; one with
        // a type attribute marks that resolved type as an entity; an element with neither is
        // skipped.
        for (Element e : children(root, "element"))
        {
            String elementName = e.getAttribute("name");
            Element inline = first(e, "complexType");
            if (inline != null)
            {
                // Appended so the last pass also reads its fields; readComplexType then finds the
                // class through the parent element's name.
                complexTypes.add(inline);
                pkg.addEntityClass(define(pkg, elementName, inline));
            }
            else if (e.hasAttribute("type"))
            {
                pkg.addEntityClass(resolve(pkg, e.getAttribute("type"), strict));
            }
        }
        // These passes run only after all classes exist, so supertypes and field types never
        // depend on declaration order.
        for (Element e : simpleTypes)
        {
            readSimpleType(pkg, e, strict);
        }
        for (Element e : complexTypes)
        {
            readComplexType(pkg, e, strict);
        }
        log.info("type dictionary " + (name == null ? "" : name + " ") + "read " + pkg.getClasses().length
                + " classes of package " + packageName + " from " + schemaURI);
        return pkg;
    }

    /**
     * Reuses a class already in this package; a same-named class found only among the built-in
     * types is shadowed by a new class here.
     */
    private Class define(Package pkg, String className, Element e)
    {
        Class c = pkg.findClass(className);
        if (c == null || c.getPackage() != pkg)
        {
            c = new Class(pkg, className);
        }
        c.setDocumentation(documentation(e));
        // Only abstract="true" makes an interface; a missing or other value gives false.
        c.setInterface("true".equals(e.getAttribute("abstract")));
        c.setFullyDefined(true);
        return c;
    }

    private void readSimpleType(Package pkg, Element e, boolean strict)
    {
        // Relies on the define pass having created a class under this name.
        Class c = pkg.findClass(e.getAttribute("name"));
        c.setSimpleType(true);
        Element restriction = first(e, "restriction");
        if (restriction != null)
        {
            if (restriction.hasAttribute("base"))
            {
                c.setSuperclass(resolve(pkg, restriction.getAttribute("base"), strict));
            }
            // Enumeration values keep document order and drop duplicates; a restriction without
            // enumerations yields an empty set, while no restriction leaves enum values untouched.
            Set<String> values = new LinkedHashSet<>();
            for (Element v : children(restriction, "enumeration"))
            {
                values.add(v.getAttribute("value"));
            }
            c.setEnumValues(values);
        }
    }

    private void readComplexType(Package pkg, Element e, boolean strict)
    {
        // An anonymous complexType is named after its parent element, as define named it in
        // readSchema.
        Class c = e.hasAttribute("name") ? pkg.findClass(e.getAttribute("name"))
                : pkg.findClass(((Element) e.getParentNode()).getAttribute("name"));
        Element body = e;
        Element content = first(e, "complexContent");
        if (content != null)
        {
            Element extension = first(content, "extension");
            // Extension wins over restriction, and only an extension sets a superclass; with
            // neither, body is null and the class gets an empty field list.
            body = extension != null ? extension : first(content, "restriction");
            if (extension != null)
            {
                c.setSuperclass(resolve(pkg, extension.getAttribute("base"), strict));
            }
        }
        List<Field> fields = new ArrayList<>();
        if (body != null)
        {
            collectFields(pkg, c, body, strict, fields);
        }
        c.setFields(fields);
    }

    private void collectFields(Package pkg, Class c, Element parent, boolean strict, List<Field> fields)
    {
        // Only XSD-namespace children count; sequence, all and choice are recursed, so nested
        // groups flatten into one list in document order, with every choice alternative becoming a
        // field.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (!(n instanceof Element) || !XSD.equals(n.getNamespaceURI()))
            {
                continue;
            }
            Element e = (Element) n;
            switch (e.getLocalName())
            {
                case "sequence":
                case "all":
                case "choice":
                    collectFields(pkg, c, e, strict, fields);
                    break;
                case "element":
                case "attribute":
                    // A ref field keeps the ref text as its name, prefix included: ref="tns:item"
                    // gives the field "tns:item".
                    String fieldName = e.hasAttribute("name") ? e.getAttribute("name") : e.getAttribute("ref");
                    // Without type or ref the type is anyType, which must then resolve like any
                    // other name.
                    String typeName = e.hasAttribute("type") ? e.getAttribute("type") : e.hasAttribute("ref") ? refType(e) : "anyType";
                    String max = e.getAttribute("maxOccurs");
                    // An absent maxOccurs reads as "" and means a single value; "unbounded" or any
                    // number above 1 (e.g. "5") means many, while "1" stays single.
                    boolean many = "unbounded".equals(max) || (max.matches("\\d+") && Integer.parseInt(max) > 1);
                    Class type = resolve(pkg, typeName, strict);
                    if (many)
                    {
                        // A repeated field gets a collection type such as Item{}, found or created
                        // in this package with the COLLECTION supertype.
                        type = pkg.findComplexClass(type.getSimpleName() + "{}", true);
                    }
                    Field f = new Field(c, type, fieldName);
                    f.setDocumentation(documentation(e));
                    fields.add(f);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Strips any prefix, so "xs:string" is looked up as "string" in the package and then among the
     * built-in types.
     */
    private Class resolve(Package pkg, String qualifiedName, boolean strict)
    {
        String typeName = withoutPrefix(qualifiedName);
        Class c = pkg.findClass(typeName);
        if (c != null)
        {
            return c;
        }
        for (Pattern p : builtinTypes)
        {
            if (p.matcher(typeName).matches())
            {
                // A pattern match creates the class in atl_lang, marked simple and fully defined,
                // and returns whatever atl_lang then finds under that name.
                Class builtin = new Class(Package.atl_lang, typeName);
                builtin.setSimpleType(true);
                builtin.setFullyDefined(true);
                return Package.atl_lang.findClass(typeName);
            }
        }
        if (strict)
        {
            throw new TypeDictionaryException("unknown type " + qualifiedName + " in package " + pkg.getName());
        }
        // Non-strict fallback: a placeholder in this package that, unlike classes from define, is
        // not marked fully defined.
        return new Class(pkg, typeName);
    }

    private static Document parse(URI uri)
    {
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            // Enables the parser's secure-processing limits.
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            return f.newDocumentBuilder().parse(uri.toString());
        }
        catch (ParserConfigurationException | SAXException | IOException ex)
        {
            throw new TypeDictionaryException("cannot read schema " + uri, ex);
        }
    }

    private static List<Element> children(Element parent, String localName)
    {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && XSD.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName()))
            {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static String refType(Element e)
    {
        String ref = e.getAttribute("ref");
        String refName = withoutPrefix(ref);
        // Searches top-level declarations of the same kind (element or attribute) for the
        // referenced name: ref="tns:item" with a top-level element item of type "tns:Item" yields
        // "tns:Item"; with no typed match the ref itself is used as the type name.
        for (Element top : children(e.getOwnerDocument().getDocumentElement(), e.getLocalName()))
        {
            if (refName.equals(top.getAttribute("name")) && top.hasAttribute("type"))
            {
                return top.getAttribute("type");
            }
        }
        return ref;
    }

    private static String withoutPrefix(String qualifiedName)
    {
        // Splits at the first colon only.
        return qualifiedName.contains(":") ? qualifiedName.substring(qualifiedName.indexOf(':') + 1) : qualifiedName;
    }

    private static Element first(Element parent, String localName)
    {
        List<Element> c = children(parent, localName);
        return c.isEmpty() ? null : c.get(0);
    }

    private static String documentation(Element e)
    {
        Element annotation = first(e, "annotation");
        Element doc = annotation == null ? null : first(annotation, "documentation");
        // Only the first annotation's first documentation element counts, trimmed; null when
        // either is missing.
        return doc == null ? null : doc.getTextContent().trim();
    }
}
