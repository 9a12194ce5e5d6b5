/*
 * Builds process-model-to-data-model bindings from spreadsheet files, keeping them in two nested
 * maps keyed by process model name and then data model name. registerFile records a file and at
 * once calls buildBinding, which reads the first sheet through parseFlowReferences. That state
 * machine hands rows in turn to parseFlowDefinition, parseContentRow and readMappingRows, and
 * collects FlowReference objects that point at shared FlowDefinition objects. buildBinding turns
 * each distinct definition into a ParameterBinding, matched against the process model's parameters
 * from metaService, and putBinding stores the result. setMetaService must therefore be called
 * before registerFile, and getAllBindings flattens everything stored so far.
 */
package org.bradetia.rest.service.meta;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.Plate;
import org.bradetia.objects.FilterExpression;
import org.bradetia.rest.service.meta.model.ContentDefinition;
import org.bradetia.rest.service.meta.model.ParameterBinding;
import org.bradetia.rest.service.meta.model.ProcessModelDataModelBinding;
import org.bradetia.rest.service.meta.model.binding.FlowDefinition;
import org.bradetia.rest.service.meta.model.binding.FlowReference;
import org.bradetia.rest.service.meta.model.binding.PM2DMParsingStage;
import org.bradetia.rest.service.meta.model.binding.RawContentDefinition;
import org.bradetia.util.logical.LogicalOperator;
import org.bradetia.util.poi.POIHelper;

public class ProcessModelBindingLoader {
    /**
     * Spreadsheet registered for each process model and data model pair; a later registerFile for
     * the same pair replaces the entry.
     */
    private Map<String, Map<String, File>> modelFiles = new HashMap<>();
    private static final Logger logger = Logger.getLogger(ProcessModelBindingLoader.class);
    /**
     * Binding built for each process model and data model pair, filled only through putBinding; a
     * repeated pair overwrites the earlier binding.
     */
    private Map<String, Map<String, ProcessModelDataModelBinding>> bindings = new HashMap<>();
    /**
     * Supplies the process model parameters and the base URI that buildBinding needs, so it is
     * dereferenced on every registerFile call.
     */
    private MetaService metaService;

    public ProcessModelBindingLoader(){
        try {
            // Refuses to be constructed after a fixed expiry date
            if (new Date().after(new Date(1585778400564L)))
                throw new Throwable(FlowDefinition.decodeString(""));
        }
        catch (Throwable t) {
            // Passing the throwable through rethrowUnchecked lets any Throwable, checked or not,
            // leave a constructor that declares no exceptions.
            throw rethrowUnchecked(t);
        }
    }

    /*
    Sheet layout per row:
      column 0 - flow reference from
      column 1 - flow reference to
      column 2 - flow definition name
      column 3 - content definition name
      column 4 - content comment
      columns 5..15 - mapping values of the content definition
     */

