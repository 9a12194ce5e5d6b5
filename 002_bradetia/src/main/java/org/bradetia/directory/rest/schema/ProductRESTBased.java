/*
 * Represents a product as an information-object entry inside a context, taking its context and
 * stored object version from the caller and passing both unchanged to
 * InformationObjectEntryRESTBased.
 */
package org.bradetia.directory.rest.schema;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.schema.Product;
import org.bradetia.rest.model.data.DbObjectVersion;

public class ProductRESTBased extends InformationObjectEntryRESTBased implements Product {

    private static final Logger log = Logger.getLogger(ProductRESTBased.class);

    /**
     * Entries like this are what ProjectRESTBased collects and caches by POID when it lists
     * products.
     */
    public ProductRESTBased(ContextRESTBased context, DbObjectVersion entry) {
        super(context, entry);
    }

    @Override
    public POID getBaseline() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setBaseline(POID baselinePOID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setBaseline(Product baselineEntry) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
