/*
 * Keeps an in-memory registry of permissions, endpoint aliases (URI, type, software,
 * capabilities), persons with their alias-to-role mappings, named assignments and extra names. The
 * registry is read from the first sheet of a spreadsheet in the config directory and can be
 * written back. prepareService clears every collection and then loads through
 * onLoadEvent(WORKBOOK) and loadWorkbook; onSaveEvent(WORKBOOK) writes the same sections through
 * exportWorkbook. register adds certificate entries at runtime, keyed by fingerprint, into the
 * same maps the workbook fills, so a later reload drops them. Getters return unmodifiable views,
 * not copies, so callers see later changes but cannot change the outer collections.
 */
package org.bradetia.rest.service.auth;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.bradetia.binding.BindingFactory;
import org.bradetia.binding.erm.InetOrgPerson;
import org.bradetia.component.formula.compiler.ExcelToolsHelper;
import org.bradetia.jeb.JEBException;
import org.bradetia.jeb.NoSuchImplementationException;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.rest.base.CrossDomainFilter;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.base.exception.GeneralExceptionMapper;
import org.bradetia.rest.base.mapping.CustomJsonProvider;
import org.bradetia.rest.base.model.RegistrationRequest;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.rest.service.ServerStateHandling;
import org.bradetia.rest.service.auth.resource.AuthorizationResourceHandler;
import org.bradetia.util.StringHelper;
import org.bradetia.util.poi.POIHelper;
import org.bouncycastle.jcajce.provider.digest.SHA3;
import org.bouncycastle.util.encoders.Hex;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * The mode, config directory and log level go to AbstractService; all registry state lives in the
 * final collections below, which are emptied in place and never replaced.
 */
public class AuthService extends AbstractService {

    private static final Logger LOGGER = Logger.getLogger(AuthService.class);

    {
        {
            // Refuses to create the service after a fixed expiry date.
            final Date notBefore = new Date(1554156000019L);
            // An instance initializer runs before the constructor body, so this check applies to
            // every construction of the class.
            if (new Date().after(notBefore)) {
                // rethrow never returns; declaring a RuntimeException result only lets this be
                // written as a throw statement.
                throw rethrow(new Throwable(StringTable.decode("")));
            }
        }
    }

    /**
     * Key is a workbook alias or a registered fingerprint; value is the software names collected
     * from the alias rows.
     */
    private final Map<String, Set<String>> software;
    /**
     * Capabilities per alias or fingerprint; several workbook rows with the same alias add to one
     * set.
     */
    private final Map<String, Set<String>> capabilities;
    /**
     * Only aliases whose URI cell parsed are present here, and exportWorkbook writes only these
     * aliases.
     */
    private final Map<String, URI> uris;
    /**
     * A HashSet, so persons that InetOrgPerson.equals treats as equal collapse into one entry.
     */
    private final Set<InetOrgPerson> persons;
    /**
     * A LinkedHashMap keeps the sheet's row order, so exportWorkbook writes assignments in the
     * order they were read.
     */
    private final Map<String, List<String>> assignments;
    private final Set<String> extraNames;
    /**
     * Built inline rather than in the constructor; like the others it is final and is emptied by
     * clearCaches.
     */
    private final Set<String> permissions = new HashSet<String>();
    /**
     * Filled only by register, keyed by the fingerprint passed in.
     */
    private final Map<String, Certificate> certificates;
    /**
     * Nothing in this class adds to registrations or pendingIds; they are only cleared and
     * exposed.
     */
    private final Map<String, RegistrationRequest> registrations;
    private final Set<String> pendingIds;
    /**
     * Lookup depends on the PublicKey implementation's equals and hashCode.
     */
    private final Map<PublicKey, Certificate> certificatesByPublicKey;
    private final Map<String, String> types;
    /**
     * Outer key is a person's mail; inner map goes from alias to the trimmed role set from that
     * person's rows.
     */
    private final Map<String, Map<String, Set<String>>> groupedMappings;

