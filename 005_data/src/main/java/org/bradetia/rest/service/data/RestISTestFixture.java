/*
 * Runs a DataService as a test service for directory integration tests. Setup optionally clears
 * and imports the domain database, writes a properties file whose name ends with the port, then
 * creates and starts the service through TestServiceManager and connects an
 * InformationDirectoryREST client to the domain's URI. The serviceId that setup stores is what
 * shutdown stops, so setup must run before shutdown. Several ISTestFixture operations are rejected
 * with UnsupportedOperationException.
 */
package org.bradetia.rest.service.data;

import static org.bradetia.rest.service.data.resource.ServicesResource.decodeString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.file.NoSuchFileException;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bradetia.directory.ISTestFixture;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.rest.InformationDirectoryREST;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.base.test.TestServiceManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.io.FileHelper;
import org.bradetia.util.io.TgFile;

public class RestISTestFixture extends ISTestFixture {

	private static final Logger logger = Logger.getLogger(RestISTestFixture.class);

	/**
	 * Static and mutable, so it is shared by every fixture; setup reads it when it creates the
	 * service, so a change affects only setups that run after it.
	 */
	private static boolean internal = true;

	/**
	 * Fixed once in the static block and passed unchanged to every service this fixture creates.
	 */
	private static final RestServiceController.MODE serviceMode;

	private static final String EMPTY_TEXT = "";
	/**
	 * Recognised import file endings; used both to filter a directory listing and to pick the
	 * import branch for a single data file.
	 */
	private static final String[] dataFileSuffixes;

	private static final String EMPTY_NAME = EMPTY_TEXT;

	static {
		serviceMode = RestServiceController.MODE.DEBUG_NOAUTH_NOTLS;
		dataFileSuffixes = new String[] {
				decodeString(""),
				decodeString(""),
				decodeString(""),
				decodeString(""),
				decodeString(""),
				decodeString("")
		};
	}

	/**
	 * Set by setup; serviceId is later the handle that shutdown uses to stop the service.
	 */
	private InformationDirectoryREST directoryRest;
	private String portString;
	private URI serviceUri;

	/**
	 * Read only through the private getters that writeProperties uses to decide which optional
	 * entries to write.
	 */
	private String serviceId;
	private String user;
	private String userSecret;
	private String admin;
	private String adminSecret;
	private String proxy;
	private String proxySecret;
	private String realm;
	private String realmSecret;
	private String backupServer;
	private Map<String, String> extraProperties;

	/**
	 * The first superclass argument is always null, and a null serviceName is replaced by a
	 * decoded default through Optional.
	 */
	public RestISTestFixture(final String setupPhase, final String serviceName, final int port, final String domain, final String instanceName, final File dbDir, final int debugLevel, final URI[] replicationPeerUri, final URI dbImportUri, final boolean clearDb,
			final boolean dumpDB,
			final boolean archiveDB, final boolean keepIS) {
		super(null, Optional.ofNullable(serviceName).orElse(decodeString("")), port, domain, instanceName, dbDir, debugLevel, replicationPeerUri, dbImportUri, clearDb,
				dumpDB, archiveDB, keepIS);

		// the fixture refuses to run after a fixed expiry date
		Date end = new Date(1585778400925L);
		if (new Date().after(end)) {
			throw sneakyThrow(new Throwable(decodeString("")));
		}
	}

	public static void setInternal(final boolean internal) {
		RestISTestFixture.internal = internal;
	}

	/**
	 * Any call to this operation, or to setDebugLevel and usage below, throws
	 * UnsupportedOperationException.
	 */
	@Override
	public void dumpObjectSets(final InformationDirectory ldapTreeRoot) {
		throw new UnsupportedOperationException(decodeString(""));
	}

	@Override
	public void setDebugLevel(final int level) {
		throw new UnsupportedOperationException(decodeString(""));
	}

