/*
 * Holds a publisher's details as an adapter access point whose RCID can come from three places:
 * setRCID, a locked RCID copied by the wrapping constructor, or the object set. getRCID prefers
 * the explicit rcid field and falls back to the object set. isRCIDLocked reports an access point
 * backed only by an object set as locked, so InformationDirectory.publish keeps that RCID and does
 * not assign a new one. One context name serves as either the project name or the organization
 * name, depending on projectContext.
 */
package org.bradetia.directory;

import java.security.SecureRandom;
import java.util.Base64;

import org.bradetia.directory.schema.AdapterType;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;

/** Adapter access point holding the details of a publisher and the object set it publishes from. */
public class AdapterAccessPointBase implements AdapterAccessPoint
{
    /**
     * A single generator shared by every call to newRCID.
     */
    private static final SecureRandom random = new SecureRandom();

    private final String srcId;
    private final String contextName;
    private final boolean projectContext;
    private final String description;
    private final String revision;
    private final String application;
    private final String applicationRevision;
    private final String host;
    private final AdapterType mode;
    private final ObjectSet objectSet;
    /**
     * target and polling are set only by the wrapping constructor; the other constructor leaves
     * them null and false.
     */
    private String target;
    private boolean polling;
    private String rcid;
    private boolean rcidLocked;

    public AdapterAccessPointBase(String srcId, String contextName, boolean projectContext, String description,
            String revision, String application, String applicationRevision, String host, AdapterType mode,
            ObjectSet objectSet)
    {
        this.srcId = srcId;
        this.contextName = contextName;
        this.projectContext = projectContext;
        this.description = description;
        this.revision = revision;
        this.application = application;
        this.applicationRevision = applicationRevision;
        this.host = host;
        // A null mode falls back to PUBLISHER, so getMode never returns null.
        this.mode = mode == null ? AdapterType.PUBLISHER : mode;
        this.objectSet = objectSet;
    }

    /** Wraps a publisher so that the directory can assign its RCID; a locked RCID is kept. */
    public AdapterAccessPointBase(Publisher publisher, boolean projectContext)
    {
        // Passes a null object set, so in this case the RCID can come only from the rcid field.
        this(publisher.getSrcId(), publisher.getContextName(), projectContext, publisher.getDescription(),
                publisher.getRevision(), publisher.getApplication(), publisher.getApplicationRevision(),
                publisher.getHost(), publisher.getMode(), null);
        this.target = publisher.getTarget();
        this.polling = publisher.isPolling();
        // An unlocked publisher's RCID is not copied, so rcid stays null until setRCID is called,
        // as InformationDirectory.publish does.
        if (publisher.isRCIDLocked())
        {
            this.rcid = publisher.getRCID();
            this.rcidLocked = true;
        }
    }

    /** Creates a new RCID: 12 random bytes, base64 encoded. */
    public static String newRCID()
    {
        // 12 bytes are 96 random bits; since 12 is a multiple of 3, the base64 text is always 16
        // characters with no padding.
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** Creates the object set of a new source of an application in a context, with a new RCID. */
    public static ObjectSet getObjectSet(String application, String applicationRevision, String contextName,
            String host, AdapterType type)
    {
        // The same new RCID names the object set and is passed as its RCID; the registry key joins
        // application, revision and context with spaces, and the set is named context@host/rcid.
        String rcid = newRCID();
        return ObjectSetRegistry.getInstance(application + " " + applicationRevision + " " + contextName)
                .getInstance(String.valueOf(type), contextName + "@" + host + "/" + rcid,
                        ObjectSet.OpMode.REPLICA, ObjectSet.VersioningModel.HISTORY, rcid);
    }

    @Override
    public void setRCID(String rcid)
    {
        // Does not check rcidLocked; the lock is only reported through isRCIDLocked, so callers
        // must check it before setting.
        this.rcid = rcid;
    }

    @Override
    public void lockRCID()
    {
        rcidLocked = true;
    }

    @Override
    public String getRCID()
    {
        // An explicitly set RCID overrides the object set's; with neither, the result is null.
        return rcid != null ? rcid : objectSet != null ? objectSet.getRCID() : null;
    }

    @Override
    public boolean isRCIDLocked()
    {
        // Locked when lockRCID was called, or when the RCID comes only from the object set.
        return rcidLocked || (rcid == null && objectSet != null);
    }

    @Override
    public String getSrcId()
    {
        return srcId;
    }

    @Override
    public AdapterType getMode()
    {
        return mode;
    }

    @Override
    public ObjectSet getObjectSet()
    {
        return objectSet;
    }

    @Override
    public String getTarget()
    {
        return target;
    }

    @Override
    public String getName()
    {
        // The name is the RCID, so it is null while no RCID is known.
        return getRCID();
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getRevision()
    {
        return revision;
    }

    @Override
    public String getApplication()
    {
        return application;
    }

    @Override
    public String getApplicationRevision()
    {
        return applicationRevision;
    }

    @Override
    public String getContextName()
    {
        return contextName;
    }

    @Override
    public String getProjectName()
    {
        // A project context reports its name here and null as organization name;
        // getOrganizationName is the reverse.
        return projectContext ? contextName : null;
    }

    @Override
    public String getOrganizationName()
    {
        return projectContext ? null : contextName;
    }

    @Override
    public String getHost()
    {
        return host;
    }

    @Override
    public boolean isPolling()
    {
        return polling;
    }

    @Override
    public String toString()
    {
        return "[AccessPoint " + getRCID() + " " + application + " in " + contextName + "]";
    }
}