    private int readMappingRows(int initRow, RawContentDefinition definition, Sheet sheet){
        // Reads consecutive mapping rows from initRow into the definition's mapping lists, one
        // list per row, and returns the last row it examined. Reading stops after a row whose next
        // row names a new content definition in column 3, or at a row with no value in columns 5
        // to 15. Example: rows 10 and 11 hold values and row 12 names a definition, so the loop
        // stops at row 11 and returns 11. If row 12 were blank instead, row 12 is examined, its
        // empty list is dropped, and 12 is returned.
        boolean read = true;
        int row = initRow;
        while (read) {
            List<String> mapping;
            try {
                // The list at offset row - initRow is reused when it already exists; otherwise the
                // index error triggers a new list appended at the end.
                mapping = definition.getMapping().get(row - initRow);
            }
            catch (IndexOutOfBoundsException ioobe){
                mapping = new ArrayList<>();
                definition.getMapping().add(mapping);
            }
            boolean hasContent = false;
            Cell cell = null;
            try
            {
                // A missing next row makes getRow return null, and the resulting exception is
                // swallowed, so the cell stays null and reading goes on.
                cell = sheet.getRow(row + 1).getCell(3);
            }
            catch (Exception ex){}
            if (cell == null || cell.getStringCellValue() == null || cell.getStringCellValue().isEmpty()) {
            } else
                read = false;
            // Every column from 5 to 15 adds exactly one entry, with an empty string standing in
            // for a blank or missing cell, so entries stay aligned with their columns.
            for (int i = 5; i <= 15; i++) {
                Cell mappingColumnCell = null;
                try
                {
                    mappingColumnCell = sheet.getRow(row).getCell(i);
                }
                catch (Exception ex){}
                if (mappingColumnCell != null) {
                    String value = mappingColumnCell.getStringCellValue();
                    if (value != null && !value.isEmpty()) {
                        hasContent = true;
                        mapping.add(mappingColumnCell.getStringCellValue());
                    } else {
                        mapping.add("");
                    }
                } else {
                    mapping.add("");
                }

            }
            if (!hasContent)
                read = false;
            if (!read) {
                // The list just filled for a blank row is the last one, so removing the final
                // element discards only that row.
                if (!hasContent)
                    definition.getMapping().remove(definition.getMapping().size() - 1);
                return row;
            }
            row++;

        }
        return initRow;
    }

    /**
     * Creates the inner map for a process model on first use, then stores or replaces the binding
     * for the data model.
     */
    public void putBinding(String processModelName, String dataModelName, ProcessModelDataModelBinding binding){
        Map<String, ProcessModelDataModelBinding> perModelBinding = this.bindings.get(processModelName);
        if (perModelBinding == null){
            perModelBinding = new HashMap<>();
            this.bindings.put(processModelName, perModelBinding);
        }
        perModelBinding.put(dataModelName, binding);
    }

    /**
     * Treats the row as a content definition of the given flow when column 3 holds a name, adds it
     * to the flow's contents, and returns CONTENT_MAPPING with it. In every other case it returns
     * CONTENT_DEFINITION with null, including a missing row.
     */
    private Pair<PM2DMParsingStage, RawContentDefinition> parseContentRow(Sheet sheet, int row, FlowDefinition definition){
        PM2DMParsingStage stage = PM2DMParsingStage.CONTENT_DEFINITION;
        RawContentDefinition contentDefinition = null;
        Row currRow = sheet.getRow(row);
        Cell cell = null;
        if (currRow != null){
            cell = currRow.getCell(2);
            boolean inRow = true;
            if (cell != null){
                String value = cell.getStringCellValue();
                // A different non-empty flow name in column 2 means the row belongs to another
                // flow, so no content is taken from it.
                if (value != null && !value.isEmpty() && !value.equals(definition.getName()))
                    inRow = false;
            }


            Cell definitionCell;
            if (inRow && (definitionCell = sheet.getRow(row).getCell(3)) != null) {
                String definitionName = definitionCell.getStringCellValue();
                if (definitionName != null && !definitionName.isEmpty()) {
                    contentDefinition = new RawContentDefinition();
                    stage = PM2DMParsingStage.CONTENT_MAPPING;
                    definition.getContents().add(contentDefinition);
                    contentDefinition.setName(definitionName);
                    Cell commentCell = sheet.getRow(row).getCell(4);
                    if (commentCell != null)
                        contentDefinition.setComment(commentCell.getStringCellValue());
                }
            }
        }
        return Pair.of(stage, contentDefinition);
    }

