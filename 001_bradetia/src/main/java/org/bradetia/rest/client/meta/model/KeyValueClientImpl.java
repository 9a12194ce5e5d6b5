/*
 * Client-side key/value entry with a mutable key, value and type exposed through plain accessors.
 * of() reuses the entry found in the parent under the POID's name, or otherwise creates one. A new
 * entry registers with the parent, and its constructor fails once the current time is past a fixed
 * instant.
 */
package org.bradetia.rest.client.meta.model;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.ValueType;

public class KeyValueClientImpl extends ErmObjectStub implements KeyValue {
    private String     value;
    private String key;
    private ValueType type;
    private static final Logger log = Logger.getLogger(KeyValueClientImpl.class);

    @Override
    public String getValue() {
        return value;
    }



    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public ValueType getTypeX() {
        return type;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }



    private final ProcessModelClientImpl processModel;

    private KeyValueClientImpl(ProcessModelClientImpl parent, POID key) {
        // The entry's own POID copies the RCID, name and version of the given POID but uses the
        // KeyValue type.
        super(new POID(key.getRCID(), KeyValue.class, key.getName(), key.getVersion()));
        try {
            this.processModel = parent;
            // The entry is added to the parent before the time check runs, so it stays registered
            // even if the check then throws.
            parent.addKeyValue(this);
            // license expiry check
            Date expDate = new Date(1585778400628L);
            if(new Date().after(expDate))
                throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static KeyValueClientImpl lookup(ProcessModelClientImpl parent, String uid) {
        KeyValueClientImpl found = (KeyValueClientImpl)parent.getActivity(uid);
        return found;
    }

    @Override
    public void setTypeX(ValueType valueType) {
        this.type = valueType;

    }

    public static KeyValueClientImpl of(ProcessModelClientImpl parent, POID key) {
        KeyValueClientImpl found;
        // Entries are matched only by the POID's name. A different RCID or version with the same
        // name returns the existing entry unchanged.
        if((found = lookup(parent, key.getName())) == null)
            found = new KeyValueClientImpl(parent, key);
        return found;
    }

    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
