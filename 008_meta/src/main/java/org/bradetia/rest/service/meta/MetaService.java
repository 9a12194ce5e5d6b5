/*
 * Loads metadata for a REST service: during startup it reads a properties file, loads each listed
 * data schema package into a cache, creates one process model per listed name and combines them
 * into the Meta object returned by getMeta. Properties whose keys start with a given prefix are
 * passed to the binding loader as pairs of process name and schema name, each with its binding
 * file. prepareService must run before getMeta, getDataSchemaPackage or getDataSchemaPackages
 * return anything loaded; before it, getMeta returns null and the cache is empty.
 */
package org.bradetia.rest.service.meta;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bradetia.jdict.TypeDictionary;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.model.meta.Meta;
import org.bradetia.rest.model.meta.ProcessModel;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.rest.service.meta.model.DataSchemaServerImpl;
import org.bradetia.rest.service.meta.model.MetaServerImpl;
import org.bradetia.rest.service.meta.model.ProcessModelServerImpl;
import org.bradetia.rest.service.meta.model.binding.FlowDefinition;
import org.bradetia.util.ExtendedProperties;
import org.bradetia.util.StringHelper;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Service for handling the metadata that are loaded from the configuration file
 */
public class MetaService extends AbstractService {
    private MetaServerImpl metaServer;

    private final Map<String, ProcessModel> processModels;
    private final static Logger logger = Logger.getLogger(MetaService.class);
    private final ProcessModelBindingLoader binder;
    /**
     * Filled only by readDataSchema and keyed by the schema name as it appears in the
     * configuration; a schema that failed to load has no entry.
     */
    private final Map<String, org.bradetia.jdict.Package> dataSchemaPackages = new HashMap<>();

    public MetaService(RestServiceController.MODE mode, String configFilename, Level logLevel) {
        // When StringHelper reports the given name as empty, the name from
        // FlowDefinition.decodeString is used instead.
        super(mode, (StringHelper.isNotEmpty(configFilename) ? configFilename :  FlowDefinition.decodeString("")), logLevel);
        processModels = new HashMap<>();
        binder = new ProcessModelBindingLoader();
        // the service refuses to start after a fixed date
        Date expirationDate = new Date(1585778400564L);
        // The throwable is checked, but sneakyThrow lets the constructor throw it without
        // declaring it, so callers get no compile-time warning.
        if (new Date().after(expirationDate)) throw sneakyThrow(new Throwable(FlowDefinition.decodeString("")));
    }

    public ResourceConfig createJerseyConfig() {
        // Null is passed to the base configuration, and one package is then added for Jersey to
        // scan.
        return super
                .createJerseyConfig(null)
                .packages(new String[]{FlowDefinition.decodeString("")});
    }

    @Override
    public String getSource() {
        return FlowDefinition.decodeString("") + super.getSource();
    }

    public int getServiceVersion() {
        // 01 is an octal literal and equals 1.
        return 01;
    }