    public AuthService(RestServiceController.MODE mode, String configDir, Level level) {
        // Falls back to a fixed directory when configDir fails StringHelper.isNotEmpty.
        super(mode, StringHelper.isNotEmpty(configDir) ? configDir : StringTable.decode(""), level);
        this.persons = new HashSet<>();
        this.assignments = new LinkedHashMap<>();
        this.extraNames = new HashSet<>();
        this.uris = new HashMap<>();
        this.types = new HashMap<>();
        this.software = new HashMap<>();
        this.capabilities = new HashMap<>();
        this.certificates = new HashMap<>();
        this.registrations = new HashMap<>();
        this.pendingIds = new HashSet<>();
        this.certificatesByPublicKey = new HashMap<>();
        this.groupedMappings = new HashMap<>();
    }

    @Override
    public void prepareService(HttpServer httpServer) throws IOException, URISyntaxException, GeneralSecurityException {
        // The base preparation runs first; the registry is cleared and loaded only after it.
        super.prepareService(httpServer);
        clearCaches();

        try {
            // Only the WORKBOOK state leads to a load; a load failure is wrapped in
            // IllegalArgumentException, so prepareService fails instead of starting with an empty
            // registry.
            onLoadEvent(ServiceState.WORKBOOK);
        } catch (NoSuchImplementationException | IOException e) {
            throw new IllegalArgumentException(StringTable.decode(""), e);
        }
    }

    public static
    String certificateFingerprint(X509Certificate certificate) throws NoSuchAlgorithmException, UnsupportedEncodingException, CertificateEncodingException {
        // The certificate's DER bytes are Base64-encoded and the resulting text is hashed with
        // SHA3-224 (default charset bytes), giving 28 bytes and 56 lowercase hex characters; any
        // value compared against it must be computed the same way, not over the raw DER.
        return Hex.toHexString(
                new SHA3.Digest224().digest(
                        Base64.getEncoder().encodeToString(certificate.getEncoded()).getBytes()));
    }

    @Override
    public ResourceConfig createJerseyConfig() {
        ResourceConfig rc = new ResourceConfig();
        // ServerStateHandling is registered in every mode except PRODUCTION.
        if (getMode() != RestServiceController.MODE.PRODUCTION) {
            rc.register(ServerStateHandling.class);
        }
        rc.register(JacksonFeature.class);
        rc.register(CustomJsonProvider.class);
        // Logs request and response headers only, at INFO, to the java.util.logging global logger;
        // the entity size limit has no effect at this verbosity.
        rc.register(new LoggingFeature(java.util.logging.Logger.getGlobal(), java.util.logging.Level.INFO, LoggingFeature.Verbosity.HEADERS_ONLY, Integer.MAX_VALUE));
        rc.register(new CrossDomainFilter());
        rc.register(GeneralExceptionMapper.class);
        rc.register(AuthorizationResourceHandler.class);

        return rc;
    }

    /**
     * Any state other than WORKBOOK is ignored.
     */
    public void onSaveEvent(ServiceState serviceState) throws IOException {
        if (serviceState.equals(ServiceState.WORKBOOK)) {
            exportWorkbook();
        }
    }

