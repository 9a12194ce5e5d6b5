/*
 * Checks the POID string form (printing, parsing, retiring, wildcard and version-condition
 * matching), then the objects ErmFactory creates in an ObjectSet: their rcid, registration, commit
 * state, attribute access, and the starters, finalizers and predecessors derived from process
 * transitions.
 */
package org.bradetia.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.apache.commons.lang3.tuple.Pair;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.Transition;
import org.bradetia.binding.erm.tgeb.ProcessTemplateTGEBImpl;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.junit.jupiter.api.Test;

/** POID string form and the objects made by ErmFactory. */
class POIDAndErmFactoryTest
{
    private static final String VERSION = "20200101120000000";

    @Test
    void fullIdPrintsAndParsesBack()
    {
        final POID<Ship> poid = new POID<>( "Ab+/c=", Ship.class, "yard/hull", VERSION );
        final String fullId = poid.getFullID();
        // The full ID joins rcid, type name and structured name with '#' and appends the version
        // after '$'.
        assertEquals( "Ab+/c=#org.bradetia.binding.erm.Ship#yard/hull$" + VERSION, fullId );

        final POID parsed = new POID( fullId );
        assertEquals( poid, parsed );
        assertEquals( Ship.class, parsed.getType() );
        assertEquals( "hull", parsed.getObjectName() );
        assertEquals( VERSION, parsed.getVTS().getVersionString() );
        // The vkey keeps only rcid and version, joined by '$', and splitVkey cuts it back into
        // that pair.
        assertEquals( "Ab+/c=$" + VERSION, parsed.getVkey() );
        assertEquals( Pair.of( "Ab+/c=", VERSION ), POID.splitVkey( parsed.getVkey() ) );
    }

    @Test
    void badInputIsRejected()
    {
        assertThrows( InvalidOIDException.class, () -> new POID( "no separators" ) );
        // With only one '#' the name part is missing, so parsing fails just as it does for text
        // without separators or for null.
        assertThrows( InvalidOIDException.class, () -> new POID( "rcid#type$v" ) );
        assertThrows( InvalidOIDException.class, () -> new POID( (String) null ) );
        assertThrows( InvalidOIDException.class, () -> POID.splitVkey( "no-version-key" ) );
        // An unknown type name still parses; only resolving it with getType throws, while isA
        // answers false.
        assertThrows( InvalidOIDException.class, () -> new POID( "r#.DataType#n$" ).getType() );
        assertFalse( new POID( "r#.DataType#n$" ).isA( Ship.class ) );
    }

    @Test
    void retiredAndWildcardPOIDs()
    {
        final POID poid = new POID( "r", Ship.class.getName(), "s1", VERSION );
        // A retired POID is end-of-life but keeps its version, survives a print-and-parse round
        // trip, and toActive gives back an equal active POID.
        final POID retired = poid.toRetired();
        assertTrue( retired.isEOL() );
        assertEquals( retired, new POID( retired.getFullID() ) );
        assertEquals( poid, retired.toActive() );
        assertEquals( VERSION, retired.getVTS().getVersionString() );

        // With rcid and version empty the POID is a wildcard that matches any POID with the same
        // type and name, but not one with another name.
        final POID anyVersion = new POID( "", Ship.class.getName(), "s1", "" );
        assertTrue( anyVersion.isWildcard() );
        assertFalse( poid.isWildcard() );
        assertTrue( anyVersion.matches( poid ) );
        assertFalse( anyVersion.matches( new POID( "r", Ship.class.getName(), "s2", VERSION ) ) );
        assertTrue( POID.ANY.matches( poid ) );
        assertTrue( new POID( "r#*#s*$" ).matches( poid ) );

        // A version starting with '>' or '<' is a version condition; VERSION passes the '>' check
        // and fails the '<' one.
        final POID after2019 = new POID( "", "", "s1", ">20190101000000000" );
        assertTrue( after2019.isVC() );
        assertTrue( after2019.matches( poid ) );
        assertFalse( new POID( "", "", "s1", "<20190101000000000" ).matches( poid ) );
        // Each empty part becomes '*' in the search expression, so clearing the type leaves only
        // the name fixed.
        assertEquals( "*#*#s1$*", anyVersion.withType( "" ).toLDAPSearchExpr() );
        assertEquals( "a/b", POID.buildStructuredName( "a", "b" ) );
    }

