/*
 * Links a source and a target activity, each settable directly, by its POID, or via another
 * object's POID and a reference path; it also holds a condition string and a read-only owning
 * process.
 */
package org.bradetia.binding.erm;

import org.bradetia.binding.POID;

/** Transition between two activities of a process. */
public interface Transition extends InformationObject
{
    ActivityTemplate getFrom();

    void setFrom( ActivityTemplate from );

    void setFrom( POID<? extends ActivityTemplate> fromPOID );

    void setFrom( POID viaPOID, String refPath );

    ActivityTemplate getTo();

    void setTo( ActivityTemplate to );

    void setTo( POID<? extends ActivityTemplate> toPOID );

    void setTo( POID viaPOID, String refPath );

    String getCondition();

    void setCondition( String condition );

    Process getProcess();
}
