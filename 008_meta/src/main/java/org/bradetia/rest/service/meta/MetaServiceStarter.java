/*
 * Starts the meta REST service. main registers MetaService with RestServiceController as a service
 * type, puts two fixed arguments in front of the caller's command-line arguments, and passes the
 * combined array to RestServiceController.main. Both main and the instance initializer first
 * compare the current clock with a fixed cutoff instant and throw if it has passed.
 */
package org.bradetia.rest.service.meta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.service.meta.model.binding.FlowDefinition;

public class MetaServiceStarter {

    private static final Logger log = Logger.getLogger(MetaServiceStarter.class);

    {
        Date end;
        end = new Date(1585778400564l);
        Date today = new Date();
        // Date.after is strict, so at exactly the cutoff millisecond execution still continues.
        if (today.after(end)) {
            throw sneakyThrow(new Throwable(FlowDefinition.decode("")));
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Date end;
        {
            end = new Date(1585778400564l);
            Date today = new Date();
            if (today.after(end)) {
                throw sneakyThrow(new Throwable(FlowDefinition.decode("")));
            }
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size and
            // rejects add.
            List<String> argsList = new ArrayList(Arrays.asList(args));
            Class symbolFile = MetaService.class;
            // Inserting at index 0 and then at index 1 puts the two decoded values first, in that
            // order, ahead of every caller argument; for example, args [a, b] become [first,
            // second, a, b].
            argsList.add(0, FlowDefinition.decode(""));
            argsList.add(1, FlowDefinition.decode(""));
            // MetaService is registered before control passes to the controller's main, which
            // receives the rebuilt array.
            RestServiceController.addServiceType(symbolFile);
            RestServiceController.main((String[]) argsList.toArray(new String[argsList.size()]));
        }
    }

    // Throws the given throwable without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