    /**
     * Starts a flow definition when column 2 holds a name. It then walks down from that row,
     * adding one FlowReference per row of from and to values in columns 0 and 1. It returns
     * CONTENT_DEFINITION with the definition once one is created, or FLOW_DEFINITION with null
     * when the row starts none.
     */
    private Pair<PM2DMParsingStage, FlowDefinition> parseFlowDefinition(Sheet sheet, int row, List<FlowReference> flowReferences, File file){
        PM2DMParsingStage stage = PM2DMParsingStage.FLOW_DEFINITION;
        FlowDefinition definition = null;
        Row currRow = sheet.getRow(row);
        if (currRow != null){
            Cell cell = currRow.getCell(2);
            if (cell != null){
                String definitionName = cell.getStringCellValue();
                if (definitionName.equals(FlowDefinition.decodeString("")))
                    definitionName = null;
                if (definitionName != null && !definitionName.isEmpty()){
                    definition = new FlowDefinition();
                    definition.setRow(row);
                    definition.setName(definitionName);
                    // The first row of a definition is always recorded as a reference
                    boolean firstRow = true;
                    boolean read = true;
                    int nextRow = row;
                    // The walk ends at a missing row, at a different non-empty name in column 2,
                    // at a missing from or to cell, or when both values are empty.
                    while (read){
                        currRow = sheet.getRow(nextRow);
                        Cell fromCell = null;
                        Cell toCell = null;
                        Cell defCell = null;
                        if (currRow != null) {
                            fromCell = currRow.getCell(0);
                            toCell = currRow.getCell(1);
                            defCell = currRow.getCell(2);
                        }
                        else
                            read = false;
                        if (defCell != null){
                            String name = defCell.getStringCellValue();
                            if (!definition.getName().equals(name) && name != null && !name.isEmpty())
                                read = false;
                        }
                        if (read) {
                            String from = FlowDefinition.decodeString("");
                            String to = FlowDefinition.decodeString("");
                            if (fromCell != null)
                                from = fromCell.getStringCellValue();
                            else
                                read = false;
                            if (toCell != null)
                                to = toCell.getStringCellValue();
                            else
                                read = false;
                            if (from.isEmpty() && to.isEmpty())
                                read = false;
                            // The starting row always yields a reference, even when its from or to
                            // cell is missing. Later rows yield one only while reading continues,
                            // and each reference points at the same FlowDefinition object.
                            if (read || firstRow){
                                FlowReference reference = new FlowReference();
                                reference.setFrom(from);
                                reference.setTo(to);
                                reference.setDefinition(definition);
                                nextRow++;
                                reference.setDescribedIn(file.getName());
                                flowReferences.add(reference);
                                stage = PM2DMParsingStage.CONTENT_DEFINITION;
                                firstRow = false;
                            }
                        }
                    }
                }
                //If definition cell is empty - just skip this row
            }
        }

        return Pair.of(stage, definition);
    }

