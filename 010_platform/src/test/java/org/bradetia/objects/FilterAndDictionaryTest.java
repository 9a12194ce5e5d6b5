/*
 * Builds attribute lookups with attrs and checks FilterExpression leaf comparisons, AND/OR/NOT
 * combinations and type filters against them. It then reads the XSD below into a TypeDictionary in
 * lax and strict mode and checks the classes, fields and collection types that result. Finally it
 * saves an ObjectSet to bytes and reloads it into a second registry.
 */
package org.bradetia.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.bradetia.binding.BindingFactory;
import org.bradetia.binding.erm.Participant;
import org.bradetia.jdict.Package;
import org.bradetia.jdict.TypeDictionary;
import org.bradetia.jdict.TypeDictionaryException;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.util.logical.LogicalOperator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules of filter evaluation, of type dictionary lookups and of storing object sets. */
class FilterAndDictionaryTest
{
    /**
     * Part holds a string id. Plate extends Part with a double thickness, an unbounded list of
     * Hole and a Grade restricted to two enumeration values. The schema also carries version 1.2
     * and a documentation annotation, both read back by the test.
     */
    private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' version='1.2'>"
            + "<xs:annotation><xs:documentation>Ship data</xs:documentation></xs:annotation>"
            + "<xs:complexType name='Part'><xs:sequence><xs:element name='id' type='xs:string'/></xs:sequence></xs:complexType>"
            + "<xs:complexType name='Plate'><xs:complexContent><xs:extension base='Part'><xs:sequence>"
            + "<xs:element name='thickness' type='xs:double'/><xs:element name='holes' type='Hole' maxOccurs='unbounded'/>"
            + "<xs:element name='grade' type='Grade'/></xs:sequence></xs:extension></xs:complexContent></xs:complexType>"
            + "<xs:complexType name='Hole'/>"
            + "<xs:simpleType name='Grade'><xs:restriction base='xs:string'>"
            + "<xs:enumeration value='A'/><xs:enumeration value='B'/></xs:restriction></xs:simpleType>"
            + "<xs:element name='plate' type='Plate'/></xs:schema>";

