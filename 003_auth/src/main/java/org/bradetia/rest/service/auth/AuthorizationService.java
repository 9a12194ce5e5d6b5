/*
 * Holds the authorization tables of a REST service in memory: users, contexts, roles with their
 * rights, rights, and endpoints with their URI, type, software, contexts and certificate. It loads
 * them from one spreadsheet sheet and writes them back in the same layout. prepareService clears
 * every table and reloads from the sheet, so each start replaces whatever register added at
 * runtime. The loader finds each section by its header text in column A and reads the rows between
 * one header and the next. The sections must therefore appear in the order the writer emits them:
 * contexts, endpoints, users, roles, rights. The getters return read-only views of the live
 * tables.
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
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.rest.base.CrossDomainFilter;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.base.exception.GeneralExceptionMapper;
import org.bradetia.rest.base.mapping.CustomJsonProvider;
import org.bradetia.rest.model.ca.RegistrationRequest;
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

public class AuthorizationService extends AbstractService {

	/**
	 * The registry key passed to getInstance joins a decoded prefix with the creation instant, so
	 * the key differs between instances created at different instants.
	 */
	private final ObjectSetRegistry objectSetRegistry=ObjectSetRegistry.getInstance(StringDecoder.decode("")+Instant.now());
	
	private final Set<InetOrgPerson> users;
	private final Set<String> rights;
	/**
	 * Maps a role name to its rights; a LinkedHashMap keeps sheet order, so saving writes roles
	 * back in the order they were loaded.
	 */
	private final Map<String, List<String>> roles;
	
	/**
	 * The five endpoint tables are keyed by endpoint ID; loading fills URI, type, software and
	 * context, and register also fills the certificate.
	 */
	private final Map<String, URI> endPointIDtoURI;
	private final Map<String, String> endPointIDtoType;
	private final Map<String, Set<String>> endPointIDtoSoftware;
	private final Map<String, Set<String>> endPointIDtoContext;
	private final Map<String,Certificate> endPointIDtoCertificate;
	
	/**
	 * Filled only by register, with the same certificate as endPointIDtoCertificate, keyed by the
	 * endpoint's public key.
	 */
	private final Map<PublicKey,Certificate> keyToCert;
	
	private final Map<String,RegistrationRequest> pendingRegistrationRequests;
	
	private final Set<String> administratorEmailAddresses;
	
	private final Set<String> contexts;
	
	private final static Logger LOGGER=Logger.getLogger(AuthorizationService.class);
	/**
	 * For each user mail, maps each context to the role set the user holds there; built from the
	 * user rows and their continuation rows.
	 */
	private final Map<String,Map<String,Set<String>>> userMailToContextToRoles;

	/**
	 * The view is backed by the live map, so later register or clearAllTables calls show through
	 * it.
	 */
	public Map<String, Certificate> getEndPointIDtoCertficate() {
		return Collections.unmodifiableMap(endPointIDtoCertificate);
	}

	/**
	 * A single bold, solid 25% grey style is created per workbook and shared by every header row
	 * and header cell.
	 */
	private static CellStyle createHeaderStyle(Workbook wb) {
		CellStyle cs = wb.createCellStyle();
		cs.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		Font f2 = wb.createFont();
		f2.setBold(true);
		cs.setFont(f2);

		return cs;
	}
	
	public Map<String, URI> getEndPointIDtoURI() {
		return Collections.unmodifiableMap(endPointIDtoURI);
	}

	/**
	 * Overwrites all entries for endPointID; a repeated ID only logs an error, and the earlier
	 * certificate's key stays in keyToCert. registrationRequest must be non-null because its
	 * getters are called.
	 */
	public void register(String endPointID,PublicKey publicKey,X509Certificate cert, Set<String> contexts2,RegistrationRequest registrationRequest) {
		if(endPointIDtoCertificate.containsKey(endPointID)) {
			LOGGER.error(StringDecoder.decode(""));
		}
		endPointIDtoCertificate.put(endPointID, cert);
		endPointIDtoContext.put(endPointID, contexts2);
		endPointIDtoSoftware.put(endPointID, registrationRequest.getSoftware());
		endPointIDtoType.put(endPointID, registrationRequest.getType());
		endPointIDtoURI.put(endPointID, registrationRequest.getUri());
		keyToCert.put(publicKey, cert);
	}
	
	public Set<InetOrgPerson> getUsers() {
		return Collections.unmodifiableSet(users);
	}
	
	public void saveConfiguration(ConfigurationType type) throws IOException {
		
		// Only EXCEL is handled; any other type returns without doing anything.
		if(type.equals(ConfigurationType.EXCEL)) {
			saveConfigurationToExcel();
		}
		
	}
	
	public Map<String, RegistrationRequest> getPendingRegistrationRequests() {
		return Collections.unmodifiableMap(pendingRegistrationRequests);
	}
	
	public Map<String, String> getEndPointIDtoType() {
		return Collections.unmodifiableMap(endPointIDtoType);
	}

	public static String getCertificateID(X509Certificate cert) throws NoSuchAlgorithmException, UnsupportedEncodingException, CertificateEncodingException {
		// The hash is taken over the Base64 text of the DER encoding, in the platform default
		// charset, not over the raw DER bytes. SHA3-224 gives 28 bytes, which is 56 hex
		// characters.
		final String b64Cert = Base64.getEncoder().encodeToString(cert.getEncoded());		
		return Hex.toHexString(new SHA3.Digest224().digest(b64Cert.getBytes()));
	}
	
	public Map<String, List<String>> getRoles() {
		return Collections.unmodifiableMap(roles);
	}

	
	public Set<String> getAdministratorEmailAddresses() {
		return Collections.unmodifiableSet(administratorEmailAddresses);
		
	}
	
	public Map<String, Set<String>> getEndPointIDtoSoftware() {
	
		return Collections.unmodifiableMap(endPointIDtoSoftware);
	}
	
	public Set<String> getContexts()
	{
		return Collections.unmodifiableSet(contexts);
	}

	public Map<String, Set<String>> getEndPointIDtoContext() {
		return Collections.unmodifiableMap(endPointIDtoContext);
	}

	public void loadConfiguration(ConfigurationType type) throws NoSuchImplementationException, IOException {
		// Only EXCEL is handled; any other type loads nothing and leaves the tables as they are.
		if(type.equals( ConfigurationType.EXCEL)) {
			loadConfigurationFromExcel();
		}
		
	}
	
	
	
	public Set<String> getRights() {
		return Collections.unmodifiableSet(rights);
	}

	private void loadConfigurationFromExcel() throws JEBException, NoSuchImplementationException, IOException {
	
		// Clearing first makes a load replace the tables rather than merge into them.
		clearAllTables();
		
		// The file name is the config name plus a decoded suffix, resolved in getConfigDir.
		File configFile=new File(getConfigDir(),getConfigName()+StringDecoder.decode(""));
		File verifyExcelFile = POIHelper.verifyExcelFile(configFile);
		
		LOGGER.info(StringDecoder.decode("")+verifyExcelFile.getAbsolutePath());
		
		final Workbook workbook = POIHelper.getWorkbook(verifyExcelFile);
		
		// Only the first sheet is read.
		final Sheet authSheet= workbook.getSheetAt(0);
		
		// Users created during this load are bound into this object set, which runs in REPLICA
		// mode with HISTORY versioning.
		final ObjectSet objectSet = objectSetRegistry.getInstance(StringDecoder.decode(""), StringDecoder.decode(""), ObjectSet.OpMode.REPLICA,
				ObjectSet.VersioningModel.HISTORY, null);
		
		int lastRowNum;
		
		// Each header row defaults to the last row index, so a missing header shrinks or empties
		// the sections around it. For example, with no rights header, roles run up to the last row
		// (exclusive) and the rights loop starts past the end and reads nothing.
		int usersHeaderRowNum=lastRowNum=authSheet.getLastRowNum();
		int contextsHeaderRowNum=lastRowNum;
		int endPointHeaderRowNum=lastRowNum;
		int rolesHeaderRowNum=lastRowNum;
		int rightsHeaderRowNum=lastRowNum;

		//search for headers
		
		for (int i = 0; i < lastRowNum; i++) {
			Row row = authSheet.getRow(i);
			if(row==null) {
				continue;
			}
			
			final Cell cellA = row.getCell(0);
			
			if(cellA==null) {
				continue;
			}
			
			final String cellTextA=cellA.getStringCellValue();
			
			if(cellTextA==null) {
				continue;
			}
			
			// Every row is tested, so if a header text appears twice, the later row wins.
			if(cellTextA.equals(StringDecoder.decode(""))) {
				usersHeaderRowNum=i;
			} else if(cellTextA.equals(StringDecoder.decode(""))) {
				contextsHeaderRowNum=i;
			} else if(cellTextA.equals(StringDecoder.decode(""))) {
				rolesHeaderRowNum=i;
			} else if(cellTextA.equals(StringDecoder.decode(""))) {
				rightsHeaderRowNum=i;
			} else if(cellTextA.equals(StringDecoder.decode(""))) {
				endPointHeaderRowNum=i;
			}
			
		}
	
		// Contexts are the column A texts between the contexts header and the endpoints header;
		// empty cells are skipped.
		for (int j = contextsHeaderRowNum+1;
				j < endPointHeaderRowNum;
				j++) {
			
			final Row row = authSheet.getRow(j);
			
			if(row==null) {
				continue;
			}
			final Cell cell = row.getCell(0);
			
			if(cell==null) {
				continue;
			}
			
			final String context=cell.getStringCellValue();
			
			if(StringHelper.isNotEmpty(context)) {
				this.contexts.add(context);
			}
		}
		
		// Starting two rows below the header skips both the endpoint header and the column-label
		// row the writer emits under it. Columns 0 to 4 hold ID, URI, type, software and context.
		for (int j = endPointHeaderRowNum+2;
				j < usersHeaderRowNum;
				j++) {
			
			final Row row = authSheet.getRow(j);
			
			if(row==null) {
				continue;
			}
			
			final Cell endPointNameCell = row.getCell(0);
			if(endPointNameCell==null) {
				
				continue;
			}
			
			final Cell endPointURICell = row.getCell(1);
			final Cell endPointTypeCell = row.getCell(2);
			final Cell endPointSoftwareCell = row.getCell(3);
			final Cell endPointContextCell = row.getCell(4);
			
		
			final String endPointID=ExcelToolsHelper.getCellValue(endPointNameCell).toString();
			final String type=ExcelToolsHelper.getCellValue(endPointTypeCell).toString();
			// Only software goes through Optional here, so an absent value becomes null and is
			// later skipped rather than stored.
			final String software=Optional.ofNullable(ExcelToolsHelper.getCellValue(endPointSoftwareCell)).map(Object::toString).orElse(null);
			final String context=ExcelToolsHelper.getCellValue(endPointContextCell).toString();
			
			// The type for a repeated endpoint ID is overwritten, so the last row wins.
			endPointIDtoType.put(endPointID, type);
			
			// A missing or malformed URI is logged with the file path and leaves only the URI
			// entry out; type, context and software are still recorded.
			try {
				final URI endPointURI=new URI(ExcelToolsHelper.getCellValue(endPointURICell).toString());
				endPointIDtoURI.put(endPointID, endPointURI);
			} catch (NullPointerException | URISyntaxException e) {
				
				LOGGER.error(StringDecoder.decode("")+verifyExcelFile,e);
			}
			
			// Rows that repeat an ID accumulate into the same sets. Two rows for one ID with
			// contexts A and B give the context set {A, B}.
			Set<String> endPointContextSet = endPointIDtoContext.get(endPointID);
			
			if(endPointContextSet==null) {
				endPointContextSet=new HashSet<>();
				endPointIDtoContext.put(endPointID,endPointContextSet);
			}
			Set<String> endPointSoftwareSet = this.endPointIDtoSoftware.get(endPointID);
			
			if(endPointSoftwareSet==null) {
				endPointSoftwareSet=new HashSet<>();
				this.endPointIDtoSoftware.put(endPointID,endPointSoftwareSet);
			}
			
			endPointContextSet.add(context);
			
			if(StringHelper.isNotEmpty(software)) {
				endPointSoftwareSet.add(software);
			}
			
			
		}
		
		// The users section is read as a small state machine. A row with a uid starts a new user
		// and a fresh context map. A row whose column A cell exists but is empty adds its
		// context's roles to the current user.
		String currentUserMail=null;
		Map<String,Set<String>> currentContextToRoles=new HashMap<>(); 
		
		for (int u = usersHeaderRowNum+1; u < rolesHeaderRowNum; u++) {
			
			final Row row = authSheet.getRow(u);
			
			if(row==null) {
				continue;
			}
			
			if(row!=null) {
				
				final Cell uidCell=row.getCell(0);
				final Cell commonNameCell=row.getCell(1);
				final Cell surnameCell=row.getCell(2);
				final Cell mailCell=row.getCell(3);
				final Cell telephoneNumberCell=row.getCell(4);
				final Cell contextCell=row.getCell(5);
				final Cell rolesCell=row.getCell(6);
				final Cell passwordCell=row.getCell(7);
				
				if(uidCell!=null) {
				
									
					final String uid=Optional.ofNullable(ExcelToolsHelper.getCellValue(uidCell)).map(Object::toString).orElse(null);
					final String context=Optional.ofNullable(ExcelToolsHelper.getCellValue(contextCell)).map(Object::toString).orElse(null);
					if(StringHelper.isNotEmpty(uid)) {
						
						final String commonName=Optional.ofNullable(ExcelToolsHelper.getCellValue(commonNameCell)).map(Object::toString).orElse(null);
						final String surname=Optional.ofNullable(ExcelToolsHelper.getCellValue(surnameCell)).map(Object::toString).orElse(null);
						// The mail becomes the key for the user's map, and the empty map is stored
						// right away so later continuation rows land in it. A repeated mail
						// replaces the earlier user's map.
						final String mail=currentUserMail=Optional.ofNullable(ExcelToolsHelper.getCellValue(mailCell)).map(Object::toString).orElse(null);
						userMailToContextToRoles.put(mail, currentContextToRoles=new HashMap<>());
						// The decoded substring is removed from the telephone text before it is
						// stored.
						final String telephoneNumber=Optional.ofNullable(ExcelToolsHelper.getCellValue(telephoneNumberCell)).map(Object::toString)
								.map(text->text.replace(StringDecoder.decode(""), "")).orElse(null);
						final String roles=Optional.ofNullable(ExcelToolsHelper.getCellValue(rolesCell)).map(Object::toString).orElse(null);
						final String password=Optional.ofNullable(ExcelToolsHelper.getCellValue(passwordCell)).map(Object::toString).orElse(null);
				
						// The uid becomes the object name inside objectSet; the writer reads it
						// back via getPOID().getObjectName().
						final InetOrgPerson inetOrgPerson = BindingFactory.create(InetOrgPerson.class, objectSet, uid);
						inetOrgPerson.setTelephoneNumber(telephoneNumber);
						inetOrgPerson.setCommonName(commonName);
						inetOrgPerson.setSurname(surname);
						inetOrgPerson.setMail(mail);
						inetOrgPerson.setUserPassword(password==null?null:password.getBytes());
											
					    final String[] split;
					    
						// Aliases keep the untrimmed parts while the context's role set gets
						// trimmed ones; a part " admin" stays " admin" as an alias but is stored
						// as "admin". Without a roles cell, the user gets no entry for that
						// context.
						if(roles!=null && (split = roles.split(StringDecoder.decode("")))!=null && split.length>0) {
							inetOrgPerson.setAliases(Arrays.asList(split));
							
							currentContextToRoles.put(context, Arrays.asList(split).stream().map(String::trim).collect(Collectors.toSet()));
						}
						
						users.add(inetOrgPerson);
					} else {
						// A continuation row needs a non-empty context; its roles are added to the
						// map of the last user read.
						if(StringHelper.isNotEmpty(context)) {
							final String roles=Optional.ofNullable(ExcelToolsHelper.getCellValue(rolesCell)).map(Object::toString).orElse(null);
							final String[] split;
						
							if(roles!=null && (split = roles.split(StringDecoder.decode("")))!=null && split.length>0) {
								currentContextToRoles.put(context, Arrays.asList(split).stream().map(String::trim).collect(Collectors.toSet()));
							}
						}
						
					}
				} else {
					// A row without any column A cell stores the current map again under the last
					// mail and starts a new map that no mail points to. Continuation rows after it
					// no longer reach that user.
					userMailToContextToRoles.put(currentUserMail, currentContextToRoles);
					
					currentContextToRoles=new HashMap<>(); 
				}
				
			}
			
		}
		
		// Column 0 holds the role name and column 1 its rights. A missing rights cell gives an
		// empty immutable list, and a repeated role name replaces the earlier row.
		for (int r = rolesHeaderRowNum+1; r < rightsHeaderRowNum; r++) {
			
			final Row row = authSheet.getRow(r);
			
			if(row==null) {
				continue;
			}
			
			if(row!=null) {
				
				final Cell roleNameCell = row.getCell(0);
				if(roleNameCell==null) {
					
					continue;
				}
				
				final String roleName=Optional.ofNullable(ExcelToolsHelper.getCellValue(roleNameCell)).map(Object::toString).orElse(null);
				
				
				final Cell rightsCell = row.getCell(1);
				
				List<String> rightsList=Collections.emptyList();
				
				final String[] split;
				
				if(rightsCell!=null) {
					final String rights=Optional.ofNullable(ExcelToolsHelper.getCellValue(rightsCell)).map(Object::toString).orElse(null);
					
					if(rights!=null && (split = rights.split(StringDecoder.decode("")))!=null && split.length>0) {
						rightsList=Arrays.asList(split).stream().map(String::trim).collect(Collectors.toList());
					}
					
					
					
				}
				roles.put(roleName,rightsList);
				
			}
			
		}
		
		// Unlike the header scan, this bound includes the last row, so a right on the final row is
		// read.
		for (int r = rightsHeaderRowNum+1; r < lastRowNum+1; r++) {
			
			final Row row = authSheet.getRow(r);
			
			if(row==null) {
				continue;
			}
			
			if(row!=null) {
				
				final Cell rightNameCell = row.getCell(0);
				if(rightNameCell==null) {
					continue; 
				}
				
				final String rightName=Optional.ofNullable(ExcelToolsHelper.getCellValue(rightNameCell)).map(Object::toString).orElse(null);
				if(StringHelper.isNotEmpty(rightName)) {
					rights.add(rightName);
				}
			}
			
		}
	}

	public String getServiceName() {
		return StringDecoder.decode("");
	}
	public Map<String, Map<String,Set<String>>> getUserMailToContextToRoles() {
		return Collections.unmodifiableMap(userMailToContextToRoles);
	}

	public AuthorizationService(RestServiceController.MODE mode,String configDir, Level logLevel) {
		
		// An empty or null configDir falls back to a decoded default directory.
		super(mode,StringHelper.isNotEmpty(configDir)?configDir:StringDecoder.decode(""), logLevel);
		
		this.contexts = new HashSet<>();
		this.users = new HashSet<>();
		// Every table starts empty; nothing is loaded until loadConfiguration or prepareService
		// runs.
		this.roles = new LinkedHashMap<>();
		this.rights = new HashSet<>();
		this.endPointIDtoURI = new HashMap<>();
		this.endPointIDtoType = new HashMap<>();
		this.endPointIDtoSoftware=new HashMap<>();
		this.endPointIDtoContext=new HashMap<>();
		this.endPointIDtoCertificate=new HashMap<>();
		this.pendingRegistrationRequests=new HashMap<>();
		this.administratorEmailAddresses=new HashSet<>();
		
		this.keyToCert=new HashMap<>();
	
		this.userMailToContextToRoles=new HashMap<>();
		
		
		// The constant is an epoch-millisecond instant; once the current time is after it, every
		// construction fails.
		Date expiry = new Date(1585778400305l);
		
		final Date currentDate = new Date();
		
		if(currentDate.after(expiry)) {
			// The failure is raised as a plain Throwable through sneakyThrow, so callers that
			// catch only Exception do not catch it.
			throw sneakyThrow(new Throwable(StringDecoder.decode("")));
		}
		
	}
	
	public static String getDigest512(String toHash) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// Hashes the platform-default-charset bytes with SHA3-512, giving 64 bytes, which is 128
		// hex characters.
		return Hex.toHexString(new SHA3.Digest512().digest(toHash.getBytes()));
	}

	/**
	 * Also empties the certificate and key tables, so endpoints added by register are gone after
	 * any reload.
	 */
	public void clearAllTables() {
		this.contexts.clear();			
		this.users.clear();
		this.roles.clear();
		this.rights.clear();
		this.endPointIDtoURI.clear();
		this.endPointIDtoType.clear();
		this.endPointIDtoSoftware.clear();
		this.endPointIDtoContext.clear();
		this.endPointIDtoCertificate.clear();
		this.pendingRegistrationRequests.clear();
		this.administratorEmailAddresses.clear();
		this.keyToCert.clear();
		this.userMailToContextToRoles.clear();
	}

	@Override
	public SERVICE_TYPE getServiceType() {

		return SERVICE_TYPE.AUTH;
	}
	
	@Override
	public int getServiceVersion() {
		return 1;
	}

	@Override
	public ResourceConfig createJerseyConfig() {
		
		final ResourceConfig resourceConfig = new ResourceConfig();
		// The server-state resource is registered only when the mode is not PRODUCTION.
		if(getMode()!=RestServiceController.MODE.PRODUCTION) {
			resourceConfig.register(ServerStateHandling.class);
		}
				
		resourceConfig.register(JacksonFeature.class);
		resourceConfig.register(CustomJsonProvider.class);
	
		// Logs request and response headers only, at INFO on the global JDK logger; with
		// HEADERS_ONLY, the Integer.MAX_VALUE entity limit does not come into play.
		resourceConfig.register(new LoggingFeature(java.util.logging.Logger.getGlobal(),
                java.util.logging.Level.INFO,
                LoggingFeature.Verbosity.HEADERS_ONLY,
                Integer.MAX_VALUE));
		
		resourceConfig.register(new CrossDomainFilter());
		resourceConfig.register(GeneralExceptionMapper.class);

		resourceConfig.register(AuthorizationResourceHandler.class);
		
		
		return resourceConfig;
	}

	@Override
	public void prepareService(HttpServer httpServer) throws IOException, URISyntaxException, GeneralSecurityException {
		
		// The parent is prepared first; only then are the tables reloaded.
		super.prepareService(httpServer);
		
		clearAllTables();
		
		try {
			loadConfiguration(ConfigurationType.EXCEL);
		} catch (NoSuchImplementationException | IOException e) {
			// Load failures are wrapped unchecked with a decoded message, which aborts service
			// preparation.
			throw new IllegalArgumentException(StringDecoder.decode(""), e);
		}
		
		
		
	}

	/**
	 * Writes the layout the loader expects. With two contexts: contexts header row 0, contexts
	 * rows 1 and 2, blank row 3, endpoint header row 4, endpoint label row 5, endpoints from row
	 * 6. A blank row then separates users, roles and rights in turn.
	 */
	private void saveConfigurationToExcel() {
		// The target directory comes from a system property, not from getConfigDir used by the
		// loader; it is created when missing.
		final String configDir = System.getProperty(StringDecoder.decode(""));
		String prefix=configDir+StringDecoder.decode("");
		File directory=new File(prefix);
		directory.mkdirs();
			
		Workbook wb = new HSSFWorkbook();
		
		Sheet s = wb.createSheet(StringDecoder.decode(""));
		
		int rowIndex=0;
		
		CellStyle headerStyle = createHeaderStyle(wb);
		final Row contextsHeaderRow = s.createRow((short)rowIndex++);
		contextsHeaderRow.setRowStyle(headerStyle);
		
		Cell contextsHeaderA = contextsHeaderRow.createCell(0);
		if (true) {
			
			contextsHeaderA.setCellValue(StringDecoder.decode(""));
			contextsHeaderA.setCellStyle(headerStyle);
		}
		
		
		for (String context : contexts) {
			
			final Row contextRow = s.createRow((short)rowIndex++);
			
			Cell contextA = contextRow.createCell(0);
			if (true) {
				contextA.setCellValue(context);
			}
		}
		
		rowIndex++;
		
		final Row endPointHeaderRow = s.createRow((short)rowIndex++);
		endPointHeaderRow.setRowStyle(headerStyle);
		
		Cell endPointHeaderA = endPointHeaderRow.createCell(0);
		if (true) {
			
			endPointHeaderA.setCellValue(StringDecoder.decode(""));
			endPointHeaderA.setCellStyle(headerStyle);
		}
		
		final Row endPointInfoRow = s.createRow((short)rowIndex++);
		endPointInfoRow.setRowStyle(headerStyle);
		
		Cell endPointHeader0 = endPointInfoRow.createCell(0);
		endPointHeader0.setCellValue(StringDecoder.decode(""));
		endPointHeader0.setCellStyle(headerStyle);
		
		Cell endPointHeader1 = endPointInfoRow.createCell(1);
		endPointHeader1.setCellValue(StringDecoder.decode(""));
		endPointHeader1.setCellStyle(headerStyle);
		
		Cell endPointHeader2 = endPointInfoRow.createCell(2);
		endPointHeader2.setCellValue(StringDecoder.decode(""));
		endPointHeader2.setCellStyle(headerStyle);
		
		Cell endPointHeader3 = endPointInfoRow.createCell(3);
		endPointHeader3.setCellValue(StringDecoder.decode(""));
		endPointHeader3.setCellStyle(headerStyle);
		
		Cell endPointHeader4 = endPointInfoRow.createCell(4);
		endPointHeader4.setCellValue(StringDecoder.decode(""));
		endPointHeader4.setCellStyle(headerStyle);
		
		
				
		// Iterates the URI table, so only endpoints with a stored URI are written.
		for (String endPointID : endPointIDtoURI.keySet()) {
			

			final Row endPointRow = s.createRow((short)rowIndex++);
			
			Cell endpointA = endPointRow.createCell(0);
			endpointA.setCellValue(endPointID);

			Cell endpointURIA = endPointRow.createCell(1);
			endpointURIA.setCellValue(endPointIDtoURI.get(endPointID).toString());
			
			Cell endPointTypeA = endPointRow.createCell(2);
			endPointTypeA.setCellValue(endPointIDtoType.get(endPointID));
						
			Cell endPointSoftwareA = endPointRow.createCell(3);
			// A missing software or context set is written as an empty cell; several entries are
			// joined with a decoded separator.
			endPointSoftwareA.setCellValue(Optional.ofNullable(endPointIDtoSoftware.get(endPointID)).orElse(Collections.emptySet()).stream()
					.collect(Collectors.joining(StringDecoder.decode(""))));
			
			Cell endPointContext = endPointRow.createCell(4);
			endPointContext.setCellValue(Optional.ofNullable(endPointIDtoContext.get(endPointID)).orElse(Collections.emptySet()).stream()
					.collect(Collectors.joining(StringDecoder.decode(""))));
		
		}
		
		rowIndex++; //leave a dedicated space
		
		
		// Unlike endpoints, the user column labels sit in the header row itself, which is why the
		// loader starts users one row below it.
		final Row userHeaderRow = s.createRow((short)rowIndex++);
		userHeaderRow.setRowStyle(headerStyle);
		
		Cell userHeaderCellA = userHeaderRow.createCell(0);
		if (true) {
			
			userHeaderCellA.setCellValue(StringDecoder.decode(""));
			userHeaderCellA.setCellStyle(headerStyle);
		}
		
		Cell userHeader1 = userHeaderRow.createCell(1);
		userHeader1.setCellValue(StringDecoder.decode(""));
		userHeader1.setCellStyle(headerStyle);
		
		Cell userHeader2 = userHeaderRow.createCell(2);
		userHeader2.setCellValue(StringDecoder.decode(""));
		userHeader2.setCellStyle(headerStyle);
		
		Cell userHeader3 = userHeaderRow.createCell(3);
		userHeader3.setCellValue(StringDecoder.decode(""));
		userHeader3.setCellStyle(headerStyle);
		
		Cell userHeader4 = userHeaderRow.createCell(4);
		userHeader4.setCellValue(StringDecoder.decode(""));
		userHeader4.setCellStyle(headerStyle);
		
		Cell userHeader5 = userHeaderRow.createCell(5);
		userHeader5.setCellValue(StringDecoder.decode(""));
		userHeader5.setCellStyle(headerStyle);
		
		Cell userHeader6 = userHeaderRow.createCell(6);
		userHeader6.setCellValue(StringDecoder.decode(""));
		userHeader6.setCellStyle(headerStyle);
		
		Cell userHeader7 = userHeaderRow.createCell(7);
		userHeader7.setCellValue(StringDecoder.decode(""));
		userHeader7.setCellStyle(headerStyle);
		
		for (InetOrgPerson user : users) {
			
			final Row userRow = s.createRow((short)rowIndex++);
			
			
			Cell userA = userRow.createCell(0);
			if (true) {
				userA.setCellValue(user.getPOID().getObjectName());
			}
			
			Cell userB = userRow.createCell(1);
			if (true) {
				userB.setCellValue(user.getCommonName());
			}
			
			Cell userC = userRow.createCell(2);
			if (true) {
				userC.setCellValue(user.getSurname());
			}
			
			Cell userD = userRow.createCell(3);
			if (true) {
				userD.setCellValue(user.getMail());
			}
			
			Cell userE = userRow.createCell(4);
			if (true) {
				userE.setCellValue(user.getTelephoneNumber());
			}
			
			// Column 7 holds the password as text and is left empty when none is set; columns 5
			// and 6 are filled below.
			Cell userG = userRow.createCell(7);
			if (user.getUserPassword()!=null) {
				userG.setCellValue(new String(user.getUserPassword()));
			}
			
			// Context and role set are looked up by the user's mail; a role set is written in
			// Set.toString form, such as "[a, b]".
			final Map<String, Set<String>> contextToUserRoles = userMailToContextToRoles.get(user.getMail());
			
			if(contextToUserRoles.size()==1) {
				final Map.Entry<String, Set<String>> next = contextToUserRoles.entrySet().iterator().next();
				
				Cell userF1 = userRow.createCell(5);
				userF1.setCellValue(next.getKey());
				
				Cell userF2 = userRow.createCell(6);
				userF2.setCellValue(next.getValue().toString());
			} else if(contextToUserRoles.size()>1) {
				
				// each further context goes into the next row below the user row
				Row contextRow = userRow;
				// rowIndex advances only when another entry follows. With three contexts, the user
				// on row 10 and rowIndex 11: entries go to rows 10, 11 and 12, and rowIndex ends
				// at 13. Row 13, created empty after the last entry, is created again by the next
				// createRow call.
				final Iterator<Map.Entry<String, Set<String>>> iterator = contextToUserRoles.entrySet().iterator();
				while(iterator.hasNext()) {
					
					final Map.Entry<String, Set<String>> next = iterator.next();
					Cell userF1 = contextRow.createCell(5);
					userF1.setCellValue(next.getKey());
					
					Cell userF2 = contextRow.createCell(6);
					userF2.setCellValue(next.getValue().toString());
					
					contextRow = s.createRow((short)rowIndex);
					if(iterator.hasNext()) {
						rowIndex++;
					}
				
				}
			}
			
		}
		
		rowIndex++; //leave a dedicated space
		
		final Row rolesHeaderRow = s.createRow((short)rowIndex++);
		rolesHeaderRow.setRowStyle(headerStyle);
		
		Cell rolesHeaderCellA = rolesHeaderRow.createCell(0);
		if (true) {
			
			rolesHeaderCellA.setCellValue(StringDecoder.decode(""));
			rolesHeaderCellA.setCellStyle(headerStyle);
		}
		
		for (String role : roles.keySet()) {
			
			final Row roleRow = s.createRow((short)rowIndex++);
			
			
			Cell roleA = roleRow.createCell(0);
			if (true) {
				roleA.setCellValue(role);
			}
			
			Cell roleB = roleRow.createCell(1);
			if (true) {
				// The rights list is written in Arrays.toString form, such as "[r1, r2]".
				roleB.setCellValue(Arrays.toString(roles.get(role).toArray()));
			}
			
		}

		rowIndex++; //leave a dedicated space
		
		final Row rightsHeaderRow = s.createRow((short)rowIndex++);
		rightsHeaderRow.setRowStyle(headerStyle);
		
		Cell rightsHeaderCellA = rightsHeaderRow.createCell(0);
		if (true) {
			
			rightsHeaderCellA.setCellValue(StringDecoder.decode(""));
			rightsHeaderCellA.setCellStyle(headerStyle);
		}
		

		
		for (String right : rights) {
			
			final Row rightRow = s.createRow((short)rowIndex++);
			
			
			Cell rightA = rightRow.createCell(0);
			if (true) {
				rightA.setCellValue(right);
			}
		}
		
		
		try {
			// The file path is the system-property directory plus a decoded suffix, separate from
			// the path the loader uses.
			wb.write(new FileOutputStream(configDir+StringDecoder.decode("")));
			
			wb.close();
		} catch (FileNotFoundException e) {
			
		} catch (IOException e) {
			
		}
	
		
	}

	public Map<PublicKey, Certificate> getKeyToCert() {
		return Collections.unmodifiableMap(keyToCert);
	}
	
	// rethrows a checked throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		// The cast to T is erased at runtime, so any Throwable is rethrown as is. The
		// RuntimeException return type lets callers write throw sneakyThrow(...) to satisfy the
		// compiler.
		throw (T) throwable;
	}

}
