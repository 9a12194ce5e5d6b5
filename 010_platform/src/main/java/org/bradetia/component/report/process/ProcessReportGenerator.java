/*
 * Builds an AsciiDoc report on a process template in one pass. generateReport gathers the process
 * and all of its sub-activities into one list. It writes a level-one title and the optional
 * description, then one level-two section for each requested Sections value, always in the order
 * activities, parameters, participants, transitions. Each section is a bullet list followed by a
 * blank line. The two private helpers format parameter lines and transition endpoints, and the
 * finished text is wrapped in a ProcessReport.
 */
package org.bradetia.component.report.process;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.Participant;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.Transition;
import org.bradetia.wrapper.erm.toolbox.ProcessTemplateToolBox;

/** Writes a report (AsciiDoc) on a process template: its activities, parameters, participants and transitions. */
public final class ProcessReportGenerator
{
    /** The parts a report can contain. */
    public enum Sections
    {
        ACTIVITIES, PARAMETERS, PARTICIPANTS, TRANSITIONS
    }

    private ProcessReportGenerator()
    {
    }

    /** Generates the report; a null title takes the process's common name. */
    public static ProcessReport generateReport(ProcessTemplate process, String title, Set<Sections> sections)
    {
        // The process itself sits at index 0, followed by its sub-activities; only the activities
        // section skips it, while parameters, participants and transitions also cover the
        // process's own data.
        List<ActivityTemplate> activities = new ArrayList<>();
        activities.add(process);
        activities.addAll(ProcessTemplateToolBox.getAllSubActivities(process));
        StringBuilder doc = new StringBuilder();
        doc.append("= ").append(title != null ? title : process.getCommonName()).append("\n\n");
        if (process.getDescription() != null)
        {
            doc.append(process.getDescription()).append("\n\n");
        }
        if (sections.contains(Sections.ACTIVITIES))
        {
            doc.append("== Activities\n\n");
            // With no sub-activities the list has one element, so subList(1, 1) is empty and the
            // section holds only its heading.
            for (ActivityTemplate a : activities.subList(1, activities.size()))
            {
                doc.append("* ").append(a.getCommonName()).append(a.getDescription() == null ? "" : ": " + a.getDescription()).append('\n');
            }
            doc.append('\n');
        }
        if (sections.contains(Sections.PARAMETERS))
        {
            doc.append("== Parameters\n\n");
            for (ActivityTemplate a : activities)
            {
                // Lists an activity's inputs, then outputs, then control parameters; for example,
                // input key "doc" with value "x" on activity "Check" gives "* Check (input): doc =
                // x".
                parameters(doc, a, "input", a.getInputs());
                parameters(doc, a, "output", a.getOutputs());
                parameters(doc, a, "control", a.getParameters());
            }
            doc.append('\n');
        }
        if (sections.contains(Sections.PARTICIPANTS))
        {
            doc.append("== Participants\n\n");
            for (ActivityTemplate a : activities)
            {
                // A null participant collection counts as empty, so it writes no lines instead of
                // failing.
                for (Participant p : CollectionUtils.emptyIfNull(a.getParticipants()))
                {
                    doc.append("* ").append(a.getCommonName()).append(": ").append(p.getCommonName()).append('\n');
                }
            }
            doc.append('\n');
        }
        if (sections.contains(Sections.TRANSITIONS))
        {
            doc.append("== Transitions\n\n");
            for (ActivityTemplate a : activities)
            {
                // Transitions are read from every process template in the list, including the top
                // process and any nested process templates among the sub-activities.
                if (a instanceof ProcessTemplate && ((ProcessTemplate) a).getTransitions() != null)
                {
                    for (Transition t : ((ProcessTemplate) a).getTransitions())
                    {
                        // Writes lines such as "* A -> B [ok]"; the bracketed part is left out
                        // when there is no condition, and a null endpoint prints as "?".
                        doc.append("* ").append(name(t.getFrom())).append(" -> ").append(name(t.getTo()))
                                .append(t.getCondition() == null ? "" : " [" + t.getCondition() + "]").append('\n');
                    }
                }
            }
            doc.append('\n');
        }
        return new ProcessReport(doc.toString());
    }

    private static void parameters(StringBuilder doc, ActivityTemplate a, String kind, ParameterSet set)
    {
        // A missing set or parameter list writes nothing for that kind.
        if (set == null || set.getParameters() == null)
        {
            return;
        }
        for (KeyValue kv : set.getParameters())
        {
            doc.append("* ").append(a.getCommonName()).append(" (").append(kind).append("): ").append(kv.getKey())
                    .append(kv.getValue() == null ? "" : " = " + kv.getValue()).append('\n');
        }
    }

    private static String name(ActivityTemplate a)
    {
        return a == null ? "?" : a.getCommonName();
    }
}
