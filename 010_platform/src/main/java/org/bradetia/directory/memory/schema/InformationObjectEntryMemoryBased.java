package org.bradetia.directory.memory.schema;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.Effectivity;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.directory.schema.InformationObjectEntry;

/**
 * One version of an information object in the in-memory directory (stand-in for the LDAP server), holding the object itself.
 */
public class InformationObjectEntryMemoryBased extends DirectoryEntryMemoryBased implements InformationObjectEntry
{
    private final InformationObject io;
    private final String creator;
    private POID poid;
    private Effectivity effectivity;

    InformationObjectEntryMemoryBased(IOSlotMemoryBased slot, InformationObject io, String creator)
    {
        // The cn is the vkey, so versions in one slot need distinct vkeys. A repeated vkey throws
        // DirectoryException from the base constructor.
        super(slot.getInfoDir(), slot, "cn", io.getPOID().getVkey());
        this.io = io;
        this.creator = creator;
        // Taken from the object once; afterwards only setRetired changes it.
        this.poid = io.getPOID();
    }

    /** The published object. */
    public InformationObject getIO()
    {
        return io;
    }

    @Override
    public BoundObjectInstance getContent()
    {
        return io;
    }

    /** The object set of the object, as the object set store writes it. */
    @Override
    public byte[] getSerializedData()
    {
        // Serialized again from the live object set on each call.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            io.getObjectSet().save(out);
        }
        catch (IOException ex)
        {
            throw new DirectoryException("cannot serialize " + poid, ex);
        }
        return out.toByteArray();
    }

    @Override
    public POID getPOID()
    {
        return poid;
    }

    @Override
    public String getCommonName()
    {
        // The common name is the POID's name, not the cn (the vkey) this entry is filed under.
        return poid.getName();
    }

    @Override
    public Class<?> getAPIClass()
    {
        return getIOSlot().getExtent().getAPIClass();
    }

    @Override
    public IOSlot getIOSlot()
    {
        return (IOSlot) getParent();
    }

    @Override
    public Context getContext()
    {
        return getIOSlot().getContext();
    }

    @Override
    public String getRCID()
    {
        return poid.getRCID();
    }

    @Override
    public String getVersion()
    {
        return poid.getVersion();
    }

    @Override
    public String getVkey()
    {
        return poid.getVkey();
    }

    @Override
    public String getErmType()
    {
        return getIOSlot().getErmType();
    }

    @Override
    public String getCreator()
    {
        return creator;
    }

    /** The memory directory keeps no extensions of object versions. */
    @Override
    public boolean isExtended()
    {
        return false;
    }

    @Override
    public InformationObjectEntry getLastExtension()
    {
        return null;
    }

    @Override
    public Effectivity getEffectivity()
    {
        return effectivity;
    }

    /** Retires this version for the products of an effectivity (all if null). */
    public void retire(String rcid, Effectivity effectivity)
    {
        // Set before retiring, so the effectivity is in place when the POID changes.
        this.effectivity = effectivity;
        setRetired(rcid, true);
    }

    @Override
    public void setRetired(String rcid, boolean retire)
    {
        // Switches the POID between its active and retired forms. The super call then touches the
        // entry, which changes its modify timestamp.
        poid = retire ? poid.toRetired() : poid.toActive();
        super.setRetired(rcid, retire);
    }

    /**
     * Value of an attribute of this version for filters: the POID parts (poid, cn, rcid, version) or
     * else the value of the object's getter of that name.
     */
    public Object getAttributeValue(String name)
    {
        // These fixed names are checked first, so the object's own getters for them (e.g. getName)
        // are never called.
        switch (name)
        {
            case "poid":
            case "tgisPOID":
                return poid.getFullID();
            case "cn":
            case "commonName":
            case "name":
                return poid.getName();
            case "rcid":
                return poid.getRCID();
            case "version":
                return poid.getVersion();
            default:
                break;
        }
        // For example, "partNumber" tries getPartNumber, then isPartNumber. An empty name throws
        // StringIndexOutOfBoundsException.
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String prefix : new String[] {"get", "is"})
        {
            try
            {
                // getMethod finds only public methods, inherited ones included.
                Method getter = io.getClass().getMethod(prefix + suffix);
                return getter.invoke(io);
            }
            catch (NoSuchMethodException ex)
            {
                // try the next getter form
            }
            catch (ReflectiveOperationException ex)
            {
                // Only a missing getter falls through to the next form; access or invocation
                // failures are wrapped and thrown.
                throw new DirectoryException("cannot read attribute " + name + " of " + poid, ex);
            }
        }
        // Null when neither getter exists, which callers cannot tell apart from a getter that
        // returned null.
        return null;
    }
}