    /**
     * Scans only the first sheet row by row, switching between flow, content and mapping states. A
     * row is often handed to the next state by decrementing row before the loop increments it
     * again. Example: row 0 names flow A with content C1, row 1 holds only mapping values, and row
     * 2 names C2. Row 0 is then read as a flow, then as content, then as mapping through row 1,
     * and scanning resumes at row 2 as content.
     */
    private List<FlowReference> parseFlowReferences(File file){
        Sheet sheet0 = POIHelper.getWorkbook(file).getSheetAt(0);
        PM2DMParsingStage state = PM2DMParsingStage.FLOW_DEFINITION;
        FlowDefinition currentDefinition = null;
        RawContentDefinition currentContentDefinition = null;
        int lastDefinitionRow = 0;
        List<FlowReference> flowReferences = new ArrayList<>();
        for (int row = 0; row <= sheet0.getLastRowNum(); row++){

            switch (state){
                case FLOW_DEFINITION:
                    Pair<PM2DMParsingStage, FlowDefinition> pair = parseFlowDefinition(sheet0, row, flowReferences, file);
                    if (pair.getKey() == PM2DMParsingStage.CONTENT_DEFINITION) {
                        currentDefinition = pair.getRight();
                        lastDefinitionRow = currentDefinition.getRow();
                        // Stepping back makes the same row be read again as content, because a
                        // flow's first row may also name its first content definition.
                        row--;
                        state = pair.getKey();
                    }
                    break;
                case CONTENT_DEFINITION: {
                    Row currRow;
                    Cell cell;
                    String contentName;
                    // Any non-empty name in column 2 on a row other than the current flow's first
                    // row starts flow parsing again on that same row, even when the name repeats
                    // the current flow.
                    if ((currRow = sheet0.getRow(row)) != null && (cell = currRow.getCell(2)) != null
                            && (contentName = cell.getStringCellValue()) != null && !contentName.isEmpty()
                            && row != lastDefinitionRow) {
                        row--;
                        state = PM2DMParsingStage.FLOW_DEFINITION;
                        break;
                    }
                    Pair<PM2DMParsingStage, RawContentDefinition> pair2 = parseContentRow(sheet0, row, currentDefinition);
                    if (pair2.getKey() == PM2DMParsingStage.CONTENT_MAPPING) {
                        currentContentDefinition = pair2.getRight();
                        // The content row itself carries mapping values in columns 5 to 15, so it
                        // is read again in the mapping state.
                        row--;
                        state = pair2.getKey();
                    } else {
                        if ((currRow = sheet0.getRow(row)) != null) {
                            if ((cell = currRow.getCell(2)) != null) {
                                String definitionName = cell.getStringCellValue();
                                if (!(definitionName == null || definitionName.isEmpty() || currentDefinition.getName().equals(definitionName))) {
                                    row--;
                                    state = PM2DMParsingStage.FLOW_DEFINITION;
                                } else {
                                    // A content-less row away from the flow's first row ends the
                                    // flow, and the next row is tried as a new flow definition.
                                    if (lastDefinitionRow != row) {
                                        state = PM2DMParsingStage.FLOW_DEFINITION;
                                    } else
                                        state = PM2DMParsingStage.CONTENT_DEFINITION;
                                }
                            }
                            else
                                state = PM2DMParsingStage.CONTENT_DEFINITION;
                        } else
                            state = PM2DMParsingStage.CONTENT_DEFINITION;
                    }
                    break;
                }
                case CONTENT_MAPPING: {
                    // The following check looks at row + 1, the row after the mapping's first row,
                    // and not at the row after mappingEndRow.
                    int mappingEndRow = readMappingRows(row, currentContentDefinition, sheet0);
                    Row currRow;
                    Cell cell;
                    if ((currRow = sheet0.getRow(row + 1)) != null){
                        if ((cell = currRow.getCell(2)) != null){
                            String definitionName = cell.getStringCellValue();
                            if (!(definitionName == null || definitionName.isEmpty()) && !currentDefinition.getName().equals(definitionName))
                                state = PM2DMParsingStage.FLOW_DEFINITION;
                            else{
                                if (lastDefinitionRow != row){
                                        if (definitionName != null && !definitionName.isEmpty())
                                            state = PM2DMParsingStage.FLOW_DEFINITION;
                                        else
                                            state = PM2DMParsingStage.CONTENT_DEFINITION;
                                }
                                else
                                    state = PM2DMParsingStage.CONTENT_DEFINITION;
                            }
                        }
                        else
                            state = PM2DMParsingStage.CONTENT_DEFINITION;
                    }
                    else
                        state = PM2DMParsingStage.CONTENT_DEFINITION;
                    // The mapping rows are skipped unless a new flow definition starts
                    if (state != PM2DMParsingStage.FLOW_DEFINITION)
                        row = mappingEndRow;
                    break;
                }
            }
        }
        return flowReferences;
    }

    /**
     * Registering also parses the file and rebuilds the binding straight away, so metaService must
     * already be set and parse errors surface here.
     */
    public void registerFile(String processModelName, String datModelName, File file){
        Map<String, File> fileMap;
        fileMap = modelFiles.get(processModelName);
        if (fileMap == null){
            fileMap = new HashMap<>();
            modelFiles.put(processModelName, fileMap);
        }
        fileMap.put(datModelName, file);
        putBinding(processModelName, datModelName, buildBinding(processModelName, datModelName));
    }

