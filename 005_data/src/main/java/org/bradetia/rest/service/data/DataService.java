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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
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
import org.bradetia.directory.RegistryHelper;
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
import org.bradetia.rest.base.model.ServiceDescriptor;
import org.bradetia.rest.base.model.ServiceReferences;
import org.bradetia.rest.client.data.model.DbQueryResultImpl;
import org.bradetia.rest.client.meta.MetaClient;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbInstance;
import org.bradetia.rest.model.data.DbQuery;
import org.bradetia.rest.model.data.DbQueryResult;
import org.bradetia.rest.model.meta.DataSchema;
import org.bradetia.rest.model.meta.ProcessModel;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.rest.service.data.model.DbContextServerImpl;
import org.bradetia.rest.service.data.model.DbInstanceServerImpl;
import org.bradetia.rest.service.data.model.DbObjectVersionServerImpl;
import org.bradetia.rest.service.data.resource.ServicesResource;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.io.TgFile;
import org.bradetia.util.logical.LogicalOperator;
import org.bradetia.util.validation.ValidationReport;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.server.ResourceConfig;
import org.jscience.economics.money.Currency;

/**
 * The getters and setters for related services delegate to serviceReferences, while all directory
 * state lives in the maps declared further down and filled by the constructor.
 */
@RegistryID(id = "DATA_SERVICE")
public class DataService extends AbstractService {
    public static final String SETTING_DIR = "";
    public static final String SETTING_CONTEXT = "";
    public static final String SETTING_ORGANIZATION_CONTEXT = "";
    public static final String SETTING_SHIPYARD = "";
    public static final String SETTING_PROJECT_CONTEXT = "";
    public static final String SETTING_SHIP = "";
    public static final String SETTING_DEFAULT_DATA_SCHEMA = "";
    public static final String ORG = "org";
    public static final String SETTING_DEFAULT_PROCESS_MODEL = "";
    public static final String SETTING_AUTH_SERVICE = "";
    public static final String SETTING_META_SERVICE = "";
    public static final String SETTING_SOFTWAREREGISTRY_SERVICE = "";
    public static final String SETTING_DATA_SERVICES = "";
    public static final String DEFAULT_NAME = "";
    /**
     * EMPTY_VALUE marks a data schema or process model as not set: the constructor uses it as the
     * default for both, and validateSchemasAndModels, getDataSchemaByDbId and
     * getProcessModelByDbId treat an entry equal to it as absent.
     */
    public static final String EMPTY_VALUE = "";

    private static final Logger LOG = Logger.getLogger(DataService.class);

    /**
     * Holds the descriptors of the software registry, authorization, meta and peer data services;
     * it is filled from the global settings in loadConfigurationFile and changed later only
     * through the setters and addDataService/removeDataService below.
     */
    private final ServiceReferences serviceReferences = new ServiceReferences();

    public String getServiceName() {
        return DEFAULT_NAME;
    }

    public int getServiceVersion() {
        return 1;
    }

    public ServiceDescriptor getSoftwareRegistryService() {
        return serviceReferences.getSoftwareRegistryService();
    }

    public ServiceType getServiceType() {
        return ServiceType.DATA;
    }

    public void setSoftwareRegistryService(ServiceDescriptor service) {
        serviceReferences.setSoftwareRegistryService(service);
    }

    public ServiceDescriptor getAuthorizationService() {
        return serviceReferences.getAuthorizationService();
    }

    public void setAuthorizationService(ServiceDescriptor service) {
        serviceReferences.setAuthorizationService(service);
    }

    public ServiceDescriptor getMetaService() {
        return serviceReferences.getMetaService();
    }

    public void setMetaService(ServiceDescriptor service) {
        serviceReferences.setMetaService(service);
    }

    /**
     * Returns a read-only view, so callers cannot change the list directly; changes go through
     * addDataService and removeDataService, which store a new list instead of editing the old one.
     */
    public List<ServiceDescriptor> getDataServices() {
        return Collections.unmodifiableList(serviceReferences.getDataServices());
    }

    /**
     * Only DATA descriptors are accepted, and a second descriptor with the same URI is refused
     * with IllegalStateException even if its other fields differ, so the list holds at most one
     * entry per URI.
     */
    public void addDataService(ServiceDescriptor service) throws IllegalArgumentException, IllegalStateException {
        if (service.getType() != ServiceType.DATA) throw new IllegalArgumentException(ServicesResource.H(""));

        // Copies the current list, or starts empty when none is set, and stores the copy
        // afterwards, so a view returned earlier by getDataServices keeps showing the list as it
        // was.
        final List<ServiceDescriptor> services = Optional.ofNullable(serviceReferences.getDataServices()).map(existing -> new ArrayList<>(existing)).orElse(new ArrayList<>());
        if (services.stream().anyMatch(existing -> Objects.equals(existing.getUri(), service.getUri()))) {
            throw new IllegalStateException(ServicesResource.H("") + service.getUri() + ServicesResource.H(""));
        }

        services.add(service);
        this.serviceReferences.setDataServices(services);
    }

    /**
     * Removal uses ServiceDescriptor equality rather than the URI check of addDataService, and the
     * stored list is replaced only when something was actually removed; the boolean tells the
     * caller whether it was.
     */
    public boolean removeDataService(ServiceDescriptor service) throws IllegalArgumentException {
        if (service.getType() != ServiceType.DATA) throw new IllegalArgumentException(ServicesResource.H(""));

        final List<ServiceDescriptor> services = Optional.ofNullable(serviceReferences.getDataServices()).map(existing -> new ArrayList<>(existing)).orElse(new ArrayList<>());
        final boolean removed = services.remove(service);
        if (removed) this.serviceReferences.setDataServices(services);

        return removed;
    }

    /**
     * Scans every connected directory and returns any match: an id containing the marker checked
     * here is compared with the directory's base, otherwise with the id formatted from the hash
     * code of the directory's instance id. No match raises NoEntryFoundException, so callers never
     * receive null.
     */
    public InformationDirectory getDbInstanceById(String dbid) throws IOException, NoEntryFoundException {
        return directoriesByUri.values().stream().filter(directory -> {
            if (dbid.contains(ServicesResource.H(""))) return dbid.equals(directory.getBase());
            return dbid.equals(String.format(ServicesResource.H(""), directory.getInstanceId().hashCode()));
        }).findAny().orElseThrow(() -> new NoEntryFoundException(ServicesResource.H("") + dbid));
    }

    public ResourceConfig createJerseyConfig() {
        // Builds the Jersey configuration with the service's JSON provider and adds resource
        // scanning for the package named here.
        return super.createJerseyConfig(DataServiceJsonProvider.class).packages(new String[]{ServicesResource.H("")});
    }

