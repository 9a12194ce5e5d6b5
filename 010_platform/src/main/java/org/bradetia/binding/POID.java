package org.bradetia.binding;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.bradetia.util.TimeStamp;

/**
 * Persistent object id: source (RCID), type, name and version, printed as {@code rcid#type#name$version}.
 * <p>
 * An empty part (or a part holding {@code *}) matches any value; a version starting with {@code <} or
 * {@code >} is a version condition; a version starting with {@code !} marks a retired (end of life) object.
 *
 * @param <T> the type of the identified object
 */
public class POID<T> implements OID, Comparable<POID<?>>
{
    /** Separator between the source, the type and the name. */
    public static final char PART_SEPARATOR = '#';
    /** Separator before the version (also used in version keys). */
    public static final char VERSION_SEPARATOR = '$';
    /** Separator between the levels of a structured name. */
    public static final char STRUCTURE_SEPARATOR = '/';
    /** Prefix of the version of a retired object. */
    public static final String EOL_MARK = "!";

    /** POID matching every object. */
    public static final POID ANY = new POID( "", "", "", "" );

    private final String rcid;
    private final String typeName;
    private final String name;
    private final String version;
    /**
     * Loaded lazily by getType and not part of equals or hashCode, so POIDs differing only in this
     * field are equal.
     */
    private Class<T> type;

    public POID( String rcid, String typeName, String name, String version )
    {
        // A null part becomes "", which counts as a wildcard, so a POID built from nulls matches
        // everything.
        this.rcid = rcid == null ? "" : rcid;
        this.typeName = typeName == null ? "" : typeName;
        this.name = name == null ? "" : name;
        this.version = version == null ? "" : version;
    }

    public POID( String rcid, Class<T> type, String name, String version )
    {
        this( rcid, type == null ? null : type.getName(), name, version );
        this.type = type;
    }

    public POID( String rcid, String typeName, String name, TimeStamp vts )
    {
        this( rcid, typeName, name, vts == null ? null : vts.getVersionString() );
    }

    /**
     * Parses the string form {@code rcid#type#name$version}.
     *
     * @throws InvalidOIDException if the string is not of that form
     */
    public POID( String fullID ) throws InvalidOIDException
    {
        if ( fullID == null )
            throw new InvalidOIDException( "POID string is null" );
        // The type and name end at the first two '#', and the version starts at the last '$'.
        // Example: "r#a.B#x/y$v1" gives "r", "a.B", "x/y", "v1".
        final int t = fullID.indexOf( PART_SEPARATOR );
        final int n = t < 0 ? -1 : fullID.indexOf( PART_SEPARATOR, t + 1 );
        final int v = fullID.lastIndexOf( VERSION_SEPARATOR );
        // Fails with no second '#' or no '$' after it. A '#' after the second one stays in the
        // name.
        if ( n < 0 || v < n )
            throw new InvalidOIDException( "invalid POID '" + fullID + "', expected rcid#type#name$version" );
        // The parts are never null here, but no Class is set, so getType loads it by name.
        this.rcid = fullID.substring( 0, t );
        this.typeName = fullID.substring( t + 1, n );
        this.name = fullID.substring( n + 1, v );
        this.version = fullID.substring( v + 1 );
    }

    public static <T> POID<T> of( String rcid, Class<T> type, String name, String version )
    {
        return new POID<>( rcid, type, name, version );
    }

    public static POID of( String rcid, String typeName, String name, String version )
    {
        return new POID( rcid, typeName, name, version );
    }

    /** Version key {@code rcid$version} of a source and a version. */
    public static String toVkey( String rcid, String version )
    {
        // Example: ("r", "v1") gives "r$v1"; a null part becomes "".
        return ( rcid == null ? "" : rcid ) + VERSION_SEPARATOR + ( version == null ? "" : version );
    }

    /** Splits a version key {@code rcid$version} into source and version. */
    public static Pair<String, String> splitVkey( String vkey ) throws InvalidOIDException
    {
        // Splits at the last '$', so "a$b$v1" gives ("a$b", "v1").
        final int v = vkey == null ? -1 : vkey.lastIndexOf( VERSION_SEPARATOR );
        if ( v < 0 )
            throw new InvalidOIDException( "invalid version key '" + vkey + "', expected rcid$version" );
        return Pair.of( vkey.substring( 0, v ), vkey.substring( v + 1 ) );
    }

    /** Name of {@code child} below {@code parent} in a structured name. */
    public static String buildStructuredName( String parent, String child )
    {
        // Example: ("a", "b") gives "a/b"; a null or empty parent gives the child unchanged.
        if ( parent == null || parent.isEmpty() )
            return child;
        return parent + STRUCTURE_SEPARATOR + child;
    }

    public String getRCID()
    {
        return rcid;
    }

    public String getTypeName()
    {
        return typeName;
    }

    /**
     * Returns the class named by the type.
     *
     * @throws InvalidOIDException if the type names no loadable class
     */
    @SuppressWarnings( "unchecked" )
    public Class<T> getType() throws InvalidOIDException
    {
        if ( type == null )
        {
            try
            {
                // Loaded without initialisation through POID's own loader, and cached in type.
                type = (Class<T>) Class.forName( typeName, false, POID.class.getClassLoader() );
            }
            catch ( ClassNotFoundException ex )
            {
                throw new InvalidOIDException( "type '" + typeName + "' of POID " + this + " is no known class", ex );
            }
        }
        return type;
    }

    /** Full (possibly structured) name. */
    public String getName()
    {
        return name;
    }

