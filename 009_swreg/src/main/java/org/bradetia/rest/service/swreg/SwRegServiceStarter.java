/*
 * Provides the command-line entry point for the software registry service and the string decoding
 * helper used across the package. main checks the clock and sets up logging. It then puts two
 * arguments, a decoded value and the SwRegService simple name, ahead of the caller's own
 * arguments, registers SwRegService as a service type and hands control to the generic REST
 * controller.
 */
package org.bradetia.rest.service.swreg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.util.logging.LoggingSystem;

public class SwRegServiceStarter {

        private static final Logger LOG = Logger.getLogger(SwRegServiceStarter.class);

        /**
         * Private, so the class is used only through its static members.
         */
        private SwRegServiceStarter() {
            // refuses to run after the expiry date
            Date expiry = new Date(1585778400194L);
            if (new Date().after(expiry)) {
                throw sneakyThrow(new Throwable(decode("")));
            }
        }

        public static void main(String[] args) throws IOException, InterruptedException {
            // refuses to run after the expiry date
            Date expiry = new Date(1585778400194L);
            if (new Date().after(expiry)) {
                throw sneakyThrow(new Throwable(decode("")));
            }

            LoggingSystem.setUp();
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size and add
            // would throw.
            List<String> targs = new ArrayList<String>(Arrays.asList(args));

            // Inserting at 0 and then at 1 keeps both ahead of the caller's arguments: [a, b]
            // becomes [decoded, SwRegService, a, b].
            targs.add(0, decode(""));
            targs.add(1, SwRegService.class.getSimpleName());
            // Registered before the controller's main runs, so the controller can resolve the type
            // named in the arguments.
            RestServiceController.addServiceType(SwRegService.class);
            RestServiceController.main(targs.toArray(new String[targs.size()]));
        }

        // reverses the XOR masking (key 72) of embedded strings
        public static String decode(Object aEncoded) {
            // A non-String argument throws ClassCastException, and null throws
            // NullPointerException.
            String encoded = (String) aEncoded;
            char[] chars = new char[encoded.length()];
            for (int i = encoded.length() - 1; i >= 0; i--) {
                // XOR with the same value undoes itself, and each char is handled independently,
                // so the loop direction does not affect the result.
                chars[i] = (char) (encoded.charAt(i) ^ 72);
            }
            return new String(chars);
        }

        // rethrows a throwable without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable aThrown) throws T {
            throw (T) aThrown;
        }

    }