    @Override
    public void prepareService(HttpServer server) throws IOException, URISyntaxException, GeneralSecurityException {
        // Base preparation runs first; then fifteen entries are registered through
        // addRequestRight, each keyed by a pair whose second value is a path below this service's
        // own URI path, so the paths follow wherever the service is mounted.
        super.prepareService(server);

        final String path = getFullURI().getPath();
        addRequestRight(Pair.of(ServicesResource.H(""), path + ServicesResource.H("")), ServicesResource.H(""));
        addRequestRight(Pair.of(ServicesResource.H(""), path + ServicesResource.H("")), ServicesResource.H(""));
        addRequestRight(Pair.of(ServicesResource.H(""), path + ServicesResource.H("")), ServicesResource.H(""));
        addRequestRight(Pair.of(ServicesResource.H(""), path + ServicesResource.H("")), ServicesResource.H(""));
        addRequestRight(Pair.of(ServicesResource.H(""), path + ServicesResource.H("")), ServicesResource.H(""));
        addRequestRight(Pair.of(ServicesResource.H(""), path + ServicesResource.H("")), ServicesResource.H(""));
        addRequestRight(Pair.of(ServicesResource.H(""), path + ServicesResource.H("")), ServicesResource.H(""));
        addRequestRight(Pair.of(ServicesResource.H(""), path + ServicesResource.H("")), ServicesResource.H(""));
        addRequestRight(Pair.of(ServicesResource.H(""), path + ServicesResource.H("")), ServicesResource.H(""));
        addRequestRight(Pair.of(ServicesResource.H(""), path + ServicesResource.H("")), ServicesResource.H(""));
        addRequestRight(Pair.of(ServicesResource.H(""), path + ServicesResource.H("")), ServicesResource.H(""));
        addRequestRight(Pair.of(ServicesResource.H(""), path + ServicesResource.H("")), ServicesResource.H(""));
        addRequestRight(Pair.of(ServicesResource.H(""), path + ServicesResource.H("")), ServicesResource.H(""));
        addRequestRight(Pair.of(ServicesResource.H(""), path + ServicesResource.H("")), ServicesResource.H(""));
        addRequestRight(Pair.of(ServicesResource.H(""), path + ServicesResource.H("")), ServicesResource.H(""));
    }

    /**
     * Resolves one object version inside a context: the IO type name gets a prefix when it lacks
     * the marker, the extent and slot must exist or NoEntryFoundException is raised, and chact
     * selects either the latest entry for any POID or a named version. A missing version returns
     * null, while a retired one is reported as not found.
     */
    public InformationObjectEntry getObjectVersionByContextTypeAndName(Context context, String iotype, String slotName, String chact) {
        if (!iotype.contains(ServicesResource.H(""))) iotype = ServicesResource.H("") + iotype;

        IOTypeExtent extent = context.getIOTypeExtent(iotype);
        if (extent == null) throw new NoEntryFoundException(ServicesResource.H("") + iotype + ServicesResource.H(""));

        IOSlot slot = extent.getSlot(slotName);
        if (slot == null) throw new NoEntryFoundException(ServicesResource.H("") + slotName + ServicesResource.H(""));

        InformationObjectEntry ioe;
        // After trimming, a chact equal to the marker compared here asks for the latest entry; any
        // other value is read as a version key.
        if (chact.trim().equals(ServicesResource.H(""))) ioe = slot.getLatestEntry(POID.ANY);
        else {
            // The version key is split in two and only its left part is rewritten, so a key
            // written with '-' and '_' in place of '+' and '/' matches the stored key; for example
            // a left part 'ab-c_d' becomes 'ab+c/d' before POID.toVkey joins it again with the
            // untouched right part.
            Pair<String, String> split = POID.splitVkey(chact);
            chact = POID.toVkey(split.getLeft().replace('-', '+').replace('_', '/'), split.getRight());

            ioe = slot.getVersion(chact);
        }

        // A null entry passes through to the caller; only an entry that exists and is retired
        // becomes NoEntryFoundException.
        if (ioe != null && ioe.isRetired()) throw new NoEntryFoundException(ServicesResource.H("") + slotName + ServicesResource.H(""));

        return ioe;
    }

    /**
     * Same type and slot resolution as getObjectVersionByContextTypeAndName, but always asks the
     * slot for its latest entry using a POID built from the slot name rather than POID.ANY.
     */
    public InformationObjectEntry getLatestObjectVersionByContextTypeAndName(Context context, String iotype, String slotName) {
        if (!iotype.contains(ServicesResource.H(""))) iotype = ServicesResource.H("") + iotype;

        IOTypeExtent extent = context.getIOTypeExtent(iotype);
        if (extent == null) throw new NoEntryFoundException(ServicesResource.H("") + iotype + ServicesResource.H(""));

        IOSlot slot = extent.getSlot(slotName);
        if (slot == null) throw new NoEntryFoundException(ServicesResource.H("") + slotName + ServicesResource.H(""));

        InformationObjectEntry ioe;
        ioe = slot.getLatestEntry(new POID("", "", slotName, ""));
        if (ioe != null && ioe.isRetired()) throw new NoEntryFoundException(ServicesResource.H("") + slotName + ServicesResource.H(""));

        return ioe;
    }

    /**
     * Orders versions by version and then by RCID; a TreeSet built with it treats two entries with
     * equal version and RCID as one, so such duplicates collapse to a single element.
     */
    private static final Comparator<InformationObjectEntry> versionComparator = Comparator.comparing(InformationObjectEntry::getVersion).thenComparing(InformationObjectEntry::getRCID);

    /**
     * Returns all versions of the slot sorted by versionComparator; when the slot reports null the
     * result is an empty immutable set.
     */
    public Set<InformationObjectEntry> getObjectVersionsByContextTypeAndName(Context context, String iotype, String slotName) {
        if (!iotype.contains(ServicesResource.H(""))) iotype = ServicesResource.H("") + iotype;

        IOTypeExtent extent = context.getIOTypeExtent(iotype);
        if (extent == null) throw new NoEntryFoundException(ServicesResource.H("") + iotype + ServicesResource.H(""));

        IOSlot slot = extent.getSlot(slotName);
        if (slot == null) throw new NoEntryFoundException(ServicesResource.H("") + slotName + ServicesResource.H(""));

        return Optional.ofNullable(slot.getVersions()).map(N -> {
            Set<InformationObjectEntry> versions = new TreeSet<>(versionComparator);
            versions.addAll(N);
            return versions;
        }).orElse(Collections.emptySet());
    }

    /**
     * Loads the content of a version through the object manager of the entry's own context, looked
     * up by the entry's POID.
     */
    public BoundObjectInstance getObjectVersionContent(InformationObjectEntry entry) {
        ObjectManager<?> objectManager = ObjectManager.getInstance(entry.getContext());
        return objectManager.getObjectById(entry.getPOID());
    }

