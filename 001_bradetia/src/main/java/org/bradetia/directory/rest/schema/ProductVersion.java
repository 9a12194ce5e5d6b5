/*
 * Wraps one object version within a RestContext as a Product entry, with no baseline support:
 * every baseline getter and setter throws UnsupportedOperationException. The constructor fails
 * with a Throwable, unchecked through SneakyThrows, once the current time is past a fixed instant.
 */
package org.bradetia.directory.rest.schema;

import java.util.Date;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.schema.Product;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbObjectVersion;

public class ProductVersion extends InformationObjectEntryImpl implements Product {
    private static final Logger LOG = Logger.getLogger(ProductVersion.class);

    @SneakyThrows
    public ProductVersion(RestContext parent, DbObjectVersion dbObjectVersion) {
        super(parent, dbObjectVersion);
        // LICENSE CHECK
        Date expiry = new Date(1585778400628L);
        if (new Date().after(expiry)) {
            throw new Throwable(RevocationRequest.decodeString(""));
        }
    }
    /**
     * Both setBaseline overloads and getBaseline reject every call, so callers must not rely on
     * baselines for these products.
     */
    public void setBaseline(Product baseline) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
}

    public POID getBaseline() {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public void setBaseline(POID baseline) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

}