    @Test
    void ermFactoryCreatesObjectsInTheirSet()
    {
        // The last argument becomes the rcid of every POID made in this set.
        final ObjectSet os = ObjectSet.getInstance( "test", "binding-test", null, null, "src1" );
        final Ship ship = ErmFactory.create( Ship.class, os, "SampleShip" );
        assertEquals( "src1", ship.getPOID().getRCID() );
        assertEquals( Ship.class, ship.getAPIClass() );
        assertEquals( Ship.class.getName(), ship.getAPIClassName() );
        assertEquals( "SampleShip", ship.getCommonName() );
        ship.setCommonName( "Sample Ship" );
        assertEquals( "Sample Ship", ship.getCommonName() );
        assertTrue( ship.getAliases().isEmpty() );
        // A created object is registered in the set's registry and content but stays uncommitted
        // until commit is called.
        assertSame( ship, os.getRegistry().lookup( ship.getPOID() ) );
        assertTrue( os.getContent().contains( ship ) );
        assertFalse( ship.isCommitted() );
        ( (EarlyBoundObject) ship ).commit();
        assertTrue( ship.isCommitted() );

        final KeyValue kv = ErmFactory.newKeyValue( os, "alias" );
        kv.setKey( "name" );
        kv.setValue( "Ship One" );
        assertEquals( "Ship One", kv.getValue() );
        assertNull( kv.getTypeX() );
        ( (AttributeAccessor) kv ).setAttributeValue( String.class, "value", "Ship 1" );
        assertEquals( "Ship 1", kv.getValue() );
        assertTrue( ( (AttributeAccessor) kv ).isWritable( "key" ) );
        assertFalse( ( (AttributeAccessor) kv ).isWritable( "nothing" ) );
    }

    @Test
    void processTemplatesUseTheEarlyBoundClassAndResolveReferences()
    {
        final ObjectSet os = ObjectSet.getInstance( "test", "binding-process", null, null, "src2" );
        final ProcessTemplate process = ErmFactory.create( ProcessTemplate.class, os, "assembly" );
        final ProcessTemplate cut = ErmFactory.create( ProcessTemplate.class, os, "cut" );
        final ProcessTemplate weld = ErmFactory.create( ProcessTemplate.class, os, "weld" );
        assertTrue( process instanceof ProcessTemplateTGEBImpl );

        final Transition t = ErmFactory.create( Transition.class, os, "cut-weld" );
        // setFrom takes a POID while setTo takes the object, and getFrom resolves the POID back to
        // the same object.
        t.setFrom( cut.getPOID() );
        t.setTo( weld );
        assertSame( cut, t.getFrom() );

        process.setActivities( Arrays.asList( cut, weld ) );
        // Both activities are then pointed back to the process through their processTemplate
        // attribute before the derived queries run.
        process.setTransitions( Arrays.asList( t ) );
        ( (AttributeAccessor) cut ).setAttributeValue( ProcessTemplate.class, "processTemplate", process );
        ( (AttributeAccessor) weld ).setAttributeValue( ProcessTemplate.class, "processTemplate", process );
        // With the single transition from cut to weld, cut has no incoming transition and weld no
        // outgoing one, so the test expects cut as the only starter, weld as the only finalizer
        // and cut as weld's predecessor.
        assertEquals( Arrays.asList( cut ), Arrays.asList( process.getStarters().toArray() ) );
        assertEquals( Arrays.asList( weld ), Arrays.asList( process.getFinalizers().toArray() ) );
        assertEquals( Arrays.asList( cut ), Arrays.asList( weld.getPredecessors().toArray() ) );
    }
}