    /**
     * Unlike the variants taking a Context, the context here is found by name alone across all
     * instances through getContextByTypeAndName, which throws when the name is missing or
     * ambiguous.
     */
    public IOSlot getIOSlotByContextTypeAndName(String ctx, String iotype, String slotName) {
        final Context context = getContextByTypeAndName(null, ctx);
        if (!iotype.contains(ServicesResource.H(""))) iotype = ServicesResource.H("") + iotype;

        final IOTypeExtent extent = context.getIOTypeExtent(iotype);
        if (extent == null) throw new NoEntryFoundException(ServicesResource.H("") + iotype + ServicesResource.H(""));

        final IOSlot slot = extent.getSlot(slotName);
        if (slot == null) throw new NoEntryFoundException(ServicesResource.H("") + slotName + ServicesResource.H(""));

        return slot;
    }

    /**
     * Same context resolution as getIOSlotByContextTypeAndName but stops at the extent; a missing
     * extent raises NoEntryFoundException.
     */
    public IOTypeExtent getExtentByContextAndType(String ctx, String iotype) throws NoEntryFoundException, IllegalStateException {
        final Context context = getContextByTypeAndName(null, ctx);
        if (!iotype.contains(ServicesResource.H(""))) iotype = ServicesResource.H("") + iotype;

        final IOTypeExtent extent = context.getIOTypeExtent(iotype);
        if (extent == null) throw new NoEntryFoundException(ServicesResource.H("") + iotype + ServicesResource.H(""));

        return extent;
    }

    /**
     * Defaults from the global settings, copied by validateSchemasAndModels to every instance that
     * has no schema or model of its own.
     */
    private String defaultProcessModel;
    private String defaultDataSchema;
    /**
     * Keyed by the instance number taken from the property name; an entry equal to EMPTY_VALUE
     * means none is set.
     */
    private final Map<Integer, String> processModelsById;
    private final Map<Integer, String> dataSchemasById;
    /**
     * Instance number to DbInstance; the bidirectional map lets getDataSchemaByDbId and
     * getProcessModelByDbId go back from a DbInstance to its number.
     */
    private final BidiMap<Integer, DbInstance> instancesById;
    /**
     * Every connected directory, keyed by the URI as written in the configuration, before
     * credentials are split off.
     */
    private final Map<URI, InformationDirectory> directoriesByUri;
    /**
     * Directory to DbInstance in both directions: forward lookups find the instance of a context's
     * directory, and getKey turns a DbInstance from contextsByInstance back into its directory.
     */
    private final BidiMap<InformationDirectory, DbInstance> instancesByDirectory;
    /**
     * Contexts known for each instance, first from the configuration and then from the directory
     * itself; the name lookups below search these lists, not the directories.
     */
    private final Map<DbInstance, List<DbContextServerImpl>> contextsByInstance;
    /**
     * Publishers this service created for root Shipyard and Ship objects, by RCID;
     * createObjectVersionForContent refuses content carrying any of these RCIDs.
     */
    private Map<String, Publisher> publishersByRcid;

    /**
     * Matches property names that belong to one database instance; group 1 must hold the instance
     * number, which is parsed with Integer.valueOf.
     */
    private static final Pattern instanceIdPattern = Pattern.compile(ServicesResource.H(""));

