/*
 * Checks util rules against real inputs: TgFile folders derived from the TGROOT and TGSYS
 * settings, LDAP names and filter strings mapped to POID names and FilterExpression trees,
 * TimeStamp version strings, and SubProcess runs of shell commands. The folder test changes JVM
 * system properties and restores the saved copy in a finally block, so later tests see the
 * original values. The sub-process test needs sh, echo and sleep on the path.
 */
package org.bradetia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import javax.naming.ldap.LdapName;

import org.apache.log4j.Logger;
import org.bradetia.objects.FilterExpression;
import org.bradetia.util.io.TgFile;
import org.bradetia.util.ldap.LDAPFilterParser;
import org.bradetia.util.ldap.LdapHelper;
import org.bradetia.util.logical.LogicalOperator;
import org.bradetia.util.system.SubProcess;
import org.bradetia.util.system.SubProcessState;
import org.bradetia.util.text.ParseException;
import org.junit.jupiter.api.Test;

/** Rules of the util platform: folders, LDAP filters, version strings, and sub processes. */
class UtilRulesTest
{
    @Test
    void tgFileFoldersFollowPropertiesAndDefaults() throws Exception
    {
        // A copy of the properties is restored at the end, so settings made here cannot leak into
        // other tests.
        java.util.Properties saved = (java.util.Properties) System.getProperties().clone();
        try
        {
            System.setProperty("TGROOT", "/opt/tgroot");
            // With TGSYS cleared, the folders fall back to TGROOT.
            System.clearProperty("TGSYS");
            // Environment variables cannot be cleared from Java and may take over, so the default
            // checks run only when neither is set.
            if (System.getenv("TGSYS") == null && System.getenv("TGUSER") == null)
            {
                // For TGROOT /opt/tgroot, the server config folder for "data" is
                // /opt/tgroot/sys/config/server/data.
                assertEquals(new File("/opt/tgroot/sys/config/server/data"), TgFile.getSpecificServerConfigDir("data"));
                assertEquals(new File("/opt/tgroot/user/security"), TgFile.getUserSecurityDir());
            }
            // Once set, TGSYS replaces TGROOT/sys as the base of the server config folders.
            System.setProperty("TGSYS", "/srv/sys");
            assertEquals(new File("/srv/sys/config/server/jobsvc"), TgFile.getSpecificServerConfigDir("jobsvc"));
            // An empty name yields the server config folder itself.
            assertEquals(new File("/srv/sys/config/server"), TgFile.getSpecificServerConfigDir(""));
        }
        finally
        {
            System.setProperties(saved);
        }
    }

    @Test
    void ldapFilterBecomesFilterExpressionAndDnBecomesPoidName() throws Exception
    {
        LdapName dn = new LdapName("cn=plate1,tgisErmType=Plate,cn=proj,dc=db");
        // Relative to the base cn=proj,dc=db, the type value and the cn give "Plate/plate1".
        assertEquals("Plate/plate1", LdapHelper.mapDN2PoidName(dn, new LdapName("cn=proj,dc=db")));
        // Without a base, only the cn value remains.
        assertEquals("plate1", LdapHelper.mapDN2PoidName(dn, null));

        // Parses into AND whose first operand is the leaf a=1 and whose second is OR over b=2 and
        // c=3.
        FilterExpression fe = LDAPFilterParser.convertToFilterExpression("(&(a=1)(|(b=2)(c=3)))");
        assertEquals(LogicalOperator.AND, fe.getOperator());
        FilterExpression left = (FilterExpression) fe.getOp1();
        assertEquals(Arrays.asList("a", LogicalOperator.EQUALS, "1"), Arrays.asList(left.getOp1(), left.getOperator(), left.getOp2()));
        FilterExpression right = (FilterExpression) fe.getOp2();
        assertEquals(LogicalOperator.OR, right.getOperator());
        assertEquals("c", ((FilterExpression) right.getOp2()).getOp1());

        assertEquals(LogicalOperator.NOT, LDAPFilterParser.convertToFilterExpression("(!(cn=x))").getOperator());
        // Parentheses are optional for a single item, and a value of only * means PRESENT.
        assertEquals(LogicalOperator.PRESENT, LDAPFilterParser.convertToFilterExpression("cn=*").getOperator());
        // A star within the value gives LIKE, and the escapes \28 and \29 become parentheses in
        // the operand.
        FilterExpression like = LDAPFilterParser.convertToFilterExpression("(tgisPOID=ab*\\28x\\29)");
        assertEquals(LogicalOperator.LIKE, like.getOperator());
        assertEquals("ab*(x)", like.getOp2());
        assertEquals(LogicalOperator.GREATER_OR_EQUAL, LDAPFilterParser.convertToFilterExpression("(n>=5)").getOperator());

        // These cover an unclosed item, an unclosed AND, an extensible match, an empty attribute,
        // an extra closing parenthesis and a cut-off escape.
        for (String bad : new String[] { "(a=1", "(&(a=1)", "(a:dn:=1)", "(=1)", "(a=1))", "(a=\\2)" })
        {
            assertThrows(ParseException.class, () -> LDAPFilterParser.convertToFilterExpression(bad), bad);
        }
    }

    @Test
    void versionStringRoundTrips()
    {
        TimeStamp ts = new TimeStamp(DateHelper.toDate(java.time.LocalDateTime.of(2017, 3, 23, 10, 5, 7, 123_000_000)));
        // The version string has 17 characters and parses back to the same time, including the 123
        // milliseconds.
        assertEquals(17, ts.getVersionString().length());
        assertEquals(ts.getTime(), TimeStamp.fromVersionString(ts.getVersionString()).getTime());
        // A string whose time fields are all zero comes back unchanged.
        assertEquals("20170323000000000", TimeStamp.fromVersionString("20170323000000000").getVersionString());
    }

    @Test
    void subProcessRunsRealProcesses() throws Exception
    {
        Logger log = Logger.getLogger(UtilRulesTest.class);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The command is one string with shell quoting; its standard output goes to out.
        SubProcessState ok = SubProcess.runAsynchroneousProcess(log, "echo", "sh -c \"echo hello\"", null, out, new ByteArrayOutputStream(), 10_000L);
        assertEquals(0, ok.waitForExitCode());
        assertEquals("hello", out.toString().trim());

        SubProcessState failing = SubProcess.runAsynchroneousProcess(log, "fail", new String[] { "sh", "-c", "exit 3" },
                null, null, null, new ByteArrayOutputStream(), new ByteArrayOutputStream(), 10_000L);
        // A nonzero exit shows up as an ExecutionException whose cause names the exit code.
        ExecutionException ex = assertThrows(ExecutionException.class, failing::waitForExitCode);
        assertTrue(ex.getCause().getMessage().contains("exit code 3"));

        // The last argument, 200 here against 10_000 elsewhere, runs out long before sleep 5 ends,
        // so the wait reports a timeout as the cause.
        SubProcessState slow = SubProcess.runAsynchroneousProcess(log, "slow", new String[] { "sleep", "5" },
                null, null, null, new ByteArrayOutputStream(), new ByteArrayOutputStream(), 200L);
        assertInstanceOf(java.util.concurrent.TimeoutException.class, assertThrows(ExecutionException.class, slow::waitForExitCode).getCause());
    }
}
