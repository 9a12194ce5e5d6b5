package org.bradetia.rest.service.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.Shipyard;
import org.bradetia.binding.erm.X500EntryLink;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.DirectoryUtilities;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.NoEntryFoundException;
import org.bradetia.directory.PooledPublisher;
import org.bradetia.directory.Publisher;
import org.bradetia.directory.RegistryID;
import org.bradetia.directory.event.changeset.TGChangeSetState;
import org.bradetia.directory.schema.Adapter;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Product;
import org.bradetia.directory.schema.Project;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.base.model.Service;
import org.bradetia.rest.base.model.ServiceReferences;
import org.bradetia.rest.client.data.model.DbQueryResultImpl;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbInstance;
import org.bradetia.rest.model.data.DbQuery;
import org.bradetia.rest.model.data.DbQueryResult;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.rest.service.data.model.DbContextServerImpl;
import org.bradetia.rest.service.data.model.DbInstanceServerImpl;
import org.bradetia.rest.service.data.model.DbObjectVersionServerImpl;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.io.TgFile;
import org.bradetia.util.logical.LogicalOperator;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * A service implementation for interfacing with the bradetia data service.
 *
 */
@RegistryID(id = "DATA_SERVICE")
public class DataService
       extends AbstractService
{

    private final static Logger log = Logger.getLogger(DataService.class);

    public static final String CONFIG_KEY_DATA = "data";
    public static final String CONFIG_KEY_SW_REG = "swReg";
    public static final String CONFIG_KEY_META = "meta";
    public static final String CONFIG_KEY_AUTH = "auth";

    // Data sources
    public static final String CONFIG_KEY_DB = "db";
    public static final String CONFIG_KEY_ORG = "org";
    public static final String CONFIG_KEY_SHIPYARD = "shipyard";
    public static final String CONFIG_KEY_CATALOGUE = "catalogue";
    public static final String CONFIG_KEY_PROJECT = "project";
    public static final String CONFIG_KEY_SHIP = "ship";

    private final ServiceReferences svcRefs = new ServiceReferences();
    private final Map<URI, InformationDirectory> connectionTable = new HashMap<>();
    private final BidiMap<InformationDirectory, DbInstance> dbiTable
            = new DualHashBidiMap<InformationDirectory, DbInstance>();
    private final Map<DbInstance, List<DbContextServerImpl>> contextTable = new HashMap<>();
    private Map<String, Publisher> serviceAdapters = new HashMap<>();

    public DataService(RestServiceController.MODE mode, String configName, Level logLevel)
    {
        super(mode, StringHelper.isNotEmpty(configName) ? configName : "dataService", logLevel);
        try
        {
            loadProperties();
        }
        catch (IOException | URISyntaxException ex)
        {
            throw new IllegalStateException("cannot load configuration " + configName, ex);
        }
        initDBs();
    }

    public SERVICE_TYPE getServiceType()
    {
        return SERVICE_TYPE.DATA;
    }

    public String getServiceName()
    {
        return "data";
    }

    public int getServiceVersion()
    {
        return 1;
    }

    /**
     * Matches configuration properties that refer to a DB connection.
     * The configuration contains entries like the below.
     * <pre><code>
     * <b>data</b>=http://services.example:40401/data/v1/dataService
     * <b>swReg</b>=http://services.example:40401/swReg/v1/swRegService
     * <b>meta</b>=http://services.example:40401/meta/v1/metaService
     * <b>auth</b>=http://services.example:40401/auth/v1/authService
     * <b>db</b>.1=ldap://ldap@directory.example:31389/,o=example
     * <b>db</b>.1.<b>org</b>.1000=SampleOrg
     * <b>db.1.org.1000.shipyard</b>.2000=SampleYard
     * <b>db.1.project</b>.2000=SampleProject
     * <b>db.1.project</b>.2000.<b>ship</b>.3000=SampleShip
     * </code></pre>
     * <p>
     * Organizations and Projects that do not exist yet are created, as are the
     * configured Shipyard and Ship root objects.
     */
    private static final Pattern DB_PATTERN = Pattern.compile("^db\\.(\\d+).*");

    private void loadProperties() throws IOException, URISyntaxException
    {
        File configDir = TgFile.getSpecificServerConfigDir("data");
        File configFile = new File(configDir.getAbsolutePath(), getConfigName() + ".properties");
        log.info("loading configuration from " + configFile);
        Properties prop = new Properties();
        try (FileInputStream propStream = new FileInputStream(configFile))
        {
            prop.load(propStream);
        }
        Map<Integer, DbInstance> connectionIndex = new HashMap<>();
        InformationDirectory lastInfoDir = null;
        Context lastContext = null;
        DbContextServerImpl lastDbCtx = null;
        for (String propName : new TreeSet<>(prop.stringPropertyNames()))
        {
            String value = prop.getProperty(propName);
            Matcher dbMatcher = DB_PATTERN.matcher(propName);
            if (dbMatcher.matches()) // property refers to a DB connection
            {
                int dbIndex = Integer.valueOf(dbMatcher.group(1));
                if (propName.matches("^db\\.\\d+$")) // is connection property
                {
                    URI connectionURI = new URI(value);
                    Triple<URI, String, String> connDetails = extractConnectionDetails(connectionURI);

                    lastInfoDir
                            = InformationServer.connect(
                                    connDetails.getLeft(), connDetails.getMiddle(), connDetails.getRight().toCharArray());
                    connectionTable.put(connectionURI, lastInfoDir);
                    DbInstanceServerImpl dbi = DbInstanceServerImpl.of(this, lastInfoDir);
                    connectionIndex.put(dbIndex, dbi);
                    dbiTable.put(lastInfoDir, dbi);
                }
                else
                {
                    DbInstance dbi = connectionIndex.get(dbIndex);
                    if (propName.matches("^db\\.\\d+\\.org\\..*$")) // is Organization property
                    {
                        log.info("org property " + propName + " -> " + value);
                        if (propName.matches("^db\\.\\d+\\.org\\.\\d+$")) // is an Organization
                        {
                            List<DbContextServerImpl> newContexts = new ArrayList<>();
                            String orgName = value;
                            lastContext = lastInfoDir.lookupOrganizationByName(orgName);
                            if (lastContext == null)
                            {
                                log.info("creating context Organization " + orgName);
                                lastContext = lastInfoDir.createOrganization(lastInfoDir.getBaseEntry(), orgName, null);
                                lastContext.getSystemEventCategory(TGChangeSetState.class);
                            }
                            lastDbCtx = DbContextServerImpl.of(lastContext);
                            newContexts.add(lastDbCtx);
                            contextTable.compute(dbi, (k, v) -> (v == null)
                                    ? newContexts
                                    : (List<DbContextServerImpl>) CollectionsHelper.concat(v, newContexts));
                        }
                        else if (propName.matches("^db\\.\\d+\\.org\\.\\d+\\.shipyard\\.\\d+$")) // is Shipyard
                        {
                            if (lastContext == null)
                            {
                                throw new IllegalArgumentException(
                                        "inconsistent configuration: shipyard specification without Organization definition");
                            }
                            lastDbCtx.addRootObject(Pair.of(Shipyard.class, value));
                        }
                        else
                        {
                            log.warn("unknown Organization context property " + propName);
                        }
                    }
                    else if (propName.matches("^db\\.\\d+\\.project\\..*$")) // is a Project property
                    {
                        log.info("project property " + propName + " -> " + value);
                        if (propName.matches("^db\\.\\d+\\.project\\.\\d+$")) // is a Project
                        {
                            List<DbContextServerImpl> newContexts = new ArrayList<>();
                            String projName = value;

                            lastContext = lastInfoDir.lookupProjectByName(projName);
                            if (lastContext == null)
                            {
                                log.info("creating context Project " + projName);
                                lastContext = lastInfoDir.createProject(lastInfoDir.getBaseEntry(), projName, null);
                                lastContext.getSystemEventCategory(TGChangeSetState.class);
                            }
                            lastDbCtx = DbContextServerImpl.of(lastContext);
                            newContexts.add(lastDbCtx);
                            contextTable.compute(dbi, (k, v) -> (v == null)
                                    ? newContexts
                                    : (List<DbContextServerImpl>) CollectionsHelper.concat(v, newContexts));
                        }
                        else if (propName.matches("^db\\.\\d+\\.project\\.\\d+\\.ship\\.\\d+$")) // is Ship
                        {
                            if (lastDbCtx == null)
                            {
                                throw new IllegalArgumentException(
                                        "inconsistent configuration: ship specification without Project definition");
                            }
                            lastDbCtx.addRootObject(Pair.of(Ship.class, value));
                        }
                        else
                        {
                            log.warn("unknown Project context property " + propName);
                        }
                    }
                }
            }
            else if (StringHelper.isNotEmpty(value))
            {
                switch (propName)
                {
                    case CONFIG_KEY_SW_REG:
                    {
                        svcRefs.setSoftwareRegistryService(new Service(CONFIG_KEY_SW_REG, new URI(value), Service.TYPE.SOFTWAREREGISTRY));
                        break;
                    }
                    case CONFIG_KEY_META:
                    {
                        svcRefs.setMetaService(new Service(CONFIG_KEY_META, new URI(value), Service.TYPE.META));
                        break;
                    }
                    case CONFIG_KEY_AUTH:
                    {
                        svcRefs.setAuthorizationService(new Service(CONFIG_KEY_AUTH, new URI(value), Service.TYPE.AUTHORIZATION));
                        break;
                    }
                    case CONFIG_KEY_DATA:
                    {
                        List<String> dataRefs = StringHelper.parseToStringList(value);
                        List<Service> dataSvcs = new ArrayList<>();
                        for (String dataRef : dataRefs)
                        {
                            Service svc = new Service(CONFIG_KEY_SW_REG, new URI(dataRef), Service.TYPE.DATA);
                            dataSvcs.add(svc);
                        }
                        svcRefs.setDataServices(dataSvcs);
                        break;
                    }
                    default:
                    {
                        log.warn("ignoring unrecognized configuration property " + propName);
                        break;
                    }
                }
            }
        }
    }

    private void initDBs()
    {
        for (Map.Entry<URI, InformationDirectory> connectionEntry : connectionTable.entrySet())
        {
            InformationDirectory infoDir = connectionEntry.getValue();
            DbInstance dbi = dbiTable.get(infoDir);
            List<DbContextServerImpl> dbContexts = contextTable.computeIfAbsent(dbi, __ -> new ArrayList<>());
            // ensure that contextTable reflects all contexts for this connection
            for (Context context : infoDir.getContexts())
            {
                boolean found = false;
                for (DbContextServerImpl dbc : dbContexts)
                {
                    if ((dbc.getContextType().equals(context.getAPIClass().getSimpleName()))
                        && (dbc.getContextName().equals(context.getCommonName())))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    dbContexts.add(DbContextServerImpl.of(context));
                }
            }
            // check whether configuration's context definitions are present in
            // the LDAP server; create them if not
            if ((CollectionsHelper.isNotEmpty(dbContexts)))
            {
                for (DbContext dbContext : dbContexts)
                {
                    String contextTypeName = dbContext.getContextType();
                    Class<? extends Context> contextType = contextTypeName.equalsIgnoreCase(Project.class.getSimpleName())
                            ? Project.class
                            : Organization.class;
                    String contextName = dbContext.getContextName();
                    if (infoDir.getContextByTypeAndName(contextType, contextName) == null)
                    {
                        // create context in LDAP directory
                        Context newContext = null;
                        if (Organization.class.isAssignableFrom(contextType))
                        {
                            newContext = infoDir.createOrganization(infoDir.getBaseEntry(), dbContext.getContextName(), "");
                        }
                        else if (Project.class.isAssignableFrom(contextType))
                        {
                            newContext = infoDir.createProject(infoDir.getBaseEntry(), dbContext.getContextName(), "");
                        }
                        if (newContext != null)
                        {
                            log.info("creating context " + newContext.getAPIClassName() + " " + newContext.getCommonName());
                            newContext.getSystemEventCategory(TGChangeSetState.class);
                        }
                    }
                }
                // check whether configuration's root objects of an Organization or Project context
                // specification are present in the context; create them if not
                for (DbContextServerImpl dbContext : dbContexts)
                {
                    if (!dbContext.getRootObjects().isEmpty())
                    {
                        String contextTypeName = dbContext.getContextType();
                        Class<? extends Context> contextType = contextTypeName.equalsIgnoreCase(Project.class.getSimpleName())
                                ? Project.class
                                : Organization.class;
                        String contextName = dbContext.getContextName();
                        Context context = infoDir.getContextByTypeAndName(contextType, contextName);
                        if (context instanceof Organization)
                        {
                            Optional<Pair<Class, String>> shipyardRoot = dbContext.getRootObjects()
                                    .stream()
                                    .filter(p -> Shipyard.class.isAssignableFrom(p.getKey())).findAny();
                            if (shipyardRoot.isPresent())
                            {
                                ObjectManager orgOM = ObjectManager.getInstance((Organization) context);
                                Optional<Shipyard> shipyardOpt = orgOM.<Shipyard>queryAndLoadAny(Shipyard.class,
                                        Query.Mode.FULL,
                                        new FilterExpression("commonName", LogicalOperator.EQUALS, shipyardRoot.get().getValue()));
                                if (!shipyardOpt.isPresent()) // need to create shipyard
                                {
                                    PooledPublisher.ApplicationDetails saveAppDetails = PooledPublisher.getApplicationDetails();
                                    try
                                    {
                                        PooledPublisher.setApplicationDetails(
                                                DataService.class.getSimpleName(),
                                                DataService.class.getName(), "1.0",
                                                DataService.class.getName() + ".org." + context.getCommonName(), "1.0");
                                        PooledPublisher publisher
                                                = PooledPublisher.<Organization>getInstance((Organization) context);
                                        this.serviceAdapters.put(publisher.getRCID(), publisher);

                                        Shipyard shipyard
                                                = orgOM.createInformationObject(Shipyard.class, shipyardRoot.get().getValue());
                                        orgOM.makePersistent(shipyard);
                                        orgOM.currentTransaction().commit();
                                    }
                                    finally
                                    {
                                        PooledPublisher.setApplicationDetails(saveAppDetails);
                                    }
                                }
                            }
                        }
                        else if (context instanceof Project)
                        {
                            Optional<Pair<Class, String>> shipRoot = dbContext.getRootObjects()
                                    .stream()
                                    .filter(p -> Ship.class.isAssignableFrom(p.getKey())).findAny();
                            if (shipRoot.isPresent())
                            {
                                Project project = (Project) context;
                                Product product = project.getProduct(new POID("", Ship.class.getName(), shipRoot.get().getValue(), ""));
                                if (product == null)
                                {
                                    PooledPublisher.ApplicationDetails savedAppDetails = PooledPublisher.getApplicationDetails();
                                    try
                                    {
                                        PooledPublisher.setApplicationDetails(
                                                DataService.class.getSimpleName(),
                                                DataService.class.getName(), "1.0",
                                                DataService.class.getName() + ".project." + project.getCommonName(), "1.0");
                                        PooledPublisher publisher
                                                = PooledPublisher.<Project>getInstance((Project) context);
                                        this.serviceAdapters.put(publisher.getRCID(), publisher);

                                        ObjectManager projOM = ObjectManager.getInstance(project);
                                        Ship ship = projOM.createInformationObject(Ship.class, shipRoot.get().getValue());
                                        projOM.makePersistent(ship);
                                        projOM.currentTransaction().commit();
                                        product = project.getProduct(new POID("", Ship.class.getName(), shipRoot.get().getValue(), ""));
                                    }
                                    finally
                                    {
                                        PooledPublisher.setApplicationDetails(savedAppDetails);
                                    }
                                }
                                project.setProductContext(product);
                            }
                        }
                    }
                }
            }
            log.info("registered contexts: " + CollectionsHelper.formatAsColumns(contextTable));
            log.info("");
        }
    }

    /**
     * Splits optional <i>user[:password]@</i> credentials off the authority of a
     * connection URI.
     */
    private Triple<URI, String, String> extractConnectionDetails(URI connectionURI) throws IllegalStateException
    {
        String authority = connectionURI.getAuthority();
        String[] authParts = authority.split("@");
        String user = System.getProperty("user.name");
        String pw = "none";
        URI serverURI;
        if (authParts.length > 1)
        {
            String creds = authParts[0];
            if (StringHelper.isNotEmpty(creds))
            {
                String[] credParts = creds.split(":");
                if (credParts.length > 1)
                {
                    user = credParts[0];
                    pw = credParts[1];
                }
                else
                {
                    user = creds;
                }
            }
            String host = authParts[1];
            try
            {
                serverURI = new URI(connectionURI.getScheme() + "://" + host + connectionURI.getRawPath()
                        + (connectionURI.getRawQuery() != null ? "?" + connectionURI.getRawQuery() : ""));
            }
            catch (URISyntaxException ex)
            {
                throw new IllegalStateException("cannot create a valid server connection URI from " + connectionURI);
            }
        }
        else
        {
            serverURI = connectionURI;
        }
        Triple<URI, String, String> cd = Triple.of(serverURI, user, pw);
        return cd;
    }

    @Override
    public void close()
    {
        // commit pending transactions of each directory before closing it
        connectionTable.values()
                .stream().forEach(infoDir -> {
                    ObjectManager.getAllDirtyTransactionManagers()
                            .stream()
                            .filter(om -> om.getContext().getInfoDir() == infoDir)
                            .forEach(om -> om.currentTransaction().commit());
                    infoDir.close();
                });
        super.close();
    }

    /**
     * Gets the connections available for this service.
     * @return a collection of <tt>InformationDirectory</tt> instances
     * @throws IOException
     */
    public Collection<InformationDirectory> getDbInstances() throws IOException
    {
        return connectionTable.values();
    }

    /**
     * Returns the unique access point to an <tt>InformationDirectory</tt>
     * @param dbId an LDAP base (if it contains '=') or the hexadecimal hash
     * of the instance id
     * @return the matching <tt>InformationDirectory</tt> instance
     * @throws IOException
     */
    public InformationDirectory getDbInstanceById(String dbId) throws IOException, NoEntryFoundException
    {
        return connectionTable.values().stream()
                .filter(infoDir
                        -> dbId.contains("=") ? dbId.equals(infoDir.getBase())
                        : dbId.equals(String.format("%08x", infoDir.getInstanceId().hashCode())))
                .findAny()
                .orElseThrow(() -> new NoEntryFoundException("for db instance id " + dbId));
    }

    /**
     * Provides the ID of the DbInstance in which the named context resides.
     *
     * @param ctxtName name of the context
     * @return the ID of the DbInstance
     */
    public String getDbInstanceIdByContextName(String ctxtName) throws NoEntryFoundException
    {
        Context context = getContextByTypeAndName(null, ctxtName);
        InformationDirectory infoDir = context.getInfoDir();
        DbInstance dbi = dbiTable.get(infoDir);
        if (dbi == null)
        {
            throw new NoEntryFoundException("no DbInstance found in instance table for context " + ctxtName);
        }
        return dbi.getId();
    }

    /**
     *  Returns all of the registered data sources for a database instance.
     *
     * @param dbId valid DatabaseInstance ID
     * @return a collection of <tt>Adapter</tt> instances
     * @throws IOException
     */
    public Collection<Adapter> getSources(String dbId) throws IOException
    {
        InformationDirectory infoDir = getDbInstanceById(dbId);
        return infoDir.getAdapters();
    }

    /**
     *  Returns all of the registered data sources for a database instance
     * and the specified context
     *
     * @param dbId valid DatabaseInstance ID
     * @param contextName Name of a current context in the instance
     * @return a collection of <tt>Adapter</tt> instances
     * @throws IOException
     */
    public Collection<Adapter> getSourcesForContext(String dbId, String contextName) throws IOException
    {
        InformationDirectory infoDir = getDbInstanceById(dbId);
        return infoDir.getAdapters()
                .stream()
                .filter(a -> a.getContext().getCommonName().equals(contextName))
                .collect(Collectors.toList());
    }

    /**
     * Returns the Adapter for the given RCID provided that the RCID is in a
     * Context in the instance.
     *
     * @param dbId valid DatabaseInstance ID
     * @param srcId a valid RCID value
     * @return an <tt>Adapter</tt> instance
     * @throws IOException
     */
    public Adapter getSourceById(String dbId, String srcId) throws IOException
    {
        if (dbId == null)
        {
            for (InformationDirectory infoDir : getDbInstances())
            {
                Adapter adapter = infoDir.getAdapterByRCID(srcId);
                if (adapter != null)
                {
                    return adapter;
                }
            }
            return null;
        }
        InformationDirectory infoDir = getDbInstanceById(dbId);
        return infoDir.getAdapterByRCID(srcId);

    }

    /**
     * Registers a new data source for the given organization or project
     *
     * @param dbId a unique numeric instance number or a valid LDAP base
     * @param srcId <tt>null</tt> to publish a new source; a given RCID is
     * rejected as already registered
     * @param contextName name of the context, optionally qualified by its type
     * @param description source description
     * @param revision software revision id
     * @param application name of the creator application
     * @param applicationRevision version of creator application
     * @param host host IP address where the application was running
     * @return an <tt>Adapter</tt> instance for the specified registration
     * @throws IOException
     * @throws NoEntryFoundException if a source id is given
     */
    public Adapter registerSource(
            String dbId, String srcId, String contextName, String description,
            String revision,
            String application, String applicationRevision, String host)
            throws IOException
    {
        InformationDirectory infoDir = getDbInstanceById(dbId);
        Context context;
        if (contextName.contains("="))
        {
            Pair<String, String> splitContextId = DbContext.splitContextId(contextName);
            context = getContextByTypeAndName(splitContextId.getLeft(), splitContextId.getRight());
        }
        else
        {
            context = getContextByTypeAndName(null, contextName);
        }
        Publisher publisher = new RESTClientPublisher(srcId, context, description,
                revision, application, applicationRevision, host);
        Adapter adapter;
        if (srcId == null)
        {
            adapter = infoDir.publish(publisher);
        }
        else
        {
            adapter = getSourceById(dbId, srcId);
            if (adapter != null)
                throw new NoEntryFoundException("DbSource for " + srcId + " in DbInstance " + dbId + " is already registered");
            adapter = infoDir.publish(publisher);
        }
        return adapter;
    }

    /**
     * Creates a new context in the specified DbInstance and returns it.
     * <p>
     *
     * @param dbId ID of a DbInstance (LDAP db number or valid LDAP Base)
     * @param contextType type of context to create, either "Organization" or "Project"
     * (case insensitive)
     * @param contextName name for the new context; ensure conformity with LDAP syntax
     * @param description description for the new context
     * @return the newly created <tt>Context</tt>
     * @throws IOException
     * @throws IllegalArgumentException if the context type is not one of the defined
     * valid values
     */
    public Context createContext(String dbId, String contextType, String contextName, String description) throws IOException
    {
        InformationDirectory infoDir = getDbInstanceById(dbId);
        Context ctx;
        if (Project.class.getSimpleName().equalsIgnoreCase(contextType))
        {
            ctx = infoDir.createProject(infoDir.getBaseEntry(), contextName, description);
        }
        else if (Organization.class.getSimpleName().equalsIgnoreCase(contextType))
        {
            ctx = infoDir.createOrganization(infoDir.getBaseEntry(), contextName, description);
        }
        else
        {
            throw new IllegalArgumentException("unsupported type of context: " + contextType);
        }
        DbContextServerImpl createdDBc = DbContextServerImpl.of(ctx);

        // register the new context in the context table
        DbInstanceServerImpl dbi = DbInstanceServerImpl.of(this, ctx.getInfoDir());
        dbi.addContext(createdDBc);
        this.contextTable.computeIfAbsent(dbi, __ -> new ArrayList<>()).add(createdDBc);
        return ctx;
    }

    private static Pair<Class<? extends Context>, String> extractTypeAndName(String ctxtType, String ctxtName)
    {
        Class<? extends Context> contextType;
        String contextName;
        if (ctxtType == null) // type in name
        {
            if (ctxtName.toLowerCase().startsWith("o="))
            {
                contextType = Organization.class;
                contextName = ctxtName.substring(2);
            }
            else if (ctxtName.toLowerCase().startsWith("p="))
            {
                contextType = Project.class;
                contextName = ctxtName.substring(2);
            }
            else
            {
                contextType = null;
                contextName = ctxtName;
            }
        }
        else
        {
            contextName = ctxtName;
            if (ctxtType.toLowerCase().startsWith("p"))
            {
                contextType = Project.class;
            }
            else if (ctxtType.toLowerCase().startsWith("o"))
            {
                contextType = Organization.class;
            }
            else
            {
                throw new IllegalArgumentException("unknown context type " + ctxtType);
            }
        }
        return Pair.of(contextType, contextName);
    }

    /**
     * Gets an <tt>InformationDirectory</tt> context by directory server
     * instance id and, optionally, context type.
     *
     * @param ctxtType context type; <tt>null</tt> if type is included in name
     *        prefix (<i>[P|p]=</i> for Projects or <i>[O|o]=</i> for Organizations)
     * @param ctxtName name of the context
     * @param dbId ID of a DbInstance (DbInstance id or its LDAP base entry)
     * @return the context
     * @throws NoEntryFoundException if no matching <tt>Context</tt> can be located
     * @throws IllegalArgumentException if more than one matching <tt>Context</tt>
     * can be located
     */
    public Context getContextByInstanceTypeAndName(String dbId, String ctxtType, String ctxtName)
            throws NoEntryFoundException, IllegalStateException
    {
        if (log.isDebugEnabled())
        {
            log.debug("looking up context  type=" + ctxtType + ", name=" + ctxtName);
        }
        Context ctxt = null;
        Pair<Class<? extends Context>, String> typeAndName = extractTypeAndName(ctxtType, ctxtName);
        Class<? extends Context> contextType = typeAndName.getLeft();
        String contextName = typeAndName.getRight();

        for (Map.Entry<DbInstance, List<DbContextServerImpl>> entry : contextTable.entrySet())
        {
            List<DbContextServerImpl> matchingContexts
                    = entry.getValue().stream()
                    .filter(dbc -> contextType == null || dbc.getContextType().equals(contextType.getSimpleName()))
                    .filter(dbc -> dbc.getDbInstance().getId().equals(dbId) || dbc.getDbInstance().getBaseEntry().equals(dbId))
                    .filter(dbc -> dbc.getContextName().equals(contextName))
                    .collect(Collectors.toList());
            if (matchingContexts.isEmpty())
            {
                continue;
            }
            if (matchingContexts.size() > 1) // multiple hits in this instance
            {
                throw new IllegalArgumentException("db context " + contextName + " is ambiguous");
            }
            InformationDirectory infoDir = dbiTable.getKey(entry.getKey());
            if (ctxt == null) // first hit
            {
                ctxt = infoDir.lookupContextByTypeAndName(contextType, contextName);
            }
            else // multiple hits across instances
            {
                throw new IllegalArgumentException("db context " + contextName + " is ambiguous");
            }
        }
        if (ctxt == null)
        {
            throw new NoEntryFoundException("for db context " + contextName);
        }
        if (log.isDebugEnabled())
        {
            log.debug("found context " + ctxt);
        }
        return ctxt;
    }

    /**
     * Gets an <tt>InformationDirectory</tt> context, optionally by context type.
     *
     * @param ctxtType context type; <tt>null</tt> if type is included in name
     *        prefix (<i>[P|p]=</i> for Projects or <i>[O|o]=</i> for Organizations)
     * @param ctxtName name of the context
     * @return the context
     * @throws NoEntryFoundException if no matching <tt>Context</tt> can be located
     * @throws IllegalArgumentException if more than one matching <tt>Context</tt>
     * can be located
     */
    public Context getContextByTypeAndName(String ctxtType, String ctxtName)
            throws NoEntryFoundException, IllegalStateException
    {
        Context ctxt = null;
        Pair<Class<? extends Context>, String> typeAndName = extractTypeAndName(ctxtType, ctxtName);
        Class<? extends Context> contextType = typeAndName.getLeft();
        String contextName = typeAndName.getRight();
        // first, see whether the context exists in the current configuration
        for (Map.Entry<DbInstance, List<DbContextServerImpl>> entry : contextTable.entrySet())
        {
            List<DbContextServerImpl> matchingContexts
                    = entry.getValue().stream()
                    .filter(dbc -> contextType == null || dbc.getContextType().equals(contextType.getSimpleName()))
                    .filter(dbc -> dbc.getContextName().equals(contextName))
                    .collect(Collectors.toList());
            if (matchingContexts.isEmpty())
            {
                continue;
            }
            if (matchingContexts.size() > 1) // multiple hits in this instance
            {
                throw new IllegalArgumentException("db context " + contextName + " is ambiguous");
            }
            InformationDirectory infoDir = dbiTable.getKey(entry.getKey());
            if (ctxt == null) // first hit
            {
                ctxt = infoDir.lookupContextByTypeAndName(contextType, contextName);
            }
            else // multiple hits across instances
            {
                throw new IllegalArgumentException("db context " + contextName + " is ambiguous");
            }
        }
        if (ctxt == null)
        {
            log.warn("no matching context found");
            throw new NoEntryFoundException("for db context " + contextName);
        }
        if (log.isDebugEnabled())
        {
            log.debug("found context " + ctxt);
        }
        return ctxt;
    }

    /**
     * Executes a <tt>DbQuery</tt> on a given <tt>DirectoryEntry</tt> and
     * returns a <tt>DbQueryResult</tt> instance containing the response.
     *
     * @param entry a <tt>DirectoryEntry</tt> (<tt>Context</tt>,
     * <tt>IOTypeExtent</tt> or <tt>IOSlot</tt>)
     * @param dbQuery a <tt>DbQuery</tt>
     * @return a <tt>DbQueryResult</tt> instance containing the response
     * @throws IllegalArgumentException if the entry or query arguments
     * are invalid or inappropriate
     * @throws UnsupportedOperationException if the entry type or the requested
     * return values are not supported
     */
    public DbQueryResult executeQuery(DirectoryEntry entry, DbQuery dbQuery)
    {
        List<POID<BoundObjectInstance>> result = Collections.EMPTY_LIST;
        if (entry instanceof Context)
        {
            ObjectManager om = ObjectManager.getInstance((Context) entry);
            if (dbQuery.isReturningObjectContents())
            {
                if (dbQuery.isIncludeLatestVersionOnly())
                {
                    throw new UnsupportedOperationException("returning object contents");
                }
                else
                {
                    throw new IllegalArgumentException("cannot return all versions of objects with content");
                }
            }
            List<String> nonPOIDAttrs
                    = dbQuery.getReturningAttributeNames()
                    .stream().filter(a -> !a.equals("poid"))
                    .collect(Collectors.toList());
            if (!CollectionsHelper.isNullOrEmpty(nonPOIDAttrs))
            {
                throw new UnsupportedOperationException("returning selected attributes is not implemented");
            }
            result = om.executeQuery(null, Query.Mode.FULL, dbQuery.isIncludeLatestVersionOnly(), dbQuery.getFilter());
        }
        else if (entry instanceof IOTypeExtent)
        {
            IOTypeExtent iot = (IOTypeExtent) entry;
            result = iot.searchPOID(dbQuery.getFilter(), dbQuery.isIncludeExtensions());
            if (dbQuery.isIncludeLatestVersionOnly())
            {
                result = DirectoryUtilities.findLastVersions(entry, result, !dbQuery.isIncludeRetiredVersions());
            }
        }
        else if (entry instanceof IOSlot)
        {
            IOSlot ios = (IOSlot) entry;
            result = ios.searchPOID(dbQuery.getFilter(), dbQuery.isIncludeExtensions());
            if (dbQuery.isIncludeLatestVersionOnly())
            {
                result = DirectoryUtilities.findLastVersions(entry, result, !dbQuery.isIncludeRetiredVersions());
            }
        }
        else
        {
            if (entry == null)
            {
                throw new IllegalArgumentException("valid entry required");
            }
            else
            {
                throw new UnsupportedOperationException("queries on entries of type " + entry.getAPIClass().getSimpleName());
            }
        }
        DbQueryResultImpl dbqr = DbQueryResultImpl.of(dbQuery, new TimeStamp());
        List<DbObjectVersionServerImpl> items
                = result.stream()
                .map(p -> DbObjectVersionServerImpl.of(p))
                .collect(Collectors.toList());
        dbqr.setItems(items);
        return dbqr;
    }

    /**
     * Gets the <tt>IOTypeExtent</tt> for an <tt>InformationObject</tt> type.
     * @param dbId ID of a DbInstance (DbInstance id or its LDAP base entry)
     * @param ctxtName name of the context
     * @param typeName name of the type (general or specialized)
     * @return the <tt>IOTypeExtent</tt> with the specified type name
     * @throws NoEntryFoundException if the entry is not found
     * @throws IllegalArgumentException if there is more than one matching context
     */
    public IOTypeExtent getExtentByInstanceContextAndType(String dbId, String ctxtName, String typeName)
            throws NoEntryFoundException, IllegalStateException
    {
        Context context = getContextByInstanceTypeAndName(dbId, null, ctxtName);
        if (!typeName.contains("."))
        {
            typeName = "org.bradetia.binding.erm." + typeName;
        }
        IOTypeExtent extent = context.getIOTypeExtent(typeName);
        if (extent == null)
        {
            throw new NoEntryFoundException("type extent " + typeName + " does not exist");
        }
        return extent;
    }

    /**
     * Gets the <tt>IOTypeExtent</tt> for an <tt>InformationObject</tt> type.
     * @param ctxtName name of the context
     * @param typeName name of the type (general or specialized)
     * @return the <tt>IOTypeExtent</tt> with the specified type name
     * @throws NoEntryFoundException if the entry is not found
     * @throws IllegalArgumentException if there is more than one matching context
     */
    public IOTypeExtent getExtentByContextAndType(String ctxtName, String typeName)
            throws NoEntryFoundException, IllegalStateException
    {
        Context context = getContextByTypeAndName(null, ctxtName);
        if (!typeName.contains("."))
        {
            typeName = "org.bradetia.binding.erm." + typeName;
        }
        IOTypeExtent extent = context.getIOTypeExtent(typeName);
        if (extent == null)
        {
            throw new NoEntryFoundException("type extent " + typeName + " does not exist");
        }
        return extent;
    }

    public IOSlot getIOSlotByContextTypeAndName(String ctxtName, String typeName, String name)
    {
        Context context = getContextByTypeAndName(null, ctxtName);
        if (!typeName.contains("."))
        {
            typeName = "org.bradetia.binding.erm." + typeName;
        }
        IOTypeExtent iot = context.getIOTypeExtent(typeName);
        if (iot == null)
        {
            throw new NoEntryFoundException("type extent " + typeName + " does not exist");
        }
        IOSlot ios = iot.getSlot(name);
        if (ios == null)
        {
            throw new NoEntryFoundException("versions of object " + name + " do not exist");
        }
        return ios;
    }

    private static final Comparator<InformationObjectEntry> versionKeyComparator
            = Comparator.comparing(InformationObjectEntry::getVersion)
            .thenComparing((Function<InformationObjectEntry, String>) InformationObjectEntry::getRCID);

    /**
     * Gets the objects for an <tt>InformationObject</tt> type.
     * @param context the context to search on
     * @param typeName name of the type (general or specialized)
     * @param name object instance name
     * @return a sorted set of <tt>InformationObjectEntry</tt> instances,
     * in ascending order of version key
     */
    public Set<InformationObjectEntry> getObjectVersionsByContextTypeAndName(
            Context context, String typeName, String name)
    {
        if (!typeName.contains("."))
        {
            typeName = "org.bradetia.binding.erm." + typeName;
        }
        IOTypeExtent iot = context.getIOTypeExtent(typeName);
        if (iot == null)
        {
            throw new NoEntryFoundException("type extent " + typeName + " does not exist");
        }
        IOSlot ios = iot.getSlot(name);
        if (ios == null)
        {
            throw new NoEntryFoundException("versions of object " + name + " do not exist");
        }
        Set<InformationObjectEntry> ioeVersions
                = Optional.ofNullable(ios.getVersions())
                .map(v -> {
                    Set<InformationObjectEntry> ioes = new TreeSet<>(versionKeyComparator);
                    ioes.addAll(v);
                    return ioes;
                })
                .orElse(Collections.emptySet());
        return ioeVersions;
    }

    /**
     * Gets the latest version of objects for an <tt>InformationObject</tt> type.
     * @param context the context to search on
     * @param typeName name of the type (general or specialized)
     * @param name object instance name
     * @return the <tt>InformationObjectEntry</tt> for the latest instance version
     */
    public InformationObjectEntry getLatestObjectVersionByContextTypeAndName(
            Context context, String typeName, String name)
    {
        if (!typeName.contains("."))
        {
            typeName = "org.bradetia.binding.erm." + typeName;
        }
        IOTypeExtent iot = context.getIOTypeExtent(typeName);
        if (iot == null)
        {
            throw new NoEntryFoundException("type extent " + typeName + " does not exist");
        }
        IOSlot ios = iot.getSlot(name);
        if (ios == null)
        {
            throw new NoEntryFoundException("versions of object " + name + " do not exist");
        }
        InformationObjectEntry ioe
                = ios.getLatestEntry(new POID("", "", name, ""));
        if (ioe != null && ioe.isRetired())
        {
            throw new NoEntryFoundException("latest version of object " + name + " has been retired");
        }

        return ioe;
    }

    /**
     * Gets a specific version of an object for an <tt>InformationObject</tt> type.
     * @param context the context to search on
     * @param typeName name of the type (general or specialized)
     * @param name object instance name
     * @param version the version of the object
     * @return the <tt>InformationObjectEntry</tt> for the specified object version
     */
    public InformationObjectEntry getObjectVersionByContextTypeAndName(
            Context context, String typeName, String name, String version)
    {
        if (!typeName.contains("."))
        {
            typeName = "org.bradetia.binding.erm." + typeName;
        }
        IOTypeExtent iot = context.getIOTypeExtent(typeName);
        if (iot == null)
        {
            throw new NoEntryFoundException("type extent " + typeName + " does not exist");
        }
        IOSlot ios = iot.getSlot(name);
        if (ios == null)
        {
            throw new NoEntryFoundException("versions of object " + name + " do not exist");
        }
        InformationObjectEntry ioe = ios.getVersion(version);
        if (ioe != null && ioe.isRetired())
        {
            throw new NoEntryFoundException("latest version of object " + name + " has been retired");
        }

        return ioe;
    }

    /**
     * Loads the bound object for an <tt>InformationObjectEntry</tt>.
     * @param ioe a <tt>InformationObjectEntry</tt> instance
     * @return a <tt>BoundObjectInstance</tt> of that instance
     */
    public BoundObjectInstance getObjectVersionContent(InformationObjectEntry ioe)
    {
        BoundObjectInstance bo
                = ObjectManager.getInstance((Context) ioe.getContext())
                .getObjectById(ioe.getPOID());
        return bo;
    }

    /**
     * Creates a new object version using the content of a bound
     * <tt>InformationObject</tt>.
     * Sources owned by the service may not be used by clients for creating
     * objects in persistent storage.
     *
     * @param infoDir the <tt>InformationDirectory</tt> where the received instance is to be stored
     * @param bo the <tt>BoundObjectInstance</tt> being received from e.g. a HTTP request
     * @return an <tt>InformationObjectEntry</tt> containing the newly stored version
     * @throws IllegalAccessException if the object's source is owned by the service
     */
    public InformationObjectEntry createObjectVersionForContent(
            InformationDirectory infoDir,
            BoundObjectInstance bo)
            throws DirectoryException, IllegalAccessException, IllegalStateException
    {
        String rcid = bo.getPOID().getRCID();
        if (this.serviceAdapters.containsKey(rcid))
        {
            throw new IllegalAccessException("DbSource " + rcid
                    + " is owned by the service and may not be used by clients");
        }
        Context context =  infoDir.lookupContextByRCID(rcid);
        if (bo instanceof InformationObject)
        {
            return infoDir.advertise((InformationObject) bo, bo.getObjectSet(), context);
        }
        else if (bo instanceof X500EntryLink)
        {
            throw new UnsupportedOperationException("cannot store objects of type " + bo.getAPIClass().getName());
        }
        else
        {
            throw new UnsupportedOperationException("cannot store objects of type " + bo.getAPIClass().getName());
        }
    }

    public Service getAuthorizationService()
    {
        return svcRefs.getAuthorizationService();
    }

    public void setAuthorizationService(Service authorizationService)
    {
        svcRefs.setAuthorizationService(authorizationService);
    }

    public Service getMetaService()
    {
        return svcRefs.getMetaService();
    }

    public void setMetaService(Service metaService)
    {
        svcRefs.setMetaService(metaService);
    }

    public Service getSoftwareRegistryService()
    {
        return svcRefs.getSoftwareRegistryService();
    }

    public void setSoftwareRegistryService(Service softwareRegistryService)
    {
        svcRefs.setSoftwareRegistryService(softwareRegistryService);
    }

    public List<Service> getDataServices()
    {
        return Collections.unmodifiableList(svcRefs.getDataServices());
    }

    /**
     * Adds an additional data service to the configuration.
     * @param dataService a <tt>Service</tt> instance for the data service,
     * configured by providing the target URI and access credentials etc. The
     * type of the service must be <tt>TYPE.DATA</tt>.
     * @throws IllegalArgumentException if the service is not a data service
     * @throws IllegalStateException if the service is already registered
     */
    public void addDataService(Service dataService) throws IllegalArgumentException, IllegalStateException
    {
        if (dataService.getType() != Service.TYPE.DATA)
        {
            throw new IllegalArgumentException("not a DATA service specification");
        }
        List<Service> dataServices
                = Optional.ofNullable(svcRefs.getDataServices()).map(dss -> new ArrayList<>(dss))
                .orElse(new ArrayList<>());
        if (dataServices.stream().anyMatch(
                ds -> Objects.equals(ds.getUri(), dataService.getUri())))
        {
            throw new IllegalStateException("data service " + dataService.getUri() + " is already registered");
        }
        dataServices.add(dataService);
        svcRefs.setDataServices(dataServices);
    }

    /**
     * Removes a data service from the configuration.
     * @param dataService a <tt>Service</tt> instance for the data service,
     * configured by providing the target URI and access credentials etc. The
     * type of the service must be <tt>TYPE.DATA</tt>.
     * @return <tt>true</tt> if the data services configuration was changed,
     * that is, if the specified data service was indeed contained in the
     * configuration and has been removed
     * @throws IllegalArgumentException if the service is not a data service
     */
    public boolean removeDataService(Service dataService) throws IllegalArgumentException
    {
        if (dataService.getType() != Service.TYPE.DATA)
        {
            throw new IllegalArgumentException("not a DATA service specification");
        }
        List<Service> dataServices
                = Optional.ofNullable(svcRefs.getDataServices()).map(dss -> new ArrayList<>(dss))
                .orElse(new ArrayList<>());
        boolean removed = dataServices.remove(dataService);
        if (removed)
        {
            svcRefs.setDataServices(dataServices);
        }
        return removed;
    }

    public ResourceConfig createJerseyConfig()
    {
        ResourceConfig rc
                = super.createJerseyConfig(DataResourceServerCustomJsonProvider.class)
                .packages("org.bradetia.rest.service.data.resource");
        return rc;
    }

    @Override
    public void prepareService(HttpServer server)
            throws IOException, URISyntaxException, GeneralSecurityException
    {
        super.prepareService(server);
        String servicePath = getFullURI().getPath();
        // Set request filter rights
        addRequestRight(Pair.of("GET", servicePath + "dbs"), "read in context");
        addRequestRight(Pair.of("GET", servicePath + "contexts"), "read in context");

        // DbSources
        addRequestRight(Pair.of("GET", servicePath + "dbs/{dbId}/contexts/{ctxtName}/sources"), "read in context");
        addRequestRight(Pair.of("GET", servicePath + "contexts/{ctxtName}/sources"), "read in context");

        addRequestRight(Pair.of("POST", servicePath + "dbs/{dbId}/contexts/{ctxtName}/sources/"), "write in context");
        addRequestRight(Pair.of("POST", servicePath + "dbs/{dbId}/contexts/{ctxtName}/xtents/{type}/o"), "write in context");
        addRequestRight(Pair.of("POST", servicePath + "dbs/contexts/{ctxtName}/xtents/{type}/o"), "write in context");
        addRequestRight(Pair.of("POST", servicePath + "dbs/{dbId}/contexts/{ctxtName}/xtents/{type}/o/{name}"), "write in context");
        addRequestRight(Pair.of("POST", servicePath + "contexts/{ctxtName}/xtents/{type}/o/{name}"), "write in context");
        addRequestRight(Pair.of("DELETE", servicePath + "dbs/{dbId}/contexts/{ctxtName}/xtents/{type}/o/{name}/v/{version}"), "write in context");
        addRequestRight(Pair.of("DELETE", servicePath + "contexts/{ctxtName}/xtents/{type}/o/{name}/v/{version}"), "write in context");
        addRequestRight(Pair.of("POST", servicePath + "dbs/{dbId}/contexts/{ctxtName}/logs/{evlType}"), "write in context");
        addRequestRight(Pair.of("POST", servicePath + "contexts/{ctxtName}/logs/{evlType}"), "write in context");
        addRequestRight(Pair.of("POST", servicePath + "dbs/{dbId}/contexts/{ctxtName}/logs/{evlType}/ev"), "write in context");
        addRequestRight(Pair.of("POST", servicePath + "contexts/{ctxtName}/logs/{evlType}/ev"), "write in context");
    }

}