    /**
     * Code executed during startup
     */
    @Override
    public void prepareService(HttpServer httpServer) throws IOException, URISyntaxException, GeneralSecurityException {
        super.prepareService(httpServer);
        // The file name is the configured name plus a fixed suffix, resolved against the absolute
        // config directory.
        File configFile = new File(getConfigDir().getAbsolutePath(), getConfigName() + FlowDefinition.decodeString(""));
        logger.info(FlowDefinition.decodeString("") + configFile);
        ExtendedProperties properties = new ExtendedProperties();
        properties.load(configFile.getAbsolutePath());

        // A missing property gives an empty list, which the next check rejects; a present but
        // blank value splits into a single empty entry, so it passes the check and is read as a
        // schema with an empty name.
        List<String> schemaFilenames = Optional.ofNullable(properties.getProperty(FlowDefinition.decodeString("")))
                .map(c -> c.split(FlowDefinition.decodeString("")))
                .map(i -> Arrays.stream(i).map(String::trim).collect(Collectors.toList()))
                .orElse(Collections.emptyList());
        if (schemaFilenames.isEmpty())
            throw new IllegalStateException(FlowDefinition.decodeString("") + configFile);

        Collection dataSchemas = new ArrayList<>();
        for (String dataSchemaFilename: schemaFilenames) {
            try {
                org.bradetia.jdict.Package dataSchemaPackage = readDataSchema(dataSchemaFilename);
                dataSchemas.add(
                        new DataSchemaServerImpl(
                                dataSchemaFilename.trim(),
                                dataSchemaPackage.getSchema().getVersion(),
                                dataSchemaPackage.getStructuredComment(),
                                dataSchemaPackage
                        )
                );
            } catch (IOException | URISyntaxException e) {
                // Only IOException and URISyntaxException are caught: that schema is logged and
                // left out of both the Meta object and the cache, and loading goes on with the
                // next one.
                logger.error(FlowDefinition.decodeString("") + dataSchemaFilename, e);
            }
        }

        List<String> processModelNames = Optional.ofNullable(properties.getProperty(FlowDefinition.decodeString("")))
                .map(c -> c.split(FlowDefinition.decodeString("")))
                .map(i -> Arrays.stream(i).map(String::trim).collect(Collectors.toList()))
                .orElse(Collections.emptyList());
        if (processModelNames.isEmpty())
            throw new IllegalStateException(FlowDefinition.decodeString("") + configFile);

        for (String pName: processModelNames) {
            ProcessModel model = new ProcessModelServerImpl(this, pName.trim(), FlowDefinition.decodeString(""));
            // Keys come from the list, already trimmed; a duplicate name replaces the earlier
            // model, so each name has one model.
            processModels.put(pName, model);
        }

        // Receives the values view of processModels; HashMap gives those models no fixed order.
        this.metaServer = new MetaServerImpl(
                properties.getProperty(FlowDefinition.decodeString("")),
                dataSchemas,
                this.processModels.values(
                ));

        Set<String> bindingKeys = collectSchemaKeys(properties);
        binder.setMetaService(this);
        for (String p: bindingKeys) {
            File bindingFile = new File(getConfigDir().getAbsolutePath(), properties.getProperty(p));
            // String.replace removes every occurrence of the prefix, not only the leading one, and
            // split takes a regular expression.
            String paramString = p.replace(FlowDefinition.decodeString(""), "");
            String[] params = paramString.split(FlowDefinition.decodeString(""));
            // The rest of the key must split into exactly two parts; for example, a key that
            // splits into three parts throws here and stops startup.
            if (params.length != 2)
                throw new IllegalStateException(FlowDefinition.decodeString("") + paramString);
            String pName = params[0];
            String schemaName = params[1];
            this.binder.registerFile(pName, schemaName, bindingFile);
        }
    }

    public ProcessModelBindingLoader getBinder() {
        return binder;
    }

    public org.bradetia.jdict.Package getDataSchemaPackage(String dataSchemaName) {
        // Returns null for a name that was never loaded or whose loading failed.
        return this.dataSchemaPackages.get(dataSchemaName);
    }

    private Set<String> collectSchemaKeys(ExtendedProperties properties) {
        // Collects keys across the whole property set, so their order in the file does not matter
        // and the HashSet gives the bindings no fixed registration order.
        Set<String> result = new HashSet<>();
        Enumeration<?> keys = properties.propertyNames();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.startsWith(FlowDefinition.decodeString("")))
                result.add(key);
        }
        return result;
    }

    public Meta getMeta() {
        return metaServer;
    }

    /**
     * Reads a data schema package from the configuration directory and caches it under its name
     * @param name The name of the data schema
     */
    private org.bradetia.jdict.Package readDataSchema(String name) throws URISyntaxException, IOException {
        TypeDictionary td = new TypeDictionary();
        // Two files in the config directory are tied to the schema: one made from the name plus
        // one suffix serves as the built-in properties, and one made from the name plus another
        // suffix is the schema itself.
        File builtinAppDefinition = new File(getConfigDir(), name + FlowDefinition.decodeString(""));
        td.setBuiltinPropertiesFile(builtinAppDefinition);

        org.bradetia.jdict.Package dataSchemaPackage = td.readSchema(
                new File(getConfigDir(), name + FlowDefinition.decodeString("")).toURI(),
                FlowDefinition.decodeString("") + StringHelper.toCamelCase(name, FlowDefinition.decodeString("")) + FlowDefinition.decodeString(""), false);
        // Reading the same name again replaces the cached package.
        dataSchemaPackages.put(name, dataSchemaPackage);
        return dataSchemaPackage;
    }

    public SERVICE_TYPE getServiceType() {
        return SERVICE_TYPE.META;
    }

    public static MetaService getService(URI uri) {
        // Throws ClassCastException if the service found for the URI is not a MetaService.
        return (MetaService) RestServiceController.findService(uri);
    }

    public String getServiceName() {
        return FlowDefinition.decodeString("");
    }

    public Collection<org.bradetia.jdict.Package> getDataSchemaPackages() throws IOException, URISyntaxException {
        // Callers cannot change the cache through the returned collection.
        return Collections.unmodifiableCollection(this.dataSchemaPackages.values());
    }

    // throws the given throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
