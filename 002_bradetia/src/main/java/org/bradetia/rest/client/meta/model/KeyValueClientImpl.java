/*
 * Holds a key, a value type and a value for a process model entry, with at most one instance per
 * matching name in a ProcessModelClientImpl. Its POID reuses the RCID, name and version of a
 * parameter's POID under the KeyValue type, and of looks up by that same name before constructing.
 */
package org.bradetia.rest.client.meta.model;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.ValueType;

public class KeyValueClientImpl extends ErmObjectStub implements KeyValue {

    static private final Logger log = Logger.getLogger(KeyValueClientImpl.class);
    private String key;
    private ValueType type;
    private String value;
    private final ProcessModelClientImpl processModel;

    private KeyValueClientImpl(ProcessModelClientImpl processModel, POID poidOfParameter) {
        // Only the type differs from the parameter's POID, so the key-value carries the
        // parameter's name.
        super(new POID<KeyValue>(poidOfParameter.getRCID(), KeyValue.class, poidOfParameter.getName(), poidOfParameter.getVersion()));
        this.processModel = processModel;
        // Registration lets later of calls reuse this instance; key, type and value stay null
        // until their setters run.
        processModel.addKeyValue(this);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public ValueType getTypeX() {
        return type;
    }

    @Override
    public void setTypeX(ValueType type) {
        this.type = type;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    static public KeyValueClientImpl lookup(ProcessModelClientImpl processModel, String id) {
        // Returns the first registered key-value whose getCommonName equals id, cast to this
        // class, or null.
        return (KeyValueClientImpl) processModel.getKeyValues().stream().filter(e -> e.getCommonName().equals(id)).findFirst().orElse(null);
    }

    // Returns the instance already registered under the POID's name, or creates and registers a new one.
    static public KeyValueClientImpl of(ProcessModelClientImpl processModel, POID paramPOID) {
        KeyValueClientImpl cachedKV = lookup(processModel, paramPOID.getName());
        if (cachedKV == null) {
            cachedKV = new KeyValueClientImpl(processModel, paramPOID);
        }
        return cachedKV;
    }
}