	@Override
	protected void setup(final boolean debugMode) throws UnknownHostException, IOException, URISyntaxException {
		// Clearing removes only the domain's subdirectory; it runs before the import because
		// importDatabaseContents refuses to overwrite an existing domain directory.
		if (isClearDB()) {
			final File domainDbDir = new File(getDbDir(), getDomain());
			logger.info(decodeString("") + domainDbDir);
			FileHelper.removeDir(domainDbDir);
		}

		getDbDir().mkdirs();
		if (getDbImportURI() != null) {
			importDatabaseContents();
		}

		// The system property and the properties file are both written before the service is
		// created.
		System.setProperty(decodeString(""), getDbDir().getPath());
		final String extraArgument = decodeString("") + getPort();
		writeProperties(extraArgument);
		try {
			serviceUri = new URI("" + getPort() + decodeString("") + "");
		} catch (final URISyntaxException e) {
			throw new IllegalArgumentException(decodeString("") + getPort() + decodeString("") + "");
		}
		portString = decodeString("") + getPort();
		// Example: a debug level of 256 gives INFO for the service, while 255 or lower gives WARN.
		final Level debugLevelForService = getDebugLevel() > 255 ? Level.INFO : Level.WARN;
		try {
			serviceId = TestServiceManager.createNewService(DataService.class, serviceUri, portString, internal, true,
					serviceMode, extraArgument, logger.getEffectiveLevel(), debugLevelForService, null);
			TestServiceManager.setMemoryOfService(serviceId, 0L);
		} catch (final InterruptedException e) {
			throw new IllegalStateException(decodeString(""), e);
		}
		// A failed start stops setup here, with the port in the message, instead of connecting to
		// a service that is not running.
		if (!TestServiceManager.startService(serviceId)) {
			throw new IllegalStateException(decodeString("") + portString
					+ decodeString(""));
		}

		// The client URL is the server URI with the domain appended as a further path segment.
		final URI serviceUrl = UriBuilder.fromUri(getServerURI()).segment(getDomain()).build();

		directoryRest = (InformationDirectoryREST) InformationServer.connect(serviceUrl,
				getRootDn(),
				EMPTY_TEXT.toCharArray());

		// The LDIF file name contains the current time formatted with the inherited dateFormat, so
		// separate setups get separate names.
		setLdifFile(new File(getDbDir(), decodeString("") + dateFormat.format(new Date()) + decodeString("")));
	}

	@Override
	public String getRootUserName() {
		return getRootDn();
	}

	@Override
	public URI getInstanceURI() {
		return super.getInstanceURI();
	}

	/**
	 * Builds the URI from hostname and port, and rethrows a syntax error as an unchecked
	 * IllegalStateException.
	 */
	@Override
	public URI getServerURI() {
		try {
			return new URI(decodeString("") + getHostname() + decodeString("") + getPort()
					+ decodeString("") + "" + decodeString(""));
		} catch (final URISyntaxException e) {
			throw new IllegalStateException(decodeString(""), e);
		}
	}

	protected void importDatabase() throws IOException {
	}

