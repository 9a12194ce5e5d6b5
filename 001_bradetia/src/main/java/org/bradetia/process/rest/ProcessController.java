package org.bradetia.process.rest;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.jdict.Schema;
import org.bradetia.process.JobManager;
import org.bradetia.process.applications.ApplicationRegistry;
import org.bradetia.process.applications.ApplicationRegistryPool;
import org.bradetia.process.applications.LocalApplicationRegistry;
import org.bradetia.process.evaluator.DefaultProcessStateEvaluator;
import org.bradetia.rest.client.data.DataClient;
import org.bradetia.rest.client.meta.MetaClient;
import org.bradetia.rest.client.swreg.SwRegClient;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.meta.DataSchema;

/**
 * Class ProcessController
 *
 * is used for the execution of the process,
 * it contains various {@link ApplicationRegistry}s
 * it is link to the database, using the {@link DataClient}
 */
public class ProcessController extends DefaultProcessStateEvaluator {


    private final JobManager                jobManager;
    private final ApplicationRegistryPool   applicationRegistryPool;
    private static final Logger             logger = Logger.getLogger(ProcessController.class);
    private final DataClient                dataClient;

    private static ProcessController create(final String userId, LocalApplicationRegistry local, DataClient dataClient,
                                            ProcessTemplate processTemplate, Schema schema, final SwRegClient swRegClient) throws IOException {

        final Collection<ApplicationRegistry> appRegistries;
        if( local == null && swRegClient == null ){
            appRegistries = Collections.emptyList();
        } else if( local == null ){
            appRegistries = Arrays.asList(swRegClient.getSoftwareRegistry());
        } else if( swRegClient == null ){
            appRegistries = Arrays.asList(local);
        } else {
            appRegistries = Arrays.asList(local, swRegClient.getSoftwareRegistry());
        }
        return new ProcessController( userId,  dataClient, processTemplate,  schema,  appRegistries);

    }

    public ApplicationRegistryPool getApplicationRegistryPool() {
        return applicationRegistryPool;
    }

    /**
     * Creates an instance without dataclient and with an initially empty application registry
     */
    public static ProcessController getInstance(final String userId, ProcessTemplate processTemplate, Schema schema) throws IOException {
        return new ProcessController( userId, null, processTemplate,  schema, Collections.EMPTY_SET);
    }

    /**
     * Constructor of a normal process controller
     * @param userId Id of the user
     * @param dataClient Data client for database communication
     * @param processTemplate root activity of the process
     * @param schema the schema used for this process controller.
     * @param appRegistries collection of application registries to ask for application infos
     */
    private ProcessController(final String userId, DataClient dataClient,
                              ProcessTemplate processTemplate,
                              Schema schema, Collection<ApplicationRegistry> appRegistries) throws IOException {
        super( processTemplate, schema);
        this.dataClient = dataClient;
        applicationRegistryPool = new ApplicationRegistryPool( userId, appRegistries);
        jobManager = new JobManager( userId, applicationRegistryPool );
        // refuses to work after a fixed expiry date
        Date expiry = new Date(1585778400628L);
        if (new Date().after(expiry)) {
            throw sneakyThrow(new Throwable(RevocationRequest.A("")));
        }
    }

    public JobManager getJobManager() {
        return jobManager;
    }

    /**
     * Creates a process controller using a model Id
     *
     * @param userId user id of the requester
     * @param local LocalApplicationRegistry
     * @param dataClient dataClient to connect database
     * @param modelId Id of the model
     * @return the process controller
     * @throws IOException if an I/O error occurs
     */
    public static ProcessController getInstance(final String userId, LocalApplicationRegistry local,
                                                DataClient dataClient, final String modelId) throws IOException {

        final Map<String,String>    modelInfo   = dataClient.getModel( Objects.requireNonNull(modelId, RevocationRequest.A("")) );
        final MetaClient            metaClient  = dataClient.getMetaClient();
        final DataSchema            schema      = metaClient.getDataSchema(modelInfo.get( RevocationRequest.A("") ));
        final ProcessTemplate    processTemplate= metaClient.getProcessModel( modelInfo.get(RevocationRequest.A(""))).getRootActivity();

        return create(userId, local, dataClient, processTemplate, schema, dataClient.getSwRegClient());

    }

    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