    /**
     * Reads the properties file named after this service's configuration from the server config
     * directory and fills the maps and serviceReferences. Property names are processed in sorted
     * order, and context properties use the infoDir, context and dbContext left by earlier
     * iterations, so an instance's connection line must sort before its organization or project
     * lines.
     */
    @SneakyThrows
    private void loadConfigurationFile() throws IOException, URISyntaxException {
        final File configDir = TgFile.getSpecificServerConfigDir(EMPTY_VALUE);
        final File configFile = new File(configDir.getAbsolutePath(), getConfigName() + ServicesResource.H(""));
        LOG.info(ServicesResource.H("") + configFile);

        final Properties properties = new Properties();
        // try-with-resources closes the stream even when load fails; the IOException then reaches
        // the constructor, which wraps it.
        try (FileInputStream is = new FileInputStream(configFile)) {
            properties.load(is);
        }

        InformationDirectory infoDir = null;
        Context context = null;
        DbContextServerImpl dbContext = null;
        Triple<URI, String, String> authentication;
        TreeSet<String> propertyNames = new TreeSet<>(properties.stringPropertyNames());
        nextProperty:
        for (String property : propertyNames) {
            final String value = properties.getProperty(property);

            // Instance properties split into connection, data schema, process model and context
            // groups; every other property is a global setting handled in the else branch further
            // down.
            final Matcher instanceIdMatcher = instanceIdPattern.matcher(property);
            if (instanceIdMatcher.matches()) {
                Integer instanceId = Integer.valueOf(instanceIdMatcher.group(1));
                if (property.matches(ServicesResource.H(""))) {
                    // A connection value is a URI that may carry credentials; they are split off
                    // before connecting, while the unchanged URI is used as the map key.
                    URI uri = new URI(value);

                    authentication = parseAuthorityCredentials(uri);
                    infoDir = InformationServer.connect(authentication.getLeft(), authentication.getMiddle(), authentication.getRight().toCharArray());

                    directoriesByUri.put(uri, infoDir);

                    // The same DbInstance is stored by number and by directory, so both maps stay
                    // in step for each connected instance.
                    DbInstanceServerImpl dbInstance = DbInstanceServerImpl.of(this, infoDir);
                    instancesById.put(instanceId, dbInstance);
                    instancesByDirectory.put(infoDir, dbInstance);
                } else if (property.matches(ServicesResource.H(""))) {
                    dataSchemasById.put(instanceId, value.trim());
                } else if (property.matches(ServicesResource.H(""))) {
                    processModelsById.put(instanceId, value.trim());
                } else {
                    final DbInstance dbInstance = instancesById.get(instanceId);
                    if (property.matches(ServicesResource.H(""))) {
                        LOG.info(ServicesResource.H("") + property + ServicesResource.H("") + value);

                        // An organization line looks the organization up by name in the most
                        // recently connected directory and creates it under the base entry when
                        // missing; the TGChangeSetState event category is then requested on the
                        // new context.
                        if (property.matches(ServicesResource.H(""))) {
                            List<DbContextServerImpl> list = new ArrayList<>();
                            String organization = value;
                            context = infoDir.lookupOrganizationByName(organization);
                            if (context == null) {
                                LOG.info(ServicesResource.H("") + organization);
                                context = infoDir.createOrganization(infoDir.getBaseEntry(), organization, null);
                                context.getSystemEventCategory(TGChangeSetState.class);
                            }

                            dbContext = DbContextServerImpl.of(context);
                            list.add(dbContext);

                            // Appends to the instance's list if one exists, otherwise stores the
                            // new one-element list; dbContext stays set so following root-object
                            // lines attach to this context.
                            contextsByInstance.compute(dbInstance, (k, existingList) -> {
                                if (existingList == null) {
                                    return list;
                                } else {
                                    return (List<DbContextServerImpl>) CollectionsHelper.concat(existingList, list);
                                }
                            });
                        } else if (property.matches(ServicesResource.H(""))) {
                            // A root-object line is accepted only after a context line; otherwise
                            // configuration loading stops with IllegalArgumentException.
                            if (context == null) {
                                throw new IllegalArgumentException(ServicesResource.H(""));
                            }

                            // Records only the Shipyard name; populateContextsFromDirectories
                            // later creates the Shipyard object in the directory if a query does
                            // not find it.
                            dbContext.addRootObject(Pair.of(Shipyard.class, value));
                        } else {
                            LOG.warn(ServicesResource.H("") + property);
                        }
                    } else if (property.matches(ServicesResource.H(""))) {
                        LOG.info(ServicesResource.H("") + property + ServicesResource.H("") + value);

                        // Project lines mirror organization lines: look up or create the project,
                        // wrap it, and append it to the instance's context list.
                        if (property.matches(ServicesResource.H(""))) {
                            List<DbContextServerImpl> list = new ArrayList<>();

                            String project = value;
                            context = infoDir.lookupProjectByName(project);
                            if (context == null) {
                                LOG.info(ServicesResource.H("") + project);
                                context = infoDir.createProject(infoDir.getBaseEntry(), project, null);
                                context.getSystemEventCategory(TGChangeSetState.class);
                            }

                            dbContext = DbContextServerImpl.of(context);
                            list.add(dbContext);

                            contextsByInstance.compute(dbInstance, (k, existingList) -> {
                                if (existingList == null) {
                                    return list;
                                } else {
                                    return (List<DbContextServerImpl>) CollectionsHelper.concat(existingList, list);
                                }
                            });
                        } else if (property.matches(ServicesResource.H(""))) {
                            if (dbContext == null) {
                                throw new IllegalArgumentException(ServicesResource.H(""));
                            }

                            // Records only the Ship name; populateContextsFromDirectories creates
                            // the Ship and makes its product the project's product context.
                            dbContext.addRootObject(Pair.of(Ship.class, value));
                        } else {
                            LOG.warn(ServicesResource.H("") + property);
                        }
                    }
                }
            } else {
                // Global settings with an empty value are skipped without a warning.
                if (StringHelper.isNotEmpty(value)) {
                    // Global settings, selected by the hash code of the property name
                    int setting = -1;
                    // The hash code only narrows the candidates; equals must then confirm the
                    // name, and a name that matches none leaves setting at -1, which falls to the
                    // warning in the default branch.
                    switch (property.hashCode()) {
                        case -358174792:
                            if (property.equals("")) setting = 4;
                            break;
                        case 3005864:
                            if (property.equals("")) setting = 0;
                            break;
                        case 3076010:
                            if (property.equals("")) setting = 3;
                            break;
                        case 3347973:
                            if (property.equals("")) setting = 1;
                            break;
                        case 109862832:
                            if (property.equals("")) setting = 2;
                            break;
                        case 738451591:
                            if (property.equals("")) setting = 5;
                            break;
                        default:
                            break;
                    }

                    // Each case stores one setting and moves on to the next property: cases 0 to 2
                    // replace a single service descriptor, case 3 replaces the whole data-service
                    // list, and cases 4 and 5 set the defaults.
                    switch (setting) {
                        case 0:
                            serviceReferences.setAuthorizationService(new ServiceDescriptor("", new URI(value), ServiceType.AUTH));
                            continue nextProperty;
                        case 1:
                            serviceReferences.setMetaService(new ServiceDescriptor("", new URI(value), ServiceType.META));
                            continue nextProperty;
                        case 2:
                            serviceReferences.setSoftwareRegistryService(new ServiceDescriptor("", new URI(value), ServiceType.SWREG));
                            continue nextProperty;
                        case 3:
                            // The value is parsed into a list of addresses and each becomes a DATA
                            // descriptor; a malformed address raises URISyntaxException, which
                            // ends loading and reaches the constructor.
                            List<String> addresses = StringHelper.parseToStringList(value);
                            List<ServiceDescriptor> list = new ArrayList<>();
                            Iterator addressIterator = addresses.iterator();

                            while (addressIterator.hasNext()) {
                                String address = (String) addressIterator.next();
                                ServiceDescriptor e = new ServiceDescriptor("", new URI(address), ServiceType.DATA);
                                list.add(e);
                            }

                            this.serviceReferences.setDataServices(list);
                            continue nextProperty;
                        case 4:
                            this.defaultDataSchema = value.trim();
                            continue;
                        case 5:
                            this.defaultProcessModel = value.trim();
                            continue;
                        default:
                            LOG.warn(ServicesResource.H("") + property);
                    }
                }
            }
        }
    }

    /**
     * Splits the URI authority on the separator used here. With at least two parts, the first is
     * read as credentials (a user, or a user and password split again) and the second as the host,
     * and a new URI is built from scheme, host and path only, so a query or fragment is not
     * carried over. Further parts are ignored, and an empty first part keeps the default user from
     * a system property and the default password. With one part the URI is returned unchanged with
     * those defaults.
     */
    private Triple<URI, String, String> parseAuthorityCredentials(URI uri) throws IllegalStateException {
        URI validUri;
        String username;
        String password;

        final String[] data = uri.getAuthority().split(ServicesResource.H(""));
        username = System.getProperty(ServicesResource.H(""));
        password = ServicesResource.H("");

        if (data.length > 1) {
            String auth = data[0];

            if (StringHelper.isNotEmpty(auth)) {
                String[] parts = auth.split(ServicesResource.H(""));
                if (parts.length > 1) {
                    username = parts[0];
                    password = parts[1];
                } else username = auth;
            }

            String host = data[1];
            try {
                validUri = new URI(uri.getScheme() + ServicesResource.H("") + host + ServicesResource.H("") + uri.getPath());
            } catch (URISyntaxException e) {
                // A rebuilt URI that does not parse is reported with the original URI and no cause
                // attached.
                throw new IllegalStateException(ServicesResource.H("") + uri);
            }
        } else validUri = uri;

        return Triple.of(validUri, username, password);
    }


    /**
     * Resolves the context within the given instance, so the same context name may exist in
     * several instances without being ambiguous here.
     */
    public IOTypeExtent getExtentByInstanceContextAndType(String dbid, String ctx, String iotype) throws NoEntryFoundException, IllegalStateException {
        final Context context = getContextByInstanceTypeAndName(dbid, null, ctx);
        if (!iotype.contains(ServicesResource.H(""))) iotype = ServicesResource.H("") + iotype;

        final IOTypeExtent extent = context.getIOTypeExtent(iotype);
        if (extent == null) throw new NoEntryFoundException(ServicesResource.H("") + iotype + ServicesResource.H(""));

        return extent;
    }