	private void importDatabaseContents() throws IOException {
		// Import only runs into an empty target: an existing domain directory under dbDir causes
		// an IllegalStateException.
		if (new File(getDbDir(), getDomain()).exists()) {
			throw new IllegalStateException(decodeString("") + getDomain()
					+ decodeString(""));
		}
		final URI dbImportURI = getDbImportURI();
		final String dbImportString = dbImportURI.toString();

		URI dataFileURI = dbImportURI;
		// Only a URI with the matching scheme is checked as a directory; any other URI is taken as
		// the data file itself.
		if (dbImportURI.getScheme().equals(decodeString(""))) {
			final File dbImportDir = new File(dbImportURI);
			if (dbImportDir.isDirectory()) {
				// the import URI is a directory: look for a data file of this domain inside it
				dataFileURI = null;
				final File[] files = dbImportDir.listFiles((file, name) -> {
					name = name.toLowerCase();
					for (final String dataFileSuffix : dataFileSuffixes) {
						if (name.endsWith(dataFileSuffix)) {
							return true;
						}
					}
					return false;
				});
				// The first listed file whose name starts with the domain is chosen;
				// File.listFiles guarantees no order, so with several candidates the choice can
				// vary.
				for (final File f : files) {
					if (f.getName().startsWith(getDomain())) {
						dataFileURI = f.toURI();
						break;
					}
				}
				// With no matching data file but a subdirectory named after the domain, the whole
				// import directory is copied into dbDir/domain and archive handling is skipped.
				if (dataFileURI == null) {
					final File sourceDomainDbDir = new File(dbImportDir, getDomain());
					if (sourceDomainDbDir.exists()) {
						logger.info(decodeString("") + dbImportDir);
						FileUtils.copyDirectory(
								dbImportDir,
								new File(getDbDir(), getDomain()));
						return;
					}
				}
			}
		}

		// Reached when a scanned directory held neither a matching data file nor a domain
		// subdirectory.
		if (dataFileURI == null) {
			throw new NoSuchFileException(dbImportString, getDomain(), decodeString(""));
		}

		String dataFileSuffix = null;
		// The loop never breaks, so if several suffixes match, the last one in array order wins.
		for (final String s : dataFileSuffixes) {
			if (dataFileURI.toString().toLowerCase().endsWith(s)) {
				dataFileSuffix = s;
			}
		}
		if (dataFileSuffix == null) {
			throw new UnsupportedOperationException(decodeString("") + dataFileURI);
		}

		if (dataFileSuffix.equals(decodeString(""))) {
			final InputStream inZip = dataFileURI.toURL().openStream();
			final ZipInputStream zipInputStream = new ZipInputStream(inZip);
			ZipEntry entry = zipInputStream.getNextEntry();
			int countEntries = 0;
			// The canonical db directory path is computed once and used as the base for the
			// containment check on every entry.
			final String dbDirPath = getDbDir().getCanonicalPath();
			while (entry != null) {
				final File destFile = new File(getDbDir(), entry.getName());
				final String destPath = destFile.getCanonicalPath();
				// Each entry must stay inside dbDir. Example: with dbDir /tmp/db, entry ../x
				// resolves to /tmp/x and is rejected; adding the separator also rejects /tmp/dbx,
				// which a bare prefix check would accept.
				if (!destPath.equals(dbDirPath) && !destPath.startsWith(dbDirPath + File.separator)) {
					throw new IOException("Zip entry outside of target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					destFile.mkdirs();
				} else {
					// Parent directories are created first, because an archive may list a file
					// before, or without, its directory entry.
					destFile.getParentFile().mkdirs();
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(destFile);
					} catch (final IOException e) {
						throw e;
					}
					// Copies only the current entry's bytes; closeEntry then moves the stream past
					// it before the output file is closed.
					IOUtils.copy(zipInputStream, out);
					++countEntries;
					zipInputStream.closeEntry();
					IOUtils.closeQuietly(out);
				}
				entry = zipInputStream.getNextEntry();

			}
			// The count covers file entries only, so an archive holding only directories also
			// takes the warning branch.
			if (countEntries == 0) {
				logger.warn(decodeString("") + dataFileURI);
			} else {
				logger.info(decodeString("") + countEntries + decodeString("")
						+ dataFileURI);
			}
		} else if (dataFileSuffix.equals(decodeString(""))) {
			throw new UnsupportedOperationException(decodeString(""));
		} else if (dataFileSuffix.equals(decodeString(""))) {
			throw new UnsupportedOperationException(decodeString(""));
		} else if (dataFileSuffix.equals(decodeString(""))) {
			throw new UnsupportedOperationException(decodeString(""));
		} else if (dataFileSuffix.equals(decodeString(""))) {
			throw new UnsupportedOperationException(decodeString(""));
		} else if (dataFileSuffix.equals(decodeString(""))) {
			throw new UnsupportedOperationException(decodeString(""));
		} else {
			// Unreachable while every dataFileSuffixes entry has a branch above; it fires only if
			// the array gains a suffix with no matching branch.
			throw new AssertionError();
		}
	}

	/**
	 * Any call throws; LDIF import is not offered by this fixture.
	 */
	protected void importLDIF() throws IOException {
		throw new UnsupportedOperationException(decodeString(""));
	}