    /**
     * Takes alternating names and values. An odd count throws ArrayIndexOutOfBoundsException at
     * the last name, a repeated name keeps its last value, and an unknown name reads as null.
     */
    private static Function<String, Object> attrs(Object... keyValues)
    {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
        {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m::get;
    }

    @Test
    void leavesCompareAttributesAndWildcards()
    {
        Function<String, Object> plate = attrs("commonName", "Plate-17", "thickness", 12.5, "tags", Arrays.asList("x", "y"));
        // EQUALS ignores case and treats '*' as a wildcard, so Plate-* matches and Beam* does not.
        assertTrue(new FilterExpression("commonName", LogicalOperator.EQUALS, "plate-17").matches(null, plate));
        assertTrue(new FilterExpression("commonName", LogicalOperator.EQUALS, "Plate-*").matches(null, plate));
        assertFalse(new FilterExpression("commonName", LogicalOperator.EQUALS, "Beam*").matches(null, plate));
        // 12.5 passes GREATER_OR_EQUAL 12 and fails LESS_OR_EQUAL 10.
        assertTrue(new FilterExpression("thickness", LogicalOperator.GREATER_OR_EQUAL, "12").matches(null, plate));
        assertFalse(new FilterExpression("thickness", LogicalOperator.LESS_OR_EQUAL, "10").matches(null, plate));
        // For a list value, one matching element (y) is enough.
        assertTrue(new FilterExpression("tags", LogicalOperator.EQUALS, "y").matches(null, plate));
        assertTrue(new FilterExpression("thickness", LogicalOperator.PRESENT, null).matches(null, plate));
        // A missing attribute is not present and fails other operators too, such as AFTER.
        assertFalse(new FilterExpression("weight", LogicalOperator.PRESENT, null).matches(null, plate));
        assertFalse(new FilterExpression("weight", LogicalOperator.AFTER, "3").matches(null, plate));
    }

    @Test
    void combinationsAndTypeFilters()
    {
        Function<String, Object> a = attrs("cn", "a", "n", 3);
        FilterExpression cnA = new FilterExpression("cn", LogicalOperator.EQUALS, "a");
        FilterExpression nBig = new FilterExpression("n", LogicalOperator.GREATER_OR_EQUAL, "5");
        // With n = 3, below 5, the AND fails, the OR passes on cn alone, and NOT of nBig passes.
        assertFalse(new FilterExpression(cnA, LogicalOperator.AND, nBig).matches(null, a));
        assertTrue(new FilterExpression(cnA, LogicalOperator.OR, nBig).matches(null, a));
        assertTrue(new FilterExpression(Boolean.class, null, LogicalOperator.NOT, nBig).matches(null, a));
        // A type filter tests the object passed first, not its attributes: "text" is a String but
        // not an Integer, and a TYPE_ATTRIBUTE comparison with CharSequence accepts a String.
        assertTrue(new FilterExpression(String.class).matches("text", a));
        assertFalse(new FilterExpression(Integer.class).matches("text", a));
        assertTrue(new FilterExpression(FilterExpression.TYPE_ATTRIBUTE, LogicalOperator.EQUALS, CharSequence.class).matches("s", a));
    }

    @Test
    void dictionaryReadsSchemaAndFindsClasses(@TempDir Path dir) throws Exception
    {
        Path xsd = Files.writeString(dir.resolve("ship.xsd"), XSD);
        TypeDictionary td = new TypeDictionary();
        // false selects lax reading; the strict case follows in the next test.
        Package p = td.readSchema(xsd.toUri(), "org.bradetia.ship.data", false);
        // The version comes from the schema element's version attribute, and the package comment
        // comes from its documentation annotation.
        assertEquals("1.2", p.getSchema().getVersion());
        assertEquals("Ship data", p.getStructuredComment());
        org.bradetia.jdict.Class plate = p.findClass("Plate");
        // findClass accepts both the simple and the package-qualified name.
        assertSame(plate, p.findClass("org.bradetia.ship.data.Plate"));
        assertSame(p.findClass("Part"), plate.getSuperclass());
        // Plate's inherited fields start with Part's id.
        assertEquals("id", plate.getInheritedFields().get(0).getName());
        assertEquals("string", p.findClass("string").getSimpleName());
        // The unbounded holes element has a collection type named with {}, and its leaf component
        // is the Hole class.
        assertEquals("Hole{}", plate.getFields()[1].getType().getSimpleName());
        assertSame(p.findClass("Hole"), plate.getFields()[1].getType().getLeafComponentType());
        assertTrue(plate.getFields()[1].getType().isCollection());
        assertEquals(2, p.findClass("Grade").getEnumValues().size());
        // Plate is an entity class and is not among the defined types.
        assertTrue(p.getEntityClasses().contains(plate));
        assertFalse(p.getDefinedTypes().contains(plate));
        // An array class for Part[] exists only when asked to create it, and it then has ARRAY as
        // its superclass.
        assertNull(p.findComplexClass("Part[]", false));
        assertSame(org.bradetia.jdict.Class.ARRAY, p.findComplexClass("Part[]", true).getSuperclass());
        assertEquals("Part", Package.removeCollectionSymbols("Part<>"));
    }

    @Test
    void strictDictionaryRejectsUnknownTypes(@TempDir Path dir) throws Exception
    {
        // Only the holes element uses type='Hole' (Hole itself is declared with name=), so only
        // that reference becomes the undefined Unknown.
        Path xsd = Files.writeString(dir.resolve("bad.xsd"), XSD.replace("type='Hole'", "type='Unknown'"));
        // Strict reading throws on the undefined type, lax reading makes a class named Unknown,
        // and a missing file throws in either mode.
        assertThrows(TypeDictionaryException.class, () -> new TypeDictionary().readSchema(xsd.toUri(), "p", true));
        Package lax = new TypeDictionary().readSchema(xsd.toUri(), "q", false);
        assertEquals("Unknown", lax.findClass("Unknown").getSimpleName());
        assertThrows(TypeDictionaryException.class, () -> new TypeDictionary().readSchema(dir.resolve("none.xsd").toUri(), "r", false));
    }

    @Test
    void objectSetSavesAndReloadsObjects() throws Exception
    {
        // nanoTime gives each registry a name not used before, so no objects from elsewhere are
        // present.
        ObjectSetRegistry osr = ObjectSetRegistry.getInstance("test-" + System.nanoTime());
        ObjectSet os = osr.getInstance("TGEB", "crew", ObjectSet.OpMode.REPLICA, ObjectSet.VersioningModel.DEFAULT, "src1");
        Participant welder = BindingFactory.create(Participant.class, os, "welder");
        welder.setCommonName("Welder");
        // After reload, the key set is how the test reaches the saved welder.
        os.setKeySet(java.util.Collections.singleton(welder));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        os.save(out);

        ObjectSetRegistry other = ObjectSetRegistry.getInstance("reload-" + System.nanoTime());
        // Reloading into a second registry registers the copy there under the same POID, keeps its
        // common name and leaves one Participant in the extent.
        ObjectSet loaded = other.getInstance("TGEB", new ByteArrayInputStream(out.toByteArray()), ObjectSet.OpMode.REPLICA,
                ObjectSet.VersioningModel.DEFAULT, null);
        Participant copy = (Participant) loaded.getKeySet().iterator().next();
        assertEquals("Welder", copy.getCommonName());
        assertEquals(welder.getPOID(), copy.getPOID());
        assertSame(copy, other.lookup(welder.getPOID()));
        assertEquals(1, loaded.getExtent(Participant.class).size());
    }
}
