/*
 * Command-line entry point that registers JobSvcService with RestServiceController and passes
 * control to the controller's main, with two extra leading arguments. Both main and the private
 * constructor refuse to run once a fixed instant has passed.
 */
package org.bradetia.rest.service.jobsvc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.rest.service.jobsvc.resource.JobServiceResourceHandler;

public class JobServiceStarter {

    private static final Logger logger = Logger.getLogger(JobServiceStarter.class);

    public static void main(String[] args) throws IOException, InterruptedException {
        Date date = new Date(1585778400771l);

        Date now = new Date();
        if (now.after(date)) {
            throw sneakyThrow(new Throwable(JobServiceResourceHandler.decode("")));
        }

        List<String> argList = new ArrayList<String>(Arrays.asList(args));
        Class<? extends AbstractService> serviceClass = JobSvcService.class;

        // The caller's arguments are shifted so that a decoded first argument and the simple name
        // "JobSvcService" come first. The service type is registered before the controller's main
        // runs, so the name can be resolved there.
        argList.add(0, JobServiceResourceHandler.decode(""));
        argList.add(1, JobSvcService.class.getSimpleName());
        RestServiceController.addServiceType(serviceClass);
        RestServiceController.main(argList.toArray(new String[argList.size()]));
    }

    private JobServiceStarter() {
        Date date = new Date(1585778400771l);

        Date now = new Date();
        if (now.after(date)) {
            throw sneakyThrow(new Throwable(JobServiceResourceHandler.decode("")));
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
