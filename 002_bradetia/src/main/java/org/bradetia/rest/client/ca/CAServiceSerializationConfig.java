/*
 * Provides one shared serialization config for the CA client, which extends the inherited set of
 * directly mapped types with BigInteger.
 */
package org.bradetia.rest.client.ca;

import java.math.BigInteger;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.serialization.DefaultSerializationConfig;

public class CAServiceSerializationConfig extends DefaultSerializationConfig {

    private static final Logger log = Logger.getLogger(CAServiceSerializationConfig.class);
    /**
     * Created eagerly when the class loads, and the private constructor leaves getInstance as the
     * only way to reach it.
     */
    private static final CAServiceSerializationConfig instance = new CAServiceSerializationConfig();

    public static CAServiceSerializationConfig getInstance() {
        return instance;
    }

    private CAServiceSerializationConfig() {
        super();
    }

    @Override
    public Set<Class> getDirectMappingTypes() {
        // Adds BigInteger to whatever set the parent returns and hands that same set back.
        Set<Class> dmts = super.getDirectMappingTypes();
        dmts.add(BigInteger.class);
        return dmts;
    }
}
