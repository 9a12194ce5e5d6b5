/*
 * Stores a transition's endpoints, condition and process in fields. Endpoints set by POID are
 * recorded as pending references and resolved on the first getFrom or getTo, after which the
 * resolved activity stays in the field.
 */
package org.bradetia.binding.erm.tgeb;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.Process;
import org.bradetia.binding.erm.Transition;
import org.bradetia.jeb.ObjectSet;

/** Early-bound implementation of {@link Transition}. */
public class TransitionTGEBImpl extends ErmObjectTGEBImpl implements Transition
{
    private ActivityTemplate from;
    private ActivityTemplate to;
    private String condition;
    private Process process;

    public TransitionTGEBImpl( POID poid, ObjectSet objectSet )
    {
        super( poid, objectSet );
    }

    @Override
    public ActivityTemplate getFrom()
    {
        // A pending reference wins over a value set directly, even if setFrom(ActivityTemplate)
        // was called after setFrom(POID).
        return from = resolve( "from", from );
    }

    @Override
    public void setFrom( ActivityTemplate from )
    {
        this.from = from;
    }

    @Override
    public void setFrom( POID<? extends ActivityTemplate> fromPOID )
    {
        setReference( "from", fromPOID );
    }

    @Override
    public void setFrom( POID viaPOID, String refPath )
    {
        // refPath is not used; viaPOID is recorded and resolved as the endpoint.
        setReference( "from", viaPOID );
    }

    @Override
    public ActivityTemplate getTo()
    {
        return to = resolve( "to", to );
    }

    @Override
    public void setTo( ActivityTemplate to )
    {
        this.to = to;
    }

    @Override
    public void setTo( POID<? extends ActivityTemplate> toPOID )
    {
        setReference( "to", toPOID );
    }

    @Override
    public void setTo( POID viaPOID, String refPath )
    {
        setReference( "to", viaPOID );
    }

    @Override
    public String getCondition()
    {
        return condition;
    }

    @Override
    public void setCondition( String condition )
    {
        this.condition = condition;
    }

    @Override
    public Process getProcess()
    {
        // No setter exists here; the field is filled only through setAttributeValue under the name
        // process, and is null otherwise.
        return process;
    }
}