    /**
     * Finds the context by name across all instances, then maps its directory back to a
     * DbInstance; a directory with no DbInstance raises NoEntryFoundException.
     */
    public String getDbInstanceIdByContextName(String contextName) throws NoEntryFoundException {
        final Context context = getContextByTypeAndName(null, contextName);

        final DbInstance instance = instancesByDirectory.get(context.getInfoDir());
        if (instance == null) throw new NoEntryFoundException(ServicesResource.H("") + contextName);

        return instance.getId();
    }

    /**
     * Resolves the id to its directory, then to its DbInstance, then to its instance number, using
     * -1 as the key if a step yields null. A schema equal to EMPTY_VALUE is returned as null.
     */
    public String getDataSchemaByDbId(String instanceId) throws IOException {
        final Integer id = Optional.ofNullable(getDbInstanceById(instanceId)).map(instancesByDirectory::get).map(instancesById::getKey).orElse(-1);
        return Optional.ofNullable(this.dataSchemasById.get(id)).filter(N -> !N.equals(EMPTY_VALUE)).orElse(null);
    }

    /**
     * Same resolution as getDataSchemaByDbId, returning the process model instead.
     */
    public String getProcessModelByDbId(String instanceId) throws IOException {
        final Integer id = Optional.ofNullable(getDbInstanceById(instanceId)).map(instancesByDirectory::get).map(instancesById::getKey).orElse(-1);
        return Optional.ofNullable(this.processModelsById.get(id)).filter(N -> !N.equals(EMPTY_VALUE)).orElse(null);
    }

    /**
     * Fills in the default schema and model for every instance that has none and stores them, so
     * later lookups see them. When at least one value is set, it checks each named schema and
     * model against the meta service. A missing or unreachable meta service only logs warnings and
     * skips the check; names the meta service does not know are collected and reported together in
     * one IllegalStateException.
     */
    private void validateSchemasAndModels() {
        boolean validate = false;
        for (Map.Entry<Integer, DbInstance> entry : instancesById.entrySet()) {
            // computeIfAbsent both reads and stores: instance 1 with no schema line gets
            // defaultDataSchema recorded under key 1, and validation is needed as soon as that
            // value differs from EMPTY_VALUE.
            if (!dataSchemasById.computeIfAbsent(entry.getKey(), K -> this.defaultDataSchema).equals(EMPTY_VALUE)) {
                validate = true;
            }
            if (!processModelsById.computeIfAbsent(entry.getKey(), K -> this.defaultProcessModel).equals(EMPTY_VALUE)) {
                validate = true;
            }
        }

        if (validate) {
            // The client exists only when a meta service descriptor was configured; any exception
            // from ping counts as unreachable.
            final MetaClient metaClient = Optional.ofNullable(getMetaService()).map(service -> MetaClient.getInstance(service.getUri(), getSslConfigurator())).orElse(null);
            if (metaClient == null) {
                LOG.warn(ServicesResource.H(""));
                LOG.warn(ServicesResource.H(""));
                LOG.warn(ServicesResource.H(""));
                return;
            } else {
                boolean exists = false;
                try {
                    exists = metaClient.ping();
                } catch (Throwable ignored) {}

                if (!exists) {
                    LOG.warn(ServicesResource.H(""));
                    LOG.warn(ServicesResource.H(""));
                    LOG.warn(ServicesResource.H(""));
                    return;
                }
            }

            final ValidationReport validationReport = new ValidationReport();
            // Entries equal to EMPTY_VALUE are skipped; each other name is fetched, and a null
            // answer adds an error naming the instance URI and the schema.
            for (Map.Entry<Integer, String> schemaEntry : this.dataSchemasById.entrySet()) {
                if (schemaEntry.getValue().equals(EMPTY_VALUE)) {
                    continue;
                }
                final DataSchema dataSchema = metaClient.getDataSchema(schemaEntry.getValue());

                if (dataSchema == null) {
                    validationReport.addError(ServicesResource.H("") + this.instancesById.get(schemaEntry.getKey()).getURI(), schemaEntry.getValue(), new String[0]);
                }
            }
            for (Map.Entry<Integer, String> processEntry : this.processModelsById.entrySet()) {
                if (processEntry.getValue().equals(EMPTY_VALUE)) {
                    continue;
                }
                final ProcessModel processModel = metaClient.getProcessModel(processEntry.getValue());

                if (processModel == null) {
                    validationReport.addError(ServicesResource.H("") + this.instancesById.get(processEntry.getKey()).getURI(), processEntry.getValue(), new String[0]);
                }
            }

            // Every unknown schema and model has been collected by now, so the single exception
            // lists all of them at once.
            if (validationReport.hasErrors()) {
                throw new IllegalStateException(ServicesResource.H("") + validationReport);
            }
        }
    }

    /**
     * Creates the maps before anything reads them, then runs configuration loading, context
     * population and validation in that order, since each step uses what the one before stored. An
     * empty name falls back to a default. IO and URI errors while loading become
     * IllegalStateException naming the service; other failures, including those from population
     * and validation, propagate unchanged.
     */
    @SneakyThrows
    public DataService(RestServiceController.MODE mode, String name, Level logLevel) {
        super(mode, (StringHelper.isNotEmpty(name) ? name : ServicesResource.H("")), logLevel);

        instancesById = new DualHashBidiMap<>();
        directoriesByUri = new HashMap<>();
        instancesByDirectory = new DualHashBidiMap<>();
        contextsByInstance = new HashMap<>();
        publishersByRcid = new HashMap<>();

        defaultDataSchema = EMPTY_VALUE;
        defaultProcessModel = EMPTY_VALUE;

        dataSchemasById = new HashMap<>();
        processModelsById = new HashMap<>();

        try {
            this.loadConfigurationFile();
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(ServicesResource.H("") + name, e);
        }

        populateContextsFromDirectories();
        this.validateSchemasAndModels();

        Currency.setReferenceCurrency(Currency.EUR);

        // The service refuses to start after this point in time
        final Date now = new Date();
        final Date expired = new Date(1585778400925L);
        // Thrown as a plain Throwable, which @SneakyThrows lets leave the constructor without a
        // throws clause; it runs only after all directories are connected and contexts populated.
        if (now.after(expired)) throw new Throwable(ServicesResource.H(""));
    }

    /**
     * For each directory, commits the current transaction of every dirty object manager whose
     * context lives in that directory, then closes the directory; the base class is closed last.
     * Directories are compared with ==, so only managers bound to that same directory object are
     * committed.
     */
    @Override
    public void close() {
        directoriesByUri.values().stream().forEach(infoDir -> {
            final Collection<ObjectManager> dirtyObjectManagers = ObjectManager.getAllDirtyTransactionManagers();
            dirtyObjectManagers.stream().filter(manager -> {
                if (manager.getContext().getInfoDir() == infoDir) return true;
                else return false;
            }).forEach(manager -> {
                manager.currentTransaction().commit();
            });

            infoDir.close();
        });

        super.close();
    }

    /**
     * Returns the registered service of this class for the URI, cast to DataService.
     */
    public static DataService getService(URI uri) {
        return (DataService) getService(DataService.class, uri);
    }

