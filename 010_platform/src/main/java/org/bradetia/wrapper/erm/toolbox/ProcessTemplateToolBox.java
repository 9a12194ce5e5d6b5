/*
 * Walks a process template's activities recursively and descends into every activity that is
 * itself a process template, keeping activities in first-seen order with duplicates dropped.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.ProcessTemplate;

/** Operations on process templates. */
public final class ProcessTemplateToolBox
{
    private ProcessTemplateToolBox()
    {
    }

    /** All activities below the process, depth first: its activities and those of its sub-processes. */
    public static List<ActivityTemplate> getAllSubActivities(ProcessTemplate process)
    {
        Set<ActivityTemplate> result = new LinkedHashSet<>();
        collect(process, result);
        return new ArrayList<>(result);
    }

    private static void collect(ProcessTemplate process, Set<ActivityTemplate> result)
    {
        if (process.getActivities() == null)
        {
            return;
        }
        for (ActivityTemplate a : process.getActivities())
        {
            // add returns false for an activity seen before, which stops repeats and endless
            // recursion on cyclic nesting; a process listing itself is skipped.
            if (a != process && result.add(a) && a instanceof ProcessTemplate)
            {
                collect((ProcessTemplate) a, result);
            }
        }
    }
}