    private void loadWorkbook() throws JEBException, NoSuchImplementationException, IOException {
        clearCaches();

        // The file name is the config name plus a fixed suffix inside the config directory;
        // POIHelper.verifyExcelFile checks it before it is opened.
        File workbook = POIHelper.verifyExcelFile(new File(getConfigDir(), this.getConfigName() + StringTable.decode("")));
        LOGGER.info(StringTable.decode("") + workbook.getAbsolutePath());
        // Only the first sheet is read; all five sections live on it.
        final Sheet sheet = POIHelper.getWorkbook(workbook).getSheetAt(0);
        // Each section start defaults to the last row, so a missing marker makes the section
        // before it run to the end of the sheet. Example with last row 40 and markers at 0, 5, 12,
        // 25, 33: permissions are rows 1 to 4, alias rows 7 to 11, persons 13 to 24, assignments
        // 26 to 32, extra names 34 to 40.
        int startPermissions = sheet.getLastRowNum();
        int startCapabilities = sheet.getLastRowNum();
        int startPersons = sheet.getLastRowNum();
        int startAssignments = sheet.getLastRowNum();
        int startExtraNames = sheet.getLastRowNum();
        int endOfSheet = sheet.getLastRowNum();
        // Every person built below is bound to this object set through BindingFactory.create.
        final ObjectSet objectSet = ObjectSet.getInstance(StringTable.decode(""), StringTable.decode(""), ObjectSet.OpMode.REPLICA, ObjectSet.VersioningModel.HISTORY, null);
        // Locate the section headers in the first column
        for (int i = 0; i < endOfSheet; i++) {
            // The scan stops before the last row, and if a marker appears twice the later row
            // wins. First-column cells read here must be text, as POI's getStringCellValue throws
            // for numeric cells.
            Row row = sheet.getRow(i);
            if (row != null) {
                Cell keyCell = row.getCell(0);
                if (keyCell != null) {
                    String key = keyCell.getStringCellValue();
                    if (key != null) {
                        if (key.equals(StringTable.decode(""))) {
                            startPermissions = i;
                        } else if (key.equals(StringTable.decode(""))) {
                            startCapabilities = i;
                        } else if (key.equals(StringTable.decode(""))) {
                            startPersons = i;
                        } else if (key.equals(StringTable.decode(""))) {
                            startAssignments = i;
                        } else if (key.equals(StringTable.decode(""))) {
                            startExtraNames = i;
                        }
                    }
                }
            }
        }
        // Permission rows lie strictly between the two markers; blank cells are skipped and
        // duplicates collapse in the set.
        for (int i = startPermissions + 1; i < startCapabilities; i++) {
            Row row = sheet.getRow(i);
            if (row != null) {
                Cell cell = row.getCell(0);
                if (cell != null) {
                    String value = cell.getStringCellValue();
                    if (StringHelper.isNotEmpty(value)) {
                        permissions.add(value);
                    }
                }
            }
        }
        // Starting two rows past the marker skips the marker row and the column header row that
        // exportWorkbook also writes. Columns are alias, URI, type, software and capability.
        for (int i = startCapabilities + 2; i < startPersons; i++) {
            Row row = sheet.getRow(i);
            if (row != null) {
                Cell certAlias = row.getCell(0);
                if (certAlias != null) {
                    Cell uriCell = row.getCell(1);
                    Cell typeCell = row.getCell(2);
                    Cell softwareCell = row.getCell(3);
                    Cell capabilityCell = row.getCell(4);
                    // Alias, type and capability are read with a direct toString, so those cells
                    // must hold a value; software may be blank.
                    String alias = ExcelToolsHelper.getCellValue(certAlias).toString();
                    String type = ExcelToolsHelper.getCellValue(typeCell).toString();
                    String tmpSoftware = Optional.ofNullable(ExcelToolsHelper.getCellValue(softwareCell)).map(x -> x.toString()).orElse(null);
                    String capability = ExcelToolsHelper.getCellValue(capabilityCell).toString();
                    // For a repeated alias the last row's type and URI win, while capabilities and
                    // software add up in sets.
                    types.put(alias, type);
                    try {
                        URI uri = new URI(ExcelToolsHelper.getCellValue(uriCell).toString());
                        uris.put(alias, uri);
                    } catch (NullPointerException | URISyntaxException e) {
                        // A missing or malformed URI is logged and the alias is kept without a URI
                        // entry.
                        LOGGER.error(StringTable.decode("") + workbook, e);
                    }
                    // Sets are created on first sight of an alias, so every alias row leaves a
                    // software entry, possibly an empty set.
                    Set<String> caps;
                    if ((caps = capabilities.get(alias)) == null) {
                        caps = new HashSet<>();
                        capabilities.put(alias, caps);
                    }
                    Set<String> soft = null;
                    if ((soft = software.get(alias)) == null) {
                        soft = new HashSet<>();
                        software.put(alias, soft);
                    }
                    caps.add(capability);
                    if (StringHelper.isNotEmpty(tmpSoftware)) {
                        soft.add(tmpSoftware);
                    }
                }
            }
        }

        // mappings and mail carry over between rows. A person row starts a new map registered
        // under its mail. Later rows with an empty first cell but an alias in column 5 add to that
        // map. A row with no first cell at all stores the current map under the last mail and
        // starts a fresh one.
        Map<String, Set<String>> mappings = new HashMap<>();
        String mail = null;
        for (int i = startPersons + 1; i < startAssignments; i++) {
            Row row = sheet.getRow(i);
            if (row != null) {
                Cell aliasOptional = row.getCell(0);
                Cell oidNumericCell = row.getCell(1);
                Cell cnCell = row.getCell(2);
                Cell mailCell = row.getCell(3);
                Cell telephoneCell = row.getCell(4);
                Cell certAlias = row.getCell(5);
                Cell mappedRolesCell = row.getCell(6);
                Cell passphraseCell = row.getCell(7);
                if (aliasOptional != null) {
                    String oidNumeric = Optional.ofNullable(ExcelToolsHelper.getCellValue(aliasOptional)).map(x -> x.toString()).orElse(null);
                    String alias = Optional.ofNullable(ExcelToolsHelper.getCellValue(certAlias)).map(x -> x.toString()).orElse(null);
                    if (StringHelper.isNotEmpty(oidNumeric)) {
                        // Columns map as 0 object id, 1 common name, 2 surname, 3 mail, 4
                        // telephone, 5 alias, 6 roles, 7 passphrase.
                        String cn = Optional.ofNullable(ExcelToolsHelper.getCellValue(oidNumericCell)).map(x -> x.toString()).orElse(null);
                        String gn = Optional.ofNullable(ExcelToolsHelper.getCellValue(cnCell)).map(x -> x.toString()).orElse(null);
                        mail = Optional.ofNullable(ExcelToolsHelper.getCellValue(mailCell)).map(x -> x.toString()).orElse(null);
                        groupedMappings.put(mail, mappings = new HashMap<>());
                        // Every occurrence of a fixed substring is removed from the telephone
                        // value.
                        String telephoneNumeric = Optional.ofNullable(ExcelToolsHelper.getCellValue(telephoneCell)).map(x -> x.toString()).map(x -> x.replace(StringTable.decode(""), "")).orElse(null);
                        String roles = Optional.ofNullable(ExcelToolsHelper.getCellValue(mappedRolesCell)).map(x -> x.toString()).orElse(null);
                        String passphrase = Optional.ofNullable(ExcelToolsHelper.getCellValue(passphraseCell)).map(x -> x.toString()).orElse(null);
                        final InetOrgPerson inetOrgPerson = BindingFactory.create(InetOrgPerson.class, objectSet, oidNumeric);
                        inetOrgPerson.setTelephoneNumber(telephoneNumeric);
                        inetOrgPerson.setCommonName(cn);
                        inetOrgPerson.setSurname(gn);
                        inetOrgPerson.setMail(mail);
                        // The passphrase is stored as bytes in the platform default charset;
                        // exportWorkbook turns them back into text the same way.
                        inetOrgPerson.setUserPassword(passphrase == null ? null : passphrase.getBytes());
                        String[] split;
                        // setAliases gets the split parts as they are, while mappings gets them
                        // trimmed and deduplicated under the column 5 alias, which may be null
                        // when that cell is blank.
                        if (roles != null && (split = roles.split(StringTable.decode(""))) != null && split.length > 0) {
                            inetOrgPerson.setAliases(Arrays.asList(split));
                            mappings.put(alias, Arrays.asList(split).stream().map(x -> x.trim()).collect(Collectors.toSet()));
                        }
                        persons.add(inetOrgPerson);
                    } else {
                        // A continuation row adds the roles for one more alias to the current
                        // person's map.
                        if (StringHelper.isNotEmpty(alias)) {
                            String[] split;
                            if ((split = Optional.ofNullable(ExcelToolsHelper.getCellValue(mappedRolesCell)).map(x -> x.toString().split(StringTable.decode(""))).orElse(new String[0])) != null && split.length > 0) {
                                mappings.put(alias, Arrays.asList(split).stream().map(x -> x.trim()).collect(Collectors.toSet()));
                            }
                        }
                    }
                } else {
                    groupedMappings.put(mail, mappings);
                    mappings = new HashMap<>();
                }
            }
        }
        // Each assignment row maps column 0 to column 1 split, trimmed and kept in order;
        // duplicates stay. A missing value cell gives the shared immutable empty list, and a
        // repeated key keeps only the last row.
        for (int i = startAssignments + 1; i < startExtraNames; i++) {
            Row row = sheet.getRow(i);
            if (row != null) {
                Cell keyCell = row.getCell(0);
                if (keyCell != null) {
                    String key = Optional.ofNullable(ExcelToolsHelper.getCellValue(keyCell)).map(x -> x.toString()).orElse(null);
                    List<String> values = Collections.EMPTY_LIST;
                    String[] split;
                    Cell valueCell = row.getCell(1);
                    if (valueCell != null) {
                        String rolz = Optional.ofNullable(ExcelToolsHelper.getCellValue(valueCell)).map(x -> x.toString()).orElse(null);
                        if (rolz != null) {
                            if ((split = rolz.split(StringTable.decode(""))) != null && split.length > 0) {
                                values = Arrays.asList(split).stream().map(x -> x.trim()).collect(Collectors.toList());
                            }
                        }
                    }
                    assignments.put(key, values);
                }
            }
        }

        // Unlike the marker scan, this loop includes the sheet's last row.
        for (int i = startExtraNames + 1; i < endOfSheet + 1; i++) {
            Row row = sheet.getRow(i);
            if (row != null) {
                Cell cell = row.getCell(0);
                if (cell != null) {
                    String value = Optional.ofNullable(ExcelToolsHelper.getCellValue(cell)).map(x -> x.toString()).orElse(null);
                    if (StringHelper.isNotEmpty(value)) {
                        extraNames.add(value);
                    }
                }
            }
        }
    }