    public static String getRegistryID() {
        return RegistryHelper.determineRegistryId();
    }

    /**
     * For each connected directory, merges the contexts the directory already holds into the
     * instance's list, creates in the directory any listed context it lacks, and then makes sure
     * configured root objects exist: a Shipyard in each organization and a Ship product in each
     * project. Contexts not typed as Project are treated as organizations.
     */
    private void populateContextsFromDirectories() {
        for (Map.Entry<URI, InformationDirectory> directoryEntry : directoriesByUri.entrySet()) {
            final InformationDirectory directory = directoryEntry.getValue();
            final DbInstance dbInstance = instancesByDirectory.get(directory);

            // Guarantees a list for the instance, so contexts found in the directory can be
            // appended even when the configuration named none.
            contextsByInstance.computeIfAbsent(dbInstance, N -> new ArrayList<>());
            List<DbContextServerImpl> contextList = contextsByInstance.get(dbInstance);

            Collection<Context> dirContexts = directory.getContexts();
            for (Context context : dirContexts) {
                // A directory context counts as already known when both its API class simple name
                // and its common name equal those of a listed entry; a Project named A and an
                // Organization named A are two separate entries.
                boolean exists = false;
                for (DbContextServerImpl dbContext : contextList) {
                    if (dbContext.getContextType().equals(context.getAPIClass().getSimpleName())) {
                        if (dbContext.getContextName().equals(context.getCommonName())) {
                            exists = true;
                            break;
                        }
                    }
                }

                if (!exists) contextList.add(DbContextServerImpl.of(context));
            }

            if (CollectionsHelper.isNotEmpty(contextList)) {
                for (DbContext dbContext : contextList) {
                    // Any type other than Project, compared case-insensitively, is mapped to
                    // Organization.
                    Class<? extends Context> contextType = dbContext.getContextType().equalsIgnoreCase(Project.class.getSimpleName()) ? Project.class : Organization.class;
                    String contextName = dbContext.getContextName();

                    Context context = directory.getContextByTypeAndName(contextType, contextName);
                    if (context == null) {
                        if (Organization.class.isAssignableFrom(contextType)) {
                            context = directory.createOrganization(directory.getBaseEntry(), contextName, "");
                        } else if (Project.class.isAssignableFrom(contextType)) {
                            context = directory.createProject(directory.getBaseEntry(), contextName, "");
                        }

                        // Only a newly created context is logged and has its TGChangeSetState
                        // event category requested, as in loadConfigurationFile.
                        if (context != null) {
                            final String message = ServicesResource.H("") + context.getAPIClassName() + ServicesResource.H("") + context.getCommonName();
                            LOG.info(message);
                            context.getSystemEventCategory(TGChangeSetState.class);
                        }
                    }
                }

                for (DbContextServerImpl dbContext : contextList) {
                    Class<? extends Context> contextType = dbContext.getContextType().equalsIgnoreCase(Project.class.getSimpleName()) ? Project.class : Organization.class;
                    String contextName = dbContext.getContextName();

                    // Looked up again so contexts created in the loop above are found.
                    Context context = directory.getContextByTypeAndName(contextType, contextName);
                    ObjectManager objectManager = ObjectManager.getInstance(context);
                    if (context instanceof Organization) {
                        Optional<Pair<Class, String>> optionalShipyard = dbContext.getRootObjects().stream().filter(rootObject -> {
                            return Shipyard.class.isAssignableFrom(rootObject.getKey());
                        }).findAny();
                        if (optionalShipyard.isPresent()) {
                            // One Shipyard root object is used even if several are listed; the
                            // Shipyard is created only when a full query filtered by that name
                            // returns nothing.
                            Optional<Shipyard> existingContext = objectManager.queryAndLoadAny(Shipyard.class, Query.Mode.FULL, new FilterExpression(ServicesResource.H(""), LogicalOperator.EQUALS, optionalShipyard.get().getValue()));
                            if (!existingContext.isPresent()) {
                                // Application details are swapped for this service's own while the
                                // publisher is obtained and the object committed, and are restored
                                // in finally even if creation fails; the publisher's RCID is
                                // recorded so createObjectVersionForContent refuses content under
                                // it.
                                PooledPublisher.ApplicationDetails previousAppDetails = PooledPublisher.getApplicationDetails();
                                try {
                                    PooledPublisher.setApplicationDetails(ServicesResource.H(""), DataService.class.getName(), ServicesResource.H(""), DataService.class.getName() + ServicesResource.H("") + context.getCommonName(), ServicesResource.H(""));
                                    Publisher publisher = PooledPublisher.getInstance(context);
                                    publishersByRcid.put(publisher.getRCID(), publisher);

                                    Shipyard shipyard = (Shipyard) objectManager.createInformationObject(Shipyard.class, (String) optionalShipyard.get().getValue());
                                    objectManager.makePersistent(shipyard);
                                    objectManager.currentTransaction().commit();
                                } finally {
                                    PooledPublisher.setApplicationDetails(previousAppDetails);
                                }
                            }
                        }
                    } else if (context instanceof Project) {
                        Optional<Pair<Class, String>> optionalShip = dbContext.getRootObjects().stream().filter(rootObject -> {
                            return Ship.class.isAssignableFrom(rootObject.getKey());
                        }).findAny();
                        if (optionalShip.isPresent()) {
                            Project project = (Project) context;
                            // The product is looked up by a POID of the Ship class and the
                            // configured name; when absent, the Ship is created and committed and
                            // the product is looked up again so it can be set as the project's
                            // product context.
                            Product product = project.getProduct(new POID("", Ship.class.getName(), optionalShip.get().getValue(), ""));
                            if (product == null) {
                                PooledPublisher.ApplicationDetails previousAppDetails = PooledPublisher.getApplicationDetails();
                                try {
                                    PooledPublisher.setApplicationDetails(ServicesResource.H(""), DataService.class.getName(), ServicesResource.H(""), DataService.class.getName() + ServicesResource.H("") + project.getCommonName(), ServicesResource.H(""));
                                    Publisher publisher = PooledPublisher.getInstance(project);
                                    publishersByRcid.put(publisher.getRCID(), publisher);

                                    Ship ship = (Ship) objectManager.createInformationObject(Ship.class, optionalShip.get().getValue());
                                    objectManager.makePersistent(ship);
                                    objectManager.currentTransaction().commit();

                                    product = project.getProduct(new POID("", Ship.class.getName(), optionalShip.get().getValue(), ""));
                                } finally {
                                    PooledPublisher.setApplicationDetails(previousAppDetails);
                                }
                            }
                            // Runs whether the product existed or was just created; if the second
                            // lookup still finds nothing, null is passed.
                            project.setProductContext(product);
                        }
                    }
                }
            }

            // Logs the context lists of all instances after each directory, so each later log
            // entry shows the accumulated state.
            final String message = ServicesResource.H("") + CollectionsHelper.formatAsColumns(contextsByInstance);
            LOG.info(message);
            LOG.info("");
        }
    }