    /** Last level of the structured name. */
    public String getObjectName()
    {
        // With no '/', lastIndexOf is -1 and the whole name is returned. Example: "a/b/c" gives
        // "c".
        return name.substring( name.lastIndexOf( STRUCTURE_SEPARATOR ) + 1 );
    }

    public String getVersion()
    {
        return version;
    }

    /** Version timestamp, or null for a POID without a version. */
    public TimeStamp getVTS()
    {
        // Empty versions and version conditions have no timestamp. A retired version is parsed
        // without its '!' mark.
        if ( version.isEmpty() || isVC() )
            return null;
        return TimeStamp.fromVersionString( isEOL() ? version.substring( EOL_MARK.length() ) : version );
    }

    public String getVkey()
    {
        return toVkey( rcid, version );
    }

    @Override
    public String getFullID()
    {
        return rcid + PART_SEPARATOR + typeName + PART_SEPARATOR + name + VERSION_SEPARATOR + version;
    }

    public POID<T> withType( String newTypeName )
    {
        return new POID<>( rcid, newTypeName, name, version );
    }

    /** True if the type is loadable and assignable to {@code cls}. */
    public boolean isA( Class<?> cls )
    {
        try
        {
            return cls.isAssignableFrom( getType() );
        }
        catch ( InvalidOIDException ex )
        {
            return false;
        }
    }

    /** True if a part is empty or holds a {@code *}, so the POID matches more than one object. */
    public boolean isWildcard()
    {
        // An empty part counts, so any POID with a missing part is a wildcard.
        return isPattern( rcid ) || isPattern( typeName ) || isPattern( name ) || isPattern( version );
    }

    /** True if the version is a condition ({@code <v}, {@code >v}, {@code <=v}, {@code >=v}). */
    public boolean isVC()
    {
        // Only the first character is tested; matches splits off "<=" and ">=".
        return version.startsWith( "<" ) || version.startsWith( ">" );
    }

    /** True if this POID names a retired (end of life) object. */
    public boolean isEOL()
    {
        return version.startsWith( EOL_MARK );
    }

    public POID<T> toRetired()
    {
        // Retiring twice keeps a single '!'. withVersion carries the loaded Class over.
        return isEOL() ? this : withVersion( EOL_MARK + version );
    }

    public POID<T> toActive()
    {
        return isEOL() ? withVersion( version.substring( EOL_MARK.length() ) ) : this;
    }

    /** Pattern matching the full IDs of all POIDs this POID stands for. */
    public Pattern toRegexp()
    {
        // Open parts become ".*", and other text is quoted, so regex characters match literally. A
        // version condition matches any version here and is checked in matches.
        return Pattern.compile( toRegexpPart( rcid ) + Pattern.quote( String.valueOf( PART_SEPARATOR ) )
                + toRegexpPart( typeName ) + Pattern.quote( String.valueOf( PART_SEPARATOR ) )
                + toRegexpPart( name ) + Pattern.quote( String.valueOf( VERSION_SEPARATOR ) )
                + ( isVC() ? ".*" : toRegexpPart( version ) ) );
    }

    /** True if {@code other} is one of the POIDs this POID stands for (version conditions compare versions). */
    public boolean matches( POID<?> other )
    {
        if ( other == null || !toRegexp().matcher( other.getFullID() ).matches() )
            return false;
        if ( !isVC() )
            return true;
        // Example: "<=v2" gives op "<=" and bound "v2". The versions compare in String order, so
        // "v10" sorts before "v9".
        final String op = version.startsWith( "=", 1 ) ? version.substring( 0, 2 ) : version.substring( 0, 1 );
        final int c = other.getVersion().compareTo( version.substring( op.length() ) );
        switch ( op )
        {
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            // Only ">=" reaches here, because isVC limits op to four forms.
            default:
                return c >= 0;
        }
    }

    /** LDAP filter value for the full IDs this POID stands for ({@code *} for open parts). */
    public String toLDAPSearchExpr()
    {
        // The backslash is escaped first so the escapes for the parentheses are not escaped again.
        // '*' is left as is and stays an LDAP wildcard.
        return toLDAPPart( rcid ) + PART_SEPARATOR + toLDAPPart( typeName ) + PART_SEPARATOR
                + toLDAPPart( name ) + VERSION_SEPARATOR + ( isVC() ? "*" : toLDAPPart( version ) );
    }

    @Override
    public int compareTo( POID<?> o )
    {
        // Orders by the full ID string, so the rcid sorts first.
        return getFullID().compareTo( o.getFullID() );
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
            return true;
        if ( !( obj instanceof POID ) )
            return false;
        final POID<?> other = (POID<?>) obj;
        return rcid.equals( other.rcid ) && typeName.equals( other.typeName ) && name.equals( other.name )
                && version.equals( other.version );
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( rcid, typeName, name, version );
    }

    @Override
    public String toString()
    {
        return getFullID();
    }

    private POID<T> withVersion( String newVersion )
    {
        final POID<T> p = new POID<>( rcid, typeName, name, newVersion );
        p.type = type;
        return p;
    }

    private static boolean isPattern( String part )
    {
        return part.isEmpty() || part.indexOf( '*' ) >= 0;
    }

    private static String toRegexpPart( String part )
    {
        if ( part.isEmpty() )
            return ".*";
        // The -1 limit keeps trailing empty pieces, so "a*" still ends in ".*".
        return Arrays.stream( part.split( "\\*", -1 ) ).map( Pattern::quote ).collect( Collectors.joining( ".*" ) );
    }

    private static String toLDAPPart( String part )
    {
        if ( part.isEmpty() )
            return "*";
        return part.replace( "\\", "\\5c" ).replace( "(", "\\28" ).replace( ")", "\\29" );
    }
}