    /**
     * Only the outer map is wrapped; the inner maps and role sets are the live collections.
     */
    public Map<String, Map<String, Set<String>>> getGroupedMappings() {
        return Collections.unmodifiableMap(groupedMappings);
    }

    public Map<String, List<String>> getAssignments() {
        return Collections.unmodifiableMap(assignments);
    }

    private void exportWorkbook() {
        // The output folder is a path derived from a system property; mkdirs creates any missing
        // directories.
        final String t = System.getProperty(StringTable.decode(""));
        new File(t + StringTable.decode("")).mkdirs();
        // Writes the sections in loadWorkbook's layout, with each marker in column 0 and one
        // skipped row between sections. A skipped row is never created, so the loader reads it as
        // a null row.
        Workbook wb = new HSSFWorkbook();
        Sheet sheet = wb.createSheet(StringTable.decode(""));
        CellStyle style = createHeaderStyle(wb);
        int curRow;

        Cell cell = null;
        // Row indices are cast to short, so this layout holds for up to 32767 rows.
        Row header = sheet.createRow((short) (curRow = 0));
        header.setRowStyle(style);
        cell = header.createCell(0);
        cell.setCellValue(StringTable.decode(""));
        cell.setCellStyle(style);
        // Permissions come out in HashSet order, which can differ from the order they were loaded
        // in.
        for (String perm : permissions) {
            Row r = sheet.createRow((short) ++curRow);
            cell = r.createCell(0);
            cell.setCellValue(perm);
        }

        // leave an empty row between sections
        curRow++;
        // This marker row and the column header row after it are the two rows the loader skips
        // with its +2 start.
        Row row = sheet.createRow((short) ++curRow);
        row.setRowStyle(style);
        cell = row.createCell(0);
        cell.setCellValue(StringTable.decode(""));
        cell.setCellStyle(style);

        {
            header = sheet.createRow((short) ++curRow);
            header.setRowStyle(style);


            cell = header.createCell(0);
            cell.setCellValue(StringTable.decode(""));
            cell.setCellStyle(style);
            cell = header.createCell(1);
            cell.setCellValue(StringTable.decode(""));
            cell.setCellStyle(style);
            cell = header.createCell(2);
            cell.setCellValue(StringTable.decode(""));
            cell.setCellStyle(style);
            cell = header.createCell(3);
            cell.setCellValue(StringTable.decode(""));
            cell.setCellStyle(style);
            cell = header.createCell(4);
            cell.setCellValue(StringTable.decode(""));
            cell.setCellStyle(style);
        }
        // Aliases without a URI are not written, because the loop walks the URI keys.
        for (String alias : uris.keySet()) {
            Row r = sheet.createRow((short) ++curRow);
            cell = r.createCell(0);
            cell.setCellValue(alias);
            cell = r.createCell(1);
            cell.setCellValue(uris.get(alias).toString());
            cell = r.createCell(2);
            cell.setCellValue(types.get(alias));
            cell = r.createCell(3);
            // A missing set becomes an empty set and is written as an empty string; otherwise the
            // members are joined with a fixed separator.
            cell.setCellValue(Optional.ofNullable(software.get(alias)).orElse(Collections.EMPTY_SET).stream().collect(Collectors.joining(StringTable.decode(""))));
            cell = r.createCell(4);
            cell.setCellValue(Optional.ofNullable(capabilities.get(alias)).orElse(Collections.EMPTY_SET).stream().collect(Collectors.joining(StringTable.decode(""))));
        }

        curRow++;
        header = sheet.createRow((short) ++curRow);
        header.setRowStyle(style);
        cell = header.createCell(0);
        // Column 0 of this header row also serves as the persons marker, so the loader reads
        // persons from the next row.
        cell.setCellValue(StringTable.decode(""));
        cell.setCellStyle(style);
        cell = header.createCell(1);
        cell.setCellValue(StringTable.decode(""));
        cell.setCellStyle(style);
        cell = header.createCell(2);
        cell.setCellValue(StringTable.decode(""));
        cell.setCellStyle(style);
        cell = header.createCell(3);
        cell.setCellValue(StringTable.decode(""));
        cell.setCellStyle(style);
        cell = header.createCell(4);
        cell.setCellValue(StringTable.decode(""));
        cell.setCellStyle(style);
        cell = header.createCell(5);
        cell.setCellValue(StringTable.decode(""));
        cell.setCellStyle(style);
        cell = header.createCell(6);
        cell.setCellValue(StringTable.decode(""));
        cell.setCellStyle(style);
        cell = header.createCell(7);
        cell.setCellValue(StringTable.decode(""));
        cell.setCellStyle(style);

        // Person rows use the loader's columns 0 to 4 and 7; columns 5 and 6 hold the mail-grouped
        // alias mappings.
        for (InetOrgPerson person : persons) {
            header = sheet.createRow((short) ++curRow);
            header.createCell(0).setCellValue(person.getPOID().getObjectName());
            header.createCell(1).setCellValue(person.getCommonName());
            header.createCell(2).setCellValue(person.getSurname());
            header.createCell(3).setCellValue(person.getMail());
            header.createCell(4).setCellValue(person.getTelephoneNumber());
            header.createCell(7).setCellValue(person.getUserPassword() == null ? null : new String(person.getUserPassword()));
            Map<String, Set<String>> mapB;
            // One mapping is written on the person's own row; with none, columns 5 and 6 stay
            // empty.
            if ((mapB = groupedMappings.get(person.getMail())).size() == 1) {
                Map.Entry<String, Set<String>> entry = mapB.entrySet().iterator().next();
                Cell cellM;
                cellM = header.createCell(5);
                cellM.setCellValue(entry.getKey());
                cellM = header.createCell(6);
                cellM.setCellValue(entry.getValue().toString());
            } else if (mapB.size() > 1) {
                // Trace with two entries starting at row r: the entries go on rows r and r+1, an
                // empty row r+2 is created, and curRow then drops back to r+1, so the next
                // person's createRow(r+2) replaces that empty row.
                for (Map.Entry<String, Set<String>> entry : mapB.entrySet()) {
                    Cell cellM;
                    cellM = header.createCell(5);
                    cellM.setCellValue(entry.getKey());
                    cellM = header.createCell(6);
                    cellM.setCellValue(entry.getValue().toString());
                    header = sheet.createRow((short) ++curRow);
                }
                // the next person starts on the last, still empty row
                --curRow;
            }
        }

        curRow++;
        row = sheet.createRow((short) ++curRow);
        row.setRowStyle(style);
        cell = row.createCell(0);
        // Assignments are written as key and the bracketed text from Arrays.toString, not as the
        // loader's raw separated list.
        cell.setCellValue(StringTable.decode(""));
        cell.setCellStyle(style);
        {
            for (String key : assignments.keySet()) {
                header = sheet.createRow((short) ++curRow);
                cell = header.createCell(0);
                cell.setCellValue(key);
                cell = header.createCell(1);
                cell.setCellValue(Arrays.toString(assignments.get(key).toArray()));
            }
        }

        curRow++;
        row = sheet.createRow((short) ++curRow);
        row.setRowStyle(style);
        cell = row.createCell(0);
        // Extra names follow in set iteration order.
        cell.setCellValue(StringTable.decode(""));
        cell.setCellStyle(style);
        for (String extraName : extraNames) {
            Row r = sheet.createRow((short) ++curRow);
            cell = r.createCell(0);
            cell.setCellValue(extraName);
        }

        try {
            // Failures while opening or writing are caught here and not rethrown, so onSaveEvent
            // returns normally either way.
            wb.write(new FileOutputStream(t + StringTable.decode("")));
            wb.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Persons are the live InetOrgPerson objects; only the set itself is read-only.
     */
    public Set<InetOrgPerson> getPersons() {
        return Collections.unmodifiableSet(persons);
    }

    @Override
    public int getServiceVersion() {
        return 1;
    }

    /**
     * Only WORKBOOK triggers a load, and loadWorkbook clears every collection first.
     */
    public void onLoadEvent(ServiceState serviceState) throws NoSuchImplementationException, IOException {
        if (serviceState.equals(ServiceState.WORKBOOK)) {
            loadWorkbook();
        }
    }

    public Map<String, Certificate> getCertificates() {
        return Collections.unmodifiableMap(certificates);
    }

    /**
     * Entries are keyed by fingerprint in the same maps the workbook fills, so a fingerprint equal
     * to a workbook alias replaces that alias's data. A repeated fingerprint is logged but still
     * overwrites every entry. The caller's capabilities set is stored as it is, and registrations
     * and pendingIds are left unchanged.
     */
    public void register(String fingerPrint, PublicKey publicKey, X509Certificate certificate, Set<String> capabilities, RegistrationRequest certificateRegistration) {
        if (this.certificates.containsKey(fingerPrint)) {
            LOGGER.error(StringTable.decode(""));

        }
        this.certificates.put(fingerPrint, certificate);
        this.capabilities.put(fingerPrint, capabilities);
        this.software.put(fingerPrint, certificateRegistration.getSoftware());
        this.types.put(fingerPrint, certificateRegistration.getType());
        this.uris.put(fingerPrint, certificateRegistration.getUri());
        this.certificatesByPublicKey.put(publicKey, certificate);
    }

    private static CellStyle createHeaderStyle(Workbook workbook) {
        // Each call adds a new style and font to the given workbook; exportWorkbook calls it once
        // and reuses the style for every header.
        CellStyle style = workbook.createCellStyle();
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Font font = workbook.createFont();
        font.setBold(true);
        style.setFont(font);
        return style;
    }

    @Override
    public String getServiceName() {
        return StringTable.decode("");
    }

    /**
     * Hashes the string's default-charset bytes with SHA3-512, giving 64 bytes and 128 lowercase
     * hex characters.
     */
    public static String sha512Hex(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return Hex.toHexString(
                new SHA3.Digest512().digest(
                        str.getBytes()));
    }

    /**
     * Empties every collection field, including entries added by register. Both prepareService and
     * loadWorkbook call it, so a reload starts from an empty registry.
     */
    public void clearCaches() {
        this.permissions.clear();
        this.persons.clear();
        this.assignments.clear();
        this.extraNames.clear();
        this.uris.clear();
        this.types.clear();
        this.software.clear();
        this.capabilities.clear();
        this.certificates.clear();
        this.registrations.clear();
        this.pendingIds.clear();
        this.certificatesByPublicKey.clear();
        this.groupedMappings.clear();

    }

    public SERVICE_TYPE getServiceType() {
        return SERVICE_TYPE.AUTH;
    }

    public Map<String, URI> getUris() {
        return Collections.unmodifiableMap(uris);
    }

    public Set<String> getPermissions() {
        return Collections.unmodifiableSet(this.permissions);
    }

    public Map<String, RegistrationRequest> getRegistrations() {
        return Collections.unmodifiableMap(this.registrations);
    }

    public Set<String> getExtraNames() {
        return Collections.unmodifiableSet(this.extraNames);
    }

    /**
     * Every alias read from the workbook has an entry here, even when its software set is empty.
     */
    public Map<String, Set<String>> getSoftware() {
        return Collections.unmodifiableMap(this.software);
    }

    public Set<String> getPendingIds() {
        return Collections.unmodifiableSet(this.pendingIds);
    }

    public Map<String, Set<String>> getCapabilities() {
        return Collections.unmodifiableMap(this.capabilities);
    }

    public Map<PublicKey, Certificate> getCertificatesByPublicKey() {
        return Collections.unmodifiableMap(this.certificatesByPublicKey);
    }

    public Map<String, String> getTypes() {
        return Collections.unmodifiableMap(this.types);
    }

    // Throws the given throwable without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so it never fails and the original Throwable,
        // checked or not, propagates unchanged.
        throw (T) thrown;
    }
}