    /**
     * With no dbid, searches every directory and returns the first adapter with the RCID, or null
     * when none has it; with a dbid, an unknown id raises NoEntryFoundException and only that
     * directory is asked.
     */
    public Adapter getSourceById(String dbid, String id) throws IOException {
        if (dbid == null) {
            for (InformationDirectory directory : getDbInstances()) {
                Adapter source = directory.getAdapterByRCID(id);
                if (source != null) return source;
            }

            return null;
        } else {
            InformationDirectory dbInstance = getDbInstanceById(dbid);
            return dbInstance.getAdapterByRCID(id);
        }
    }

    /**
     * Registers a new source in the directory named by dbid. The context is resolved by type and
     * name when contextId contains the separator, otherwise by name alone; in both cases the
     * search covers all instances, not only dbid's. A null id always publishes; a given id is
     * published only if no adapter in that directory already has it, otherwise
     * NoEntryFoundException is raised.
     */
    public Adapter registerSource(String dbid, String id, String contextId, String name, String label, String vendor, String version, String description) throws IOException {
        final InformationDirectory dbInstance = getDbInstanceById(dbid);

        final Context context;
        if (contextId.contains(ServicesResource.H(""))) {
            final Pair<String, String> typeName = DbContext.splitContextId(contextId);
            context = getContextByTypeAndName(typeName.getLeft(), typeName.getRight());
        } else context = getContextByTypeAndName(null, contextId);

        final SourcePublisher source = new SourcePublisher(id, context, name, label, vendor, version, description);
        if (id == null) return dbInstance.publish(source);

        if (getSourceById(dbid, id) == null) return dbInstance.publish(source);
        throw new NoEntryFoundException(ServicesResource.H("") + id + ServicesResource.H("") + dbid + ServicesResource.H(""));
    }

    public Collection<Adapter> getSources(String dbid) throws IOException {
        final InformationDirectory dbInstance = getDbInstanceById(dbid);

        return dbInstance.getAdapters();
    }

    /**
     * Keeps adapters whose context's common name equals entry; the context type is not compared,
     * so an organization and a project with that name both match.
     */
    public Collection<Adapter> getSourcesForContext(String dbid, String entry) throws IOException {
        final InformationDirectory dbInstance = getDbInstanceById(dbid);

        return dbInstance.getAdapters().stream().filter(source -> source.getContext().getCommonName().equals(entry)).collect(Collectors.toList());
    }

    /**
     * Finds exactly one context named entry within the instance whose id or base entry equals
     * dbid. The type, if given, or a prefix on entry restricts the context class; more than one
     * match, in one list or across lists, raises IllegalArgumentException, and no match raises
     * NoEntryFoundException.
     */
    public Context getContextByInstanceTypeAndName(String dbid, String type, String entry) throws NoEntryFoundException, IllegalStateException {
        if (LOG.isDebugEnabled()) LOG.debug(ServicesResource.H("") + type + ServicesResource.H("") + entry);

        Context singleContext = null;
        final Pair<Class<? extends Context>, String> typeName = splitContextTypeAndName(type, entry);
        final Class<? extends Context> contextClass = typeName.getLeft();
        entry = typeName.getRight();

        for (Map.Entry<DbInstance, List<DbContextServerImpl>> instanceContextListEntry : contextsByInstance.entrySet()) {
            final List<DbContextServerImpl> contextList = instanceContextListEntry.getValue();

            final String name = entry;
            // The first filter passes every context when no class is known and otherwise keeps
            // only contexts whose type equals the class's simple name.
            List<DbContextServerImpl> filteredContextList = contextList.stream().filter(dbContext -> {
                if (contextClass != null) {
                    if (!dbContext.getContextType().equals(contextClass.getSimpleName())) return false;
                } else return true;
                return true;
            }).filter(dbContext -> {
                return dbContext.getDbInstance().getId().equals(dbid) || dbContext.getDbInstance().getBaseEntry().equals(dbid);
            }).filter(dbContext -> {
                return dbContext.getContextName().equals(name);
            }).collect(Collectors.toList());

            if (!filteredContextList.isEmpty()) {
                if (filteredContextList.size() > 1) {
                    throw new IllegalArgumentException(ServicesResource.H("") + entry + ServicesResource.H(""));
                }

                // The match only tells which instance holds the context; the Context object itself
                // comes from that instance's directory.
                InformationDirectory infoDir = instancesByDirectory.getKey(instanceContextListEntry.getKey());

                if (singleContext == null) {
                    singleContext = infoDir.lookupContextByTypeAndName(contextClass, entry);
                } else {
                    throw new IllegalArgumentException(ServicesResource.H("") + entry + ServicesResource.H(""));
                }
            }
        }

        if (singleContext == null) throw new NoEntryFoundException(ServicesResource.H("") + entry);

        if (LOG.isDebugEnabled()) LOG.debug(ServicesResource.H("") + singleContext);
        return singleContext;
    }

    /**
     * Same as getContextByInstanceTypeAndName without the instance filter, so a name present in
     * two instances is ambiguous here: the second instance's match raises
     * IllegalArgumentException, while a name held by one instance returns that context.
     */
    public Context getContextByTypeAndName(String type, String entry) throws NoEntryFoundException, IllegalStateException {
        Context singleContext = null;
        Class<? extends Context> contextClass;

        Pair<Class<? extends Context>, String> typeName = splitContextTypeAndName(type, entry);
        contextClass = typeName.getLeft();
        entry = typeName.getRight();

        for (Map.Entry<DbInstance, List<DbContextServerImpl>> instanceContextListEntry : contextsByInstance.entrySet()) {
            final List<DbContextServerImpl> contextList = instanceContextListEntry.getValue();
            final String name = entry;

            final List<DbContextServerImpl> filteredContextList = contextList.stream().filter(dbContext -> {
                        if (contextClass != null) {
                            return dbContext.getContextType().equals(contextClass.getSimpleName());
                        } else {
                            return true;
                        }
                    }
            ).filter(dbContext -> dbContext.getContextName().equals(name)).collect(Collectors.toList());
            if (!filteredContextList.isEmpty()) {
                if (filteredContextList.size() > 1) {
                    throw new IllegalArgumentException(ServicesResource.H("") + entry + ServicesResource.H(""));
                }

                final InformationDirectory infoDir = instancesByDirectory.getKey(instanceContextListEntry.getKey());
                if (singleContext == null) singleContext = infoDir.lookupContextByTypeAndName(contextClass, entry);
                else throw new IllegalArgumentException(ServicesResource.H("") + entry + ServicesResource.H(""));
            }
        }

        if (singleContext == null) {
            LOG.warn(ServicesResource.H(""));
            throw new NoEntryFoundException(ServicesResource.H("") + entry);
        }

        if (LOG.isDebugEnabled()) LOG.debug(ServicesResource.H("") + singleContext);
        return singleContext;
    }

