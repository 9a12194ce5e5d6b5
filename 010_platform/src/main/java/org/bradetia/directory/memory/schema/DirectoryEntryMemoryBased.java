package org.bradetia.directory.memory.schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.directory.DBID;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.memory.InformationDirectoryMemory;
import org.bradetia.directory.memory.MemoryDBID;
import org.bradetia.util.TimeStamp;

/**
 * Base of the entries of the in-memory directory (stand-in for the LDAP server): a node of the entry tree with its attributes.
 */
public abstract class DirectoryEntryMemoryBased implements DirectoryEntry
{
    private final InformationDirectoryMemory infoDir;
    private final DirectoryEntryMemoryBased parent;
    private final LdapName dn;
    private final String commonName;
    /**
     * The modify timestamp starts equal to the creation timestamp, and each touch replaces it.
     */
    private final TimeStamp created = new TimeStamp();
    private TimeStamp modified = created;
    private boolean retired;
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    /**
     * Keyed by the child's own RDN string (e.g. "cn=foo") and insertion ordered, so children are
     * listed in creation order.
     */
    private final Map<String, DirectoryEntryMemoryBased> children = new LinkedHashMap<>();

    /**
     * Creates the entry {@code attrType=value} below its parent (or the base entry of the directory
     * if parent is null and attrType is null).
     *
     * @throws DirectoryException if the parent already has an entry of that name
     */
    protected DirectoryEntryMemoryBased(InformationDirectoryMemory infoDir, DirectoryEntryMemoryBased parent,
            String attrType, String value)
    {
        this.infoDir = infoDir;
        this.parent = parent;
        this.commonName = value;
        try
        {
            // getLdapName returns a copy, so appending the RDN here leaves the parent's name
            // unchanged. With a null attrType the DN is the base itself.
            LdapName name = parent == null ? new LdapName(infoDir.getBase()) : parent.getLdapName();
            if (attrType != null)
            {
                name.add(new Rdn(attrType, value));
            }
            this.dn = name;
        }
        catch (InvalidNameException ex)
        {
            throw new DirectoryException("invalid entry name " + attrType + "=" + value, ex);
        }
        if (parent != null)
        {
            // Registration comes last because addChild reads child.dn. If the name is a duplicate,
            // addChild throws and the new object is never attached.
            parent.addChild(this);
        }
    }

    private synchronized void addChild(DirectoryEntryMemoryBased child)
    {
        // size()-1 is the leftmost RDN, which is the one this entry added to its parent's name.
        String rdn = child.dn.getRdn(child.dn.size() - 1).toString();
        // putIfAbsent keeps the existing child, so a duplicate name throws instead of replacing
        // it.
        if (children.putIfAbsent(rdn, child) != null)
        {
            throw new DirectoryException("entry " + child.dn + " already exists");
        }
        touch();
    }

    /** Removes all entries below this one. */
    public synchronized void removeChildren()
    {
        // Only this level is cleared; the whole subtree below becomes unreachable from here.
        children.clear();
        touch();
    }

    /** The child entries of this entry, in creation order. */
    public synchronized List<DirectoryEntryMemoryBased> getChildren()
    {
        // The copy is taken under the lock, so callers can iterate while other threads add
        // children.
        return new ArrayList<>(children.values());
    }

    /** The child entries of a type, in creation order. */
    public <T> List<T> getChildren(Class<T> type)
    {
        List<T> result = new ArrayList<>();
        for (DirectoryEntryMemoryBased child : getChildren())
        {
            if (type.isInstance(child))
            {
                result.add(type.cast(child));
            }
        }
        return result;
    }

    /** The child entry {@code attrType=value}, or null. */
    public synchronized DirectoryEntryMemoryBased getChild(String attrType, String value)
    {
        try
        {
            // The key is built the same way addChild builds it, so only the same attribute type
            // and value find the child.
            return children.get(new Rdn(attrType, value).toString());
        }
        catch (InvalidNameException ex)
        {
            throw new DirectoryException("invalid entry name " + attrType + "=" + value, ex);
        }
    }

    public LdapName getLdapName()
    {
        return (LdapName) dn.clone();
    }

    public DirectoryEntryMemoryBased getParent()
    {
        return parent;
    }

    protected void touch()
    {
        modified = new TimeStamp();
    }

    protected Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    protected void setAttribute(String name, Object value)
    {
        attributes.put(name, value);
        touch();
    }

    @Override
    public DBID getDBID()
    {
        return new MemoryDBID(dn);
    }

    @Override
    public InformationDirectoryMemory getInfoDir()
    {
        return infoDir;
    }

    @Override
    public String getCommonName()
    {
        return commonName;
    }

    @Override
    public TimeStamp getCreateTimestamp()
    {
        return created;
    }

    @Override
    public TimeStamp getModifyTimestamp()
    {
        return modified;
    }

    @Override
    public boolean isRetired()
    {
        return retired;
    }

    @Override
    public void setRetired(String newRCID, boolean retired)
    {
        this.retired = retired;
        touch();
    }

    /** The POID of a directory entry: base, entry type, DN and modification version. */
    @Override
    public POID getPOID()
    {
        // The version part comes from the modify timestamp. Any touch (setting an attribute,
        // adding a child, retiring) yields a new POID, so a POID taken before a change no longer
        // equals the current one.
        return new POID(infoDir.getBase(), getAPIClass().getName(), dn.toString(), modified.getVersionString());
    }

    @Override
    public boolean isCommitted()
    {
        return true;
    }

    @Override
    public int compareTo(ObjectInstance o)
    {
        // Entries are ordered by POID, so they depend on base, type, DN and version.
        return getPOID().compareTo(o.getPOID());
    }

    @Override
    public String toString()
    {
        return getAPIClassName() + "[" + dn + "]";
    }
}