	/**
	 * Dump and archive requests only log a warning here; unless settings are kept or keepIS is
	 * set, the entire dbDir is deleted, not just the domain directory.
	 */
	@Override
	protected void shutdown(final boolean keepSettings) {
		TestServiceManager.shutdownService(serviceId);
		if (!keepSettings && isDumpDB()) {
			logger.warn(decodeString(""));
		}
		if (!keepSettings && isArchiveDB()) {
			logger.warn(decodeString(""));
		}
		if (!keepSettings && !isKeepIS()) {
			FileHelper.removeDir(getDbDir());
		}
	}

	@Override
	public String usage() {
		throw new UnsupportedOperationException(decodeString(""));
	}

	private File getServerConfigDir() throws IOException {
		return TgFile.getSpecificServerConfigDir(EMPTY_NAME);
	}

	/**
	 * Optional entries are nested: a secret is written only when its matching name is non-empty,
	 * so a secret with an empty user is dropped.
	 */
	private void writeProperties(final String prefix) throws IOException {
		final File tgFile = new File(getServerConfigDir().getAbsolutePath(), prefix + decodeString(""));
		final Properties defaultProps = new Properties();
		defaultProps.put("", decodeString(""));
		defaultProps.put("", decodeString(""));
		defaultProps.put("", decodeString(""));
		defaultProps.put(decodeString(""), decodeString("") + getDomain());

		if (StringHelper.isNotEmpty(getUser())) {
			defaultProps.put(decodeString(""), getUser());
			if (StringHelper.isNotEmpty(getUserSecret())) {
				defaultProps.put(decodeString(""), getUserSecret());
			}
		}
		if (StringHelper.isNotEmpty(getAdmin())) {
			defaultProps.put(decodeString(""), getAdmin());
			if (StringHelper.isNotEmpty(getAdminSecret())) {
				defaultProps.put(decodeString(""), getAdminSecret());
			}
		}
		if (StringHelper.isNotEmpty(getBackupServer())) {
			defaultProps.put(decodeString(""), getBackupServer());
		}
		if (StringHelper.isNotEmpty(getProxy())) {
			defaultProps.put(decodeString(""), getProxy());
			if (StringHelper.isNotEmpty(getProxySecret())) {
				defaultProps.put(decodeString(""), getProxySecret());
			}
		}
		if (StringHelper.isNotEmpty(getRealm())) {
			defaultProps.put(decodeString(""), getRealm());
			if (StringHelper.isNotEmpty(getRealmSecret())) {
				defaultProps.put(decodeString(""), getRealmSecret());
			}
			// Extra properties are stored only when a realm is set, and go in as a single Map
			// value rather than as separate keys.
			if (CollectionsHelper.isNotEmpty(getExtraProperties())) {
				defaultProps.put(decodeString(""), getExtraProperties());
			}
		}
		// try-with-resources closes the output stream even when store throws.
		try (final FileOutputStream fos = new FileOutputStream(tgFile)) {
			defaultProps.store(fos, decodeString("") + prefix);
		}
	}

	/**
	 * Callers get a read-only view; the backing map stays owned by this fixture.
	 */
	private Map<String, String> getExtraProperties() {
		return Collections.unmodifiableMap(extraProperties);
	}

	/**
	 * Read from a system property on each call, so the value is null when the property is unset
	 * and can differ between calls.
	 */
	private String getRootDn() {
		return System.getProperty(decodeString(""));
	}

	private String getUser() {
		return user;
	}

	private String getUserSecret() {
		return userSecret;
	}

	private String getAdmin() {
		return admin;
	}

	private String getAdminSecret() {
		return adminSecret;
	}

	private String getProxy() {
		return proxy;
	}

	private String getProxySecret() {
		return proxySecret;
	}

	private String getRealm() {
		return realm;
	}

	private String getRealmSecret() {
		return realmSecret;
	}

	private String getBackupServer() {
		return backupServer;
	}

	/**
	 * The generic cast is erased, so a checked Throwable is thrown without being declared; the
	 * RuntimeException return type lets callers write throw sneakyThrow(...) so the compiler
	 * treats the statement as ending the path.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
