/*
 * Client-side IDEF flow bundle that is registered in a process model. of() returns the entry
 * already stored in the parent under the uid; otherwise it builds a new one, which adds itself to
 * the parent. The name is set to the uid, from and to start as null, and parameters starts empty,
 * and none of these methods change them afterwards. Condition, process and all setters throw
 * UnsupportedOperationException. The constructor also runs the same time check as the activity
 * proxy and rethrows any failure unchecked through sneakyThrow.
 */
package org.bradetia.rest.client.meta.model;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.meta.IdefActivity;
import org.bradetia.rest.model.meta.IdefFlowBundle;
import org.bradetia.rest.model.meta.ProcessModel;

public class IdefFlowBundleClientImpl extends ErmObjectStub implements IdefFlowBundle {
    private String             name;
    private IdefActivity from;
    private static final Logger log = Logger.getLogger(IdefFlowBundleClientImpl.class);


    public void setFrom(ActivityTemplate fromActivity) {
      throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }





    public void setCondition(String string) {
      throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }


    public org.bradetia.binding.erm.Process getProcess() {
      throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }


    public void setTo(POID<? extends ActivityTemplate> poid) {
      throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }


    @Override
    public String getName() {
        return name;
    }


    public void setTo(ActivityTemplate toActivity) {
      throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }


    @Override
    public String getCondition() {
      throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }



    @Override
    public IdefActivity getFrom() {
        return from;
    }


    private IdefActivity to;
    private Set<Parameter> parameters = Collections.EMPTY_SET;
    private final ProcessModel processModel;

    /**
     * The constructor is private so that creation goes through of(), which checks the parent
     * first. The identity POID is built from the requester id, the IdefFlowBundle type, the uid
     * and the version.
     */
    private IdefFlowBundleClientImpl(ProcessModelClientImpl parent, String requester_id, String uid, String version) {
        super(new POID(requester_id, IdefFlowBundle.class, uid, version));
        try {
            this.name = uid;
            this.from = null;
            this.to = null;

            this.processModel = parent;
            // Registration happens before the time check, so a bundle whose constructor then
            // throws has already been added to the parent.
            parent.addFlowBundle(this);
            // license expiry check
            Date expDate = new Date(1585778400628L);
            if(new Date().after(expDate))
                throw new Throwable(RevocationRequest.decodeString(""));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    public void setFrom(POID<? extends ActivityTemplate> poid) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public void setTo(POID poid, String none) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public static IdefFlowBundleClientImpl lookup(ProcessModelClientImpl parent, String uid) {
        // The cast applies to whatever getActivity returns for the uid. When nothing is stored,
        // the null passes the cast and lookup returns null.
        IdefFlowBundleClientImpl found = (IdefFlowBundleClientImpl)parent.getActivity(uid);
        return found;
    }

    @Override
    public IdefActivity getTo() {
        return to;
    }

    @Override
    public Set<Parameter> getParameters() {
        // Callers get a read-only view, so the shared empty default cannot be changed through this
        // getter.
        return Collections.unmodifiableSet(parameters);
    }

    public void setFrom(POID poid, String none) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public static IdefFlowBundleClientImpl of(ProcessModelClientImpl parent, String requester_id, String uid, String version) {
        IdefFlowBundleClientImpl found;
        // The lookup matches on uid alone. A second call of(p, "r2", "x", "2") after of(p, "r",
        // "x", "1") returns the first bundle, which keeps version "1".
        if((found = lookup(parent, uid)) == null)
            found = new IdefFlowBundleClientImpl(parent, requester_id, uid, version);
        return found;
    }

    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred at the call site as an unchecked type, so this erased cast rethrows the
        // original Throwable without wrapping it. The RuntimeException return type only lets
        // callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