    /**
     * Creates a Project or Organization, chosen by case-insensitive type name, under the base
     * entry of the directory for dbid; any other type raises IllegalArgumentException. The new
     * context is wrapped and appended to contextsByInstance under the instance built for its
     * directory.
     */
    public Context createContext(String dbid, String _type, String name, String label) throws IOException {
        final InformationDirectory dbInstance = getDbInstanceById(dbid);

        final Context context;
        if (Project.class.getSimpleName().equalsIgnoreCase(_type)) {
            context = dbInstance.createProject(dbInstance.getBaseEntry(), name, label);
        } else if (Organization.class.getSimpleName().equalsIgnoreCase(_type)) {
            context = dbInstance.createOrganization(dbInstance.getBaseEntry(), name, label);
        } else {
            throw new IllegalArgumentException(ServicesResource.H("") + _type);
        }

        DbContextServerImpl dbContext = DbContextServerImpl.of(context);

        DbInstanceServerImpl instance = DbInstanceServerImpl.of(this, context.getInfoDir());
        instance.addContext(dbContext);

        contextsByInstance.computeIfAbsent(instance, K -> new ArrayList<>()).add(dbContext);

        // The returned manager is not kept; the call is made only for the setup getInstance
        // performs for the new context.
        ObjectManager.getInstance(context);

        return context;
    }

    /**
     * Returns the map's live values view, not a copy.
     */
    public Collection<InformationDirectory> getDbInstances() throws IOException {
        return directoriesByUri.values();
    }

    /**
     * Refuses content whose RCID belongs to a publisher this service created for root objects,
     * with IllegalAccessException. Otherwise the context is found by that RCID and only
     * InformationObject content is advertised; X500EntryLink and any other kind raise
     * UnsupportedOperationException.
     */
    public InformationObjectEntry createObjectVersionForContent(InformationDirectory infoDir, BoundObjectInstance<?> object) throws DirectoryException, IllegalAccessException, IllegalStateException {
        final String rcid = object.getPOID().getRCID();

        if (this.publishersByRcid.containsKey(rcid)) throw
                new IllegalAccessException(ServicesResource.H("") + rcid + ServicesResource.H(""));

        final Context context = infoDir.lookupContextByRCID(rcid);

        if (object instanceof InformationObject) {
            return infoDir.advertise((InformationObject<?>) object, object.getObjectSet(), context);
        } else if (object instanceof X500EntryLink) {
            throw new UnsupportedOperationException(ServicesResource.H("") + object.getAPIClass().getName());
        } else {
            throw new UnsupportedOperationException(ServicesResource.H("") + object.getAPIClass().getName());
        }
    }

    /**
     * Runs a query against a Context, an IOTypeExtent or an IOSlot and wraps the hits with the
     * query and a fresh time stamp. A Context query through the object manager supports neither
     * returned object contents nor returned attributes other than the one name allowed here;
     * extent and slot queries search POIDs and can be cut down to the latest versions.
     */
    public DbQueryResult executeQuery(DirectoryEntry directoryEntry, DbQuery query) {
        List<Query.Item<InformationObjectEntry, BoundObjectInstance<?>>> items = Collections.EMPTY_LIST;

        if (directoryEntry instanceof Context) {
            final ObjectManager<?> objectManager = ObjectManager.getInstance((Context) directoryEntry);

            // Both branches throw: object contents cannot be returned, with a different exception
            // when only latest versions were asked for.
            if (query.isReturningObjectContents()) {
                if (query.isIncludeLatestVersionOnly()) throw new UnsupportedOperationException(ServicesResource.H(""));

                throw new IllegalArgumentException(ServicesResource.H(""));
            }

            final List<String> postalDirectoryAttributes = query.getReturningAttributeNames().stream().filter(N -> !N.equals(ServicesResource.H(""))).collect(Collectors.toList());
            if (!CollectionsHelper.isNullOrEmpty(postalDirectoryAttributes)) {
                throw new UnsupportedOperationException(ServicesResource.H(""));
            }

            items = objectManager.executeQuery(null, Query.Mode.FULL, query.isIncludeLatestVersionOnly(), query.getFilter());
        } else if (directoryEntry instanceof IOTypeExtent) {
            final IOTypeExtent extent = ((IOTypeExtent) directoryEntry);

            items = extent.searchPOID(query.getFilter(), query.isIncludeExtensions());
            if (query.isIncludeLatestVersionOnly()) {
                // Keeps only last versions, leaving retired versions out unless the query includes
                // them.
                items = DirectoryUtilities.findLastVersions(directoryEntry, items, !query.isIncludeRetiredVersions());
            }
        } else if (directoryEntry instanceof IOSlot) {
            final IOSlot slot = ((IOSlot) directoryEntry);

            items = slot.searchPOID(query.getFilter(), query.isIncludeExtensions());
            if (query.isIncludeLatestVersionOnly()) {
                items = DirectoryUtilities.findLastVersions(directoryEntry, items, !query.isIncludeRetiredVersions());
            }
        } else {
            // A null entry is an argument error; any other entry type is unsupported and named in
            // the message.
            if (directoryEntry == null) {
                throw new IllegalArgumentException(ServicesResource.H(""));
            } else throw new UnsupportedOperationException(ServicesResource.H("") + directoryEntry.getAPIClass().getSimpleName());
        }

        final DbQueryResultImpl dbResult = DbQueryResultImpl.of(query, new TimeStamp());
        dbResult.setItems(items.stream().map(DbObjectVersionServerImpl::of).collect(Collectors.toList()));

        return dbResult;
    }

    /**
     * Without a type, a recognized prefix on entry picks Organization or Project and its first two
     * characters are cut off, while an entry without a prefix keeps its name and leaves the class
     * null, which the lookups treat as any type. With a type, its lower-cased start picks Project
     * or Organization, any other type raises IllegalArgumentException, and entry is returned
     * unchanged.
     */
    private static Pair<Class<? extends Context>, String> splitContextTypeAndName(String type, String entry) {
        Class<? extends Context> contextClass;
        if (type == null) {
            if (entry.toLowerCase().startsWith(ServicesResource.H(""))) {
                contextClass = Organization.class;
                entry = entry.substring(2);
            } else if (entry.toLowerCase().startsWith(ServicesResource.H(""))) {
                contextClass = Project.class;
                entry = entry.substring(2);
            } else {
                contextClass = null;
            }
        } else {
            if (type.toLowerCase().startsWith(ServicesResource.H(""))) {
                contextClass = Project.class;
            } else if (type.toLowerCase().startsWith(ServicesResource.H(""))) {
                contextClass = Organization.class;
            } else {
                throw new IllegalArgumentException(ServicesResource.H("") + type);
            }
        }

        return Pair.of(contextClass, entry);
    }
}