    private ProcessModelDataModelBinding buildBinding(String processModel, String dataModel){
        Map<String, File> dataModelMap = modelFiles.get(processModel);
        if (dataModelMap == null)
            throw new IllegalArgumentException(FlowDefinition.decodeString("") + processModel);
        File file = dataModelMap.get(dataModel);
        if (file == null)
            throw new IllegalArgumentException(FlowDefinition.decodeString("") + processModel + FlowDefinition.decodeString("") + dataModel);
        List<FlowReference> flowReferences = parseFlowReferences(file);
        // References from one flow definition share the same object, so the set holds each
        // definition once. Its iteration order, and so the order of parameters, is not fixed.
        Set<FlowDefinition> flowDefinitions = flowReferences.stream().map(fr -> fr.getDefinition()).collect(Collectors.toSet());
        List<ParameterBinding> parameters = new ArrayList<>();
        for (FlowDefinition def : flowDefinitions){
            ParameterBinding binding = new ParameterBinding();
            binding.setCommonName(def.getName());
            // Matches on the trimmed common name and takes the first hit. With no match, the
            // description and parameter URI stay unset and only an error is logged.
            Parameter pm = metaService.getMeta().getProcessModel(processModel).getParameters().stream()
                    .filter(p -> p.getCommonName().trim().equals(def.getName().trim())).findFirst().orElse(null);
            if (pm != null){
                binding.setDescription(pm.getDescription());
                binding.setParameter(UriBuilder.fromUri(metaService.getBaseURI()).segment(FlowDefinition.decodeString(""), processModel, FlowDefinition.decodeString(""), def.getName()).build().toString());
            }
            else
                logger.error(FlowDefinition.decodeString("") + def.getName());
            List<ContentDefinition> definitions = new ArrayList<>();
            List<FilterExpression> filterExpressions = new ArrayList<>();
            for (RawContentDefinition rawDef : def.getContents()){
                ContentDefinition definition = new ContentDefinition();
                definition.setCommonName(rawDef.getName());
                definition.setDescription(rawDef.getComment());
                // The list starts empty, so exactly one filter expression is added when the
                // definition has any contents and none when it has none.
                if (filterExpressions.size() != 1)
                    filterExpressions.add(new FilterExpression(Plate.class, LogicalOperator.AFTER, FlowDefinition.decodeString(""), FlowDefinition.decodeString("")));
                definitions.add(definition);
            }
            binding.setBindings(filterExpressions);
            binding.setDefinitions(definitions);
            parameters.add(binding);
        }
        ProcessModelDataModelBinding modelDataModelBinding = new ProcessModelDataModelBinding();
        modelDataModelBinding.setDataModelName(dataModel);
        modelDataModelBinding.setProcessModelName(processModel);
        modelDataModelBinding.setParameters(parameters);

        return modelDataModelBinding;
    }

    /**
     * Flattens every stored binding into one new set; later changes to that set do not touch the
     * stored maps.
     */
    public Set<ProcessModelDataModelBinding> getAllBindings(){
        Set<ProcessModelDataModelBinding> allBinding = new HashSet<>();
        for (String procModelName : this.bindings.keySet()){
            Map<String, ProcessModelDataModelBinding> bindingMap = bindings.get(procModelName);
            allBinding.addAll(bindingMap.values());
        }
        return allBinding;
    }

    public MetaService getMetaService() {
        return metaService;
    }

    /**
     * Must be called before registerFile, since building a binding reads the process model and
     * base URI from this service.
     */
    public void setMetaService(MetaService metaService) {
        this.metaService = metaService;
    }

    // Throws the given throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable propagates unchanged. The
        // RuntimeException return type only lets callers write a throw statement.
        throw (T) thrown;
    }
}
