package org.bradetia.binding.erm;

/** ERM EvaluationResult. */
public interface EvaluationResult extends InformationObject
{
}
