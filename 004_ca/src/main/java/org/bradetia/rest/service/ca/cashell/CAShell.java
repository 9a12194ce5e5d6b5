/*
 * Runs an interactive console for administering a certificate authority held by a CAManager. It
 * can list issued and pending certificates, the revocation list and signing requests, revoke
 * certificates, and accept, deny or create CSRs. main builds a JLine terminal and reader, loads
 * the manager from a named configuration, then loops reading commands and dispatches each by exact
 * match or prefix to a handler that parses the rest of the line and prints to System.out. All
 * input passes through readLine, which serves lines from a loaded script while one is active and
 * otherwise from the console, recording console lines while logging is on. Interactive prompts
 * also read through readLine, so a log saved with "log write" can be replayed with "source",
 * prompt answers included. State lives in static fields shared by every handler.
 */
package org.bradetia.rest.service.ca.cashell;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.CRLReason;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bradetia.rest.base.RestSecurity;
import org.bradetia.rest.client.ca.CASvcClient;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.rest.service.ca.CAManager;
import org.bradetia.util.StringHelper;
import org.bradetia.util.config.CommandOptions;
import org.bradetia.util.config.Configuration;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.jline.reader.Completer;
import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.UserInterruptException;
import org.jline.reader.impl.completer.ArgumentCompleter;
import org.jline.reader.impl.completer.StringsCompleter;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.jline.utils.AttributedStringBuilder;
import org.jline.utils.AttributedStyle;

public class CAShell {

	/**
	 * Manager behind every command; assigned once in main before the command loop starts, and
	 * every handler relies on it being set.
	 */
	public static CAManager caManager;
	/**
	 * Console reader, also used by the interactive CSR dialog and as the fallback when a script
	 * turns out to be empty.
	 */
	private static LineReader reader;
	/**
	 * While true, readLine appends each console line to logList.
	 */
	private static boolean logOn = false;
	/**
	 * While true, readLine serves lines from scriptLines instead of the console; runScript sets it
	 * and it is cleared once the script is used up.
	 */
	private static boolean executeScript = false;
	/**
	 * Remaining script lines, consumed from the front; a new "source" replaces the list, dropping
	 * whatever was left of a running script.
	 */
	private static List<String> scriptLines;
	/**
	 * Console lines recorded while logging was on, in input order; "log clear" empties it and "log
	 * write" saves it.
	 */
	private static final List<String> logList = new ArrayList<>();

	/**
	 * Minimal Configuration handed to the command option parser; it only reports a fixed
	 * description and type name and declares itself not an adapter.
	 */
	private static class CAShellConfiguration extends Configuration {
		@Override
		public boolean isAdapter() {
			return false;
		}

		@Override
		public String getDescription() {
			return "configuration fpr CA Shell";
		}

		@Override
		public String getTypeName() {
			return "CAShell";
		}
	}

	/**
	 * Concrete subclass whose only role is to make the generic CommandOptions constructible for
	 * this shell.
	 */
	private static class CAShellCommandOptions<T extends Configuration> extends CommandOptions<T> {
		public CAShellCommandOptions(T config) {
			super(config);
		}
	}
	/**
	 * Set in main, bound either to the process streams in test mode or to the system terminal.
	 */
	private static Terminal terminal;

	/**
	 * Takes the configuration name from the second argument when more than one is given, otherwise
	 * prompts for it, then handles commands until "exit", Ctrl-C or end of input. Branches are
	 * tested in order, so exact "-help" forms must stay ahead of the prefix forms that would also
	 * match them, e.g. "certificate get -help" before "certificate get ".
	 */
	public static void main(String[] args) throws IOException {
		// commands offered for tab completion
		final String[] commandsList = { "help", "rl", "rl -help", "certificate", "certificate -help",
				"certificate -delivered", "certificate -pending", "certificate show", "certificate show -help",
				"certificate -delivered", "certificate -pending", "certificate -delivered ids",
				"certificate -pending ids", "certificate -delivered list", "certificate -pending list",
				"certificate list", "certificate list -help", "certificate revoke", "certificate revoke -help", "csr",
				"csr add", "csr add -help", "csr -help", "csr list", "csr list -help", "csr ids", "csr ids -help",
				"csr show", "csr show -help", "csr accept", "csr accept -help", "csr deny", "csr deny -help", "exit",
				"exit -help" };
		// process command line options (e.g. test mode)
		CAShellConfiguration conf = new CAShellConfiguration();
		CAShellCommandOptions cmdOpts = new CAShellCommandOptions<>(conf);
		cmdOpts.processCommandLine(args);
		// generate terminal with the arguments
		if (cmdOpts.getOptionTest() == true) {
			// In test mode the terminal runs on System.in and System.out without the system
			// terminal, so commands can be piped in.
			terminal = TerminalBuilder.builder().system(false).streams(System.in, System.out).build();
		} else {
			terminal = TerminalBuilder.builder().build();
		}
		// generate line reader
		LineReaderBuilder readerBuilder = LineReaderBuilder.builder();
		// Every entry of commandsList is offered through one StringsCompleter wrapped in an
		// ArgumentCompleter; commands not in that list, such as log and source, still work but are
		// not completed.
		List<Completer> completors = new LinkedList<>();
		completors.add(new StringsCompleter(commandsList));
		readerBuilder.completer(new ArgumentCompleter(completors));
		// generate line reader from terminal builder
		reader = readerBuilder.terminal(terminal).build();
		// generate CA manager with configuration file
		String configName = null;
		// args[1] is used, not args[0]; with exactly one argument the name is prompted for. The
		// prompt goes straight to the reader, so the answer is neither logged nor taken from a
		// script.
		if (args != null && args.length > 1)
			configName = args[1];
		else
			configName = reader.readLine("Please enter the config name:\nconfig name: ");
		// Must exist before the loop, since every handler calls it.
		caManager = new CAManager(configName);
		// start loop to read commands from reader
		String line;
		// readLine returns null on Ctrl-C or end of input, which ends the loop just as "exit"
		// does.
		while ((line = readLine(reader, "")) != null) {
			if ("help".equals(line)) {
				System.out.println(CAShellHelp.printHelp());
			} else if ("rl".equals(line)) {
				printRL();
			} else if ("rl -help".equals(line)) {
				System.out.println(CAShellHelp.printRLHelp());
			} else if ("log -help".equals(line)) {
				System.out.println(CAShellHelp.printLogHelp());
			} else if ("log on".equals(line)) {
				logOn = true;
				System.out.println("logging turned on.");
			} else if ("log off".equals(line)) {
				logOn = false;
				System.out.println("logging turned off.");
			} else if ("log clear".equals(line)) {
				logList.clear();
				System.out.println("logging history cleared.");
			} else if (line.startsWith("log write")) {
				// The text after "log write" names the target file.
				writeLogFile(line);
			} else if ("source -help".equals(line) || ". -help".equals(line)) {
				System.out.println(CAShellHelp.printSourceHelp());
			} else if (line.startsWith("source ") || line.startsWith(". ")) {
				// Only loads the script; the following readLine calls in this loop, and in any
				// prompts those commands trigger, take their lines from it.
				runScript(line);
			} else if ("certificate -help".equals(line)) {
				System.out.println(CAShellHelp.printCertificateHelp());
			} else if ("certificate".equals(line)) {
				AttributedStringBuilder a = new AttributedStringBuilder()
						.append("certificate", AttributedStyle.BOLD.foreground(AttributedStyle.RED))
						.append(" needs arguments. See ")
						.append("certificate -help", AttributedStyle.DEFAULT.foreground(AttributedStyle.BLUE));
				System.out.println(a.toAnsi());
			} else if (line.startsWith("certificate -delivered ")) {
				// "certificate -delivered " is 23 characters, so "certificate -delivered list"
				// leaves "list".
				line = line.substring(23);
				switch (line) {
				case "ids":
					printDeliveredCertIDs();
					break;
				case "list":
					printDeliveredCertList();
					break;
				default:
					AttributedStringBuilder a = new AttributedStringBuilder().append("argument mismatch in ")
							.append("certificate", AttributedStyle.BOLD.foreground(AttributedStyle.RED)).append("!");
					System.out.println(a.toAnsi());
					break;
				}
			} else if (line.startsWith("certificate -pending ")) {
				// "certificate -pending " is 21 characters, leaving "ids" or "list".
				line = line.substring(21);
				switch (line) {
				case "ids":
					printPendingCertIDs();
					break;
				case "list":
					printPendingCertList();
					break;
				default:
					AttributedStringBuilder a = new AttributedStringBuilder().append("argument mismatch in ")
							.append("certificates", AttributedStyle.BOLD.foreground(AttributedStyle.RED)).append("!");
					System.out.println(a.toAnsi());
					break;
				}
			} else if ("certificate ids".equals(line)) {
				// Historical ids first, then pending ones, unsorted.
				printAllCertIds();
			} else if ("certificate list".equals(line)) {
				printAllCertList();
			} else if ("certificate ids -help".equals(line)) {
				System.out.println(CAShellHelp.printCertificateIdsHelp());
			} else if ("certificate list -help".equals(line)) {
				System.out.println(CAShellHelp.printCertificateListHelp());
			} else if ("certificate get -help".equals(line)) {
				System.out.println(CAShellHelp.printCertificateGetHelp());
			} else if ("certificate show -help".equals(line)) {
				System.out.println(CAShellHelp.printCertificateShowHelp());
			} else if ("certificate revoke -help".equals(line)) {
				System.out.println(CAShellHelp.printCertificateRevokeHelp());
			} else if (line.startsWith("certificate get ")) {
				// Strips the 16-character "certificate get " prefix, leaving the id.
				line = line.substring(16);
				getCertificate(line);
			} else if (line.startsWith("certificate show ")) {
				// Strips the 17-character "certificate show " prefix.
				line = line.substring(17);
				showCertificate(line);
			} else if (line.startsWith("certificate revoke ")) {
				// Strips the 19-character "certificate revoke " prefix, leaving "<id> [reason]".
				line = line.substring(19);
				revokeCertificate(line);
			} else if ("csr -help".equals(line)) {
				System.out.println(CAShellHelp.printCSRHelp());
			} else if ("csr ids -help".equals(line)) {
				System.out.println(CAShellHelp.printCSRIdsHelp());
			} else if ("csr list -help".equals(line)) {
				System.out.println(CAShellHelp.printCSRListHelp());
			} else if ("csr show -help".equals(line)) {
				System.out.println(CAShellHelp.printCSRShowHelp());
			} else if ("csr add -help".equals(line)) {
				System.out.println(CAShellHelp.printCSRAddHelp());
			} else if ("csr accept -help".equals(line)) {
				System.out.println(CAShellHelp.printCSRAcceptHelp());
			} else if ("csr deny -help".equals(line)) {
				System.out.println(CAShellHelp.printCSRDenyHelp());
			} else if ("csr ids".equals(line)) {
				printsCSRIds();
			} else if ("csr list".equals(line)) {
				printCSRList();
			} else if (line.startsWith("csr deny ")) {
				// Strips the 9-character "csr deny " prefix.
				line = line.substring(9);
				denyCSR(line);
			} else if (line.startsWith("csr show ")) {
				// Strips the 9-character "csr show " prefix.
				line = line.substring(9);
				showCSR(line);
			} else if (line.equals("csr add")) {
				// The bare "csr add" starts the interactive dialog; its boolean result is ignored
				// here.
				addCSR();
			} else if (line.startsWith("csr add") && line.contains("-subject") && line.contains("-type")
					&& line.contains("-file") && line.contains("-pw")) {
				// Reached only when -subject, -type, -file and -pw each occur somewhere in the
				// line; "csr add" with only some of them falls through to the invalid-command
				// message.
				addCSR(line);
			} else if (line.startsWith("csr accept ")) {
				// Strips the 11-character "csr accept " prefix.
				line = line.substring(11);
				acceptCSR(line);
			} else if ("exit -help".equals(line)) {
				System.out.println(CAShellHelp.printExitHelp());
			} else if ("exit".equals(line)) {
				System.out.println("Exiting application");
				break;
			} else {
				System.out.println(
						"Invalid command, " + "For assistance press TAB or type \"help\" then hit ENTER.");
			}
		}
	}

	/**
	 * check if script lines can be returned
	 *
	 * @param reader input stream to read the strings from
	 * @param promtMessage message which prompts the user
	 * @param mask optional mask character for hidden input
	 * @return the next script line or the line the user entered
	 */
	private static String readLine(LineReader reader, String promtMessage, Character... mask) {
		// Script lines are returned as stored, untrimmed and unlogged.
		if (executeScript)
			return readLineFromScript();
		// Only console input reaches the log. "log on" is never recorded because logOn is still
		// false while it is read, and "log off" is excluded explicitly. The regex keeps the flag
		// and replaces the following token, so "csr add ... -pw secret" is stored as "csr add ...
		// -pw *".
		String line = readLineFromConsole(reader, promtMessage, mask);
		// hidden input (passwords) and the value of a -pw argument are not logged
		if (logOn && line != null && !line.equals("log off") && (mask == null || mask.length == 0))
			logList.add(line.replaceAll("(-pw )\\S+", "$1*"));
		return line;
	}

	/**
	 *
	 * @param reader input stream to read the strings from
	 * @param promtMessage message which prompts the user
	 * @param mask mask for the characters which will be shown on the console (for
	 *             hidden input like passwords)
	 * @return Value the user entered in the {@code promtMessage}, trimmed, or null if input was interrupted or ended
	 */
	private static String readLineFromConsole(LineReader reader, String promtMessage, Character... mask) {
		try {
			String line = null;
			// A mask makes the reader echo its first character instead of the typed text; every
			// prompt gets a "CAShell> " line after the message, so an empty message prints a blank
			// line first.
			if (mask != null && mask.length > 0)
				line = reader.readLine(promtMessage + "\nCAShell> ", mask[0]);
			else
				line = reader.readLine(promtMessage + "\nCAShell> ");
			// Trimming keeps surrounding spaces from breaking the exact-match branches in main.
			return line.trim();
		} catch (UserInterruptException e) {
			// Ctrl-C maps to null, which main treats as end of input.
			return null;
		} catch (EndOfFileException e) {
			return null;
		}
	}

	private static void printRL() {
		System.out.println(caManager.getRevocationList().toString());
	}

	/**
	 * Delivered ids are the manager's historical certificate ids, printed in the order the manager
	 * returns them.
	 */
	private static void printDeliveredCertIDs() {
		List<BigInteger> ids = caManager.getHistoricalCertificateIds();
		System.out.println("Delivered certificate ids:");
		System.out.println(ids);
	}

	/**
	 * The ids are copied into a new list before sorting, so the manager's list is not reordered;
	 * BigInteger order is numeric, e.g. 2 before 10.
	 */
	private static void printDeliveredCertList() {
		List<BigInteger> ids = new ArrayList<>();
		ids.addAll(caManager.getHistoricalCertificateIds());
		ids.sort(new Comparator<BigInteger>() {
			@Override
			public int compare(BigInteger o1, BigInteger o2) {
				return o1.compareTo(o2);
			}
		});
		printCertList(ids);
	}

	/**
	 * Pending ids are printed in manager order, without sorting.
	 */
	private static void printPendingCertIDs() {
		List<BigInteger> ids = caManager.getPendingCertificateIds();
		System.out.println("Pending certificate ids:");
		System.out.println(ids);
	}

	/**
	 * Same copy-and-sort as for delivered certificates, applied to pending ids.
	 */
	private static void printPendingCertList() {
		List<BigInteger> ids = new ArrayList<>();
		ids.addAll(caManager.getPendingCertificateIds());
		ids.sort(new Comparator<BigInteger>() {
			@Override
			public int compare(BigInteger o1, BigInteger o2) {
				return o1.compareTo(o2);
			}
		});
		printCertList(ids);
	}

	/**
	 * Pending ids are appended to the list the manager returned for historical ids, so the output
	 * lists historical ids first, unsorted.
	 */
	private static void printAllCertIds() {
		List<BigInteger> ids = caManager.getHistoricalCertificateIds();
		ids.addAll(caManager.getPendingCertificateIds());
		System.out.println("All certificate ids:");
		System.out.println(ids);
	}

	/**
	 * Merges both id sets into a fresh list and sorts them numerically; an id present in both sets
	 * would appear twice.
	 */
	private static void printAllCertList() {
		List<BigInteger> ids = new ArrayList<>();
		ids.addAll(caManager.getPendingCertificateIds());
		ids.addAll(caManager.getHistoricalCertificateIds());
		ids.sort(new Comparator<BigInteger>() {
			@Override
			public int compare(BigInteger o1, BigInteger o2) {
				return o1.compareTo(o2);
			}
		});
		printCertList(ids);
	}

	/**
	 * Columns are 20+20+20+25+25+10+10 = 130 characters; with 8 bars that matches the
	 * 138-character rule lines above and below the rows.
	 */
	public static void printCertList(List<BigInteger> ids) {
		System.out.println(fillUpOrReduce("", 138, "-"));
		System.out.println(
				"|" + fillUpOrReduce("ID", 20) + "|" + fillUpOrReduce("Subject", 20) + "|" + fillUpOrReduce("Service Type", 20) + "|"
						+ fillUpOrReduce("Delivery Date", 25) + "|" + fillUpOrReduce("Expiry Date", 25) + "|" + fillUpOrReduce("pending", 10)
						+ "|" + fillUpOrReduce("revoked", 10) + "|");
		System.out.println(fillUpOrReduce("", 138, "-"));
		// Fetched once and reused for every row's revocation check.
		X509CRL rl = caManager.getRevocationList();
		for (BigInteger id : ids) {
			X509Certificate cert = caManager.getCertificate(id);
			boolean isPending = false;
			// An id counts as pending whenever the manager has no historical certificate for it;
			// the displayed certificate is looked up separately through getCertificate.
			if (caManager.getHistoricalCertificate(id) != null) {
				isPending = false;
			} else {
				isPending = true;
			}
			boolean isRevoked = false;
			// Marked revoked when the list holds an entry for this certificate.
			if (rl.getRevokedCertificate(cert) != null)
				isRevoked = true;
			// A row is printed only for a non-null certificate.
			if (cert != null) {
				String subject = cert.getSubjectX500Principal().getName();
				String serviceType = CAManager.getServiceTypeFromCertificate(cert).toString();
				// The pattern yields a date, a time and a numeric zone offset, 10+1+8+5 = 24
				// characters, so it fits the 25-wide date columns.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
				String expDate = formatter.format(cert.getNotAfter());
				// Delivery date is the certificate's notBefore, expiry its notAfter.
				String delDate = formatter.format(cert.getNotBefore());
				String pending = "";
				String revoked = "";
				if (isPending)
					pending = "x";
				if (isRevoked)
					revoked = "x";
				// The subject is shown with every "CN=" removed and cut to 20 characters; a long
				// name such as a URI is truncated, not wrapped.
				System.out.println("|" + fillUpOrReduce(id.toString(), 20) + "|"
						+ fillUpOrReduce(subject.toString().replace("CN=", ""), 20) + "|" + fillUpOrReduce(serviceType, 20) + "|"
						+ fillUpOrReduce(delDate, 25) + "|" + fillUpOrReduce(expDate, 25) + "|" + fillUpOrReduce(pending, 10) + "|"
						+ fillUpOrReduce(revoked, 10) + "|");
			}
		}
		System.out.println(fillUpOrReduce("", 138, "-"));
	}

	/**
	 * Looks the id up among pending certificates only; unlike showCertificate, nothing here
	 * catches parse or lookup errors.
	 */
	private static void getCertificate(String line) {
		BigInteger id = BigInteger.valueOf(Long.valueOf(line));
		X509Certificate cert = caManager.getPendingCertificate(id);
		System.out.print(cert.toString() + StringHelper.LINEFEED);
	}

	private static void showCertificate(String line) {
		// Any failure, whether a non-numeric id, an id outside the long range, or a null
		// certificate reaching toString, is reported with the same generic message.
		try {
			BigInteger id = BigInteger.valueOf(Long.valueOf(line));
			X509Certificate cert = caManager.getCertificate(id);
			System.out.print(cert.toString() + StringHelper.LINEFEED);
		} catch (Exception ex) {
			System.out.println("Error: Could not identify certificate or id.");
		}
	}

	/**
	 * Expects "<id> [reasonCode]" split on single spaces; the codes match the CRLReason ordinals,
	 * with 7 (UNUSED in that enum) not offered. For example, "42 1" revokes id 42 with
	 * KEY_COMPROMISE.
	 */
	private static void revokeCertificate(String line) {
		String[] parts = line.split(" ");
		// Long.valueOf limits ids to the long range; a non-numeric id is not caught here.
		BigInteger id = BigInteger.valueOf(Long.valueOf(parts[0]));
		String reasonId = parts.length > 1 ? parts[1] : "";
		CRLReason reason = null;
		switch (reasonId) {
		case "0":
			reason = CRLReason.UNSPECIFIED;
			break;
		case "1":
			reason = CRLReason.KEY_COMPROMISE;
			break;
		case "2":
			reason = CRLReason.CA_COMPROMISE;
			break;
		case "3":
			reason = CRLReason.AFFILIATION_CHANGED;
			break;
		case "4":
			reason = CRLReason.SUPERSEDED;
			break;
		case "5":
			reason = CRLReason.CESSATION_OF_OPERATION;
			break;
		case "6":
			reason = CRLReason.CERTIFICATE_HOLD;
			break;
		case "8":
			reason = CRLReason.REMOVE_FROM_CRL;
			break;
		case "9":
			reason = CRLReason.PRIVILEGE_WITHDRAWN;
			break;
		case "10":
			reason = CRLReason.AA_COMPROMISE;
			break;
		default:
			break;
		}
		// A missing or unknown code leaves reason null, and that null is passed on in the request.
		RevocationRequest revocReq = new RevocationRequest(id,reason);
		try {
			caManager.addRevocationEntry(revocReq);
		} catch (OperatorCreationException | CRLException ex) {
			// Manager failures reach the caller as IllegalArgumentException with the cause
			// attached.
			throw new IllegalArgumentException("could not create revocation entry", ex);
		}
	}

	/**
	 * Parse errors and manager failures are both reduced to one generic message; the cause is not
	 * shown.
	 */
	private static void denyCSR(String line) {
		try {
			BigInteger id = BigInteger.valueOf(Long.valueOf(line));
			caManager.denyCSR(id);
		} catch (Exception ex) {
			System.out.println("Error: Could not identify csr or id.");
		}
	}

	private static void printsCSRIds() {
		System.out.println("IDs of pending certificate signing requests:");
		System.out.println(caManager.getPendingCSRIds());
	}

	/**
	 * 85 = four 20-character columns plus five bars.
	 */
	private static void printCSRList() {
		System.out.println(fillUpOrReduce("", 85, "-"));
		System.out.println("|" + fillUpOrReduce("ID", 20) + "|" + fillUpOrReduce("Subject", 20) + "|"
				+ fillUpOrReduce("Service Type", 20) + "|" + fillUpOrReduce("Email", 20) + "|");
		System.out.println(fillUpOrReduce("", 85, "-"));

		for (BigInteger ids : caManager.getPendingCSRIds()) {

				PKCS10CertificationRequest csr = caManager.getCSR(ids);
				String serviceType = CAManager.getServiceTypeFromCSR(csr);
				// A null email prints as an empty column, since fillUpOrReduce treats null as
				// empty.
				String email = CAManager.getEmailFromCSR(csr);
				System.out.println("|" + fillUpOrReduce(ids.toString(), 20) + "|"
						+ fillUpOrReduce(csr.getSubject().toString().replace("CN=", ""), 20) + "|"
						+ fillUpOrReduce(serviceType, 20) + "|" + fillUpOrReduce(email, 20) + "|");
		}
		System.out.println(fillUpOrReduce("", 85, "-"));
	}

	/**
	 * Prints a single row in the list layout but without the email column, header or rule lines.
	 */
	private static void showCSR(String line) {
		try {
			BigInteger id = BigInteger.valueOf(Long.valueOf(line));
			PKCS10CertificationRequest csr = caManager.getCSR(id);
			String serviceType = CAManager.getServiceTypeFromCSR(csr);
			System.out.println("|" + fillUpOrReduce(id.toString(), 20) + "|"
					+ fillUpOrReduce(csr.getSubject().toString().replace("CN=", ""), 20) + "|"
					+ fillUpOrReduce(serviceType, 20) + "|");
		} catch (Exception ex) {
			System.out.println("Error: Could not identify csr or id.");
		}

	}

	/**
	 * add a csr to the manager program
	 * @param line reader line with parameters for csr
	 */
	private static void addCSR(String line) {
		// Tokens are split on single spaces, so no value may contain a space, and each value is
		// the token right after its flag, e.g. "-subject svc1" gives "svc1". A flag that is the
		// last token makes get throw, and the outer catch wraps that. A flag that only occurs
		// inside another token gives index -1+1 = 0, so its value becomes "csr".
		List<String> args = Arrays.asList(line.split(" "));
		try {
			// retrieve arguments from the line
			String subjectName = args.get(args.indexOf("-subject") + 1);
			String type = args.get(args.indexOf("-type") + 1);
			String fileName = args.get(args.indexOf("-file") + 1);
			String pw = args.get(args.indexOf("-pw") + 1);
			// -email is optional; without it the email stays null.
			String email = null;
			if (args.indexOf("-email") != -1)
				email = args.get(args.indexOf("-email") + 1);
			// create file reference
			File ksFile = new File(fileName);
			KeyPair kp = null;
			AbstractService.SERVICE_TYPE svcType = null;
			// "-type 3" selects values()[2], a 1-based position in SERVICE_TYPE. A non-number or
			// an out-of-range number falls back to valueOf, so "-type CA" selects by name and
			// anything else throws.
			try {
				svcType = AbstractService.SERVICE_TYPE.values()[Integer.valueOf(type) - 1];
			} catch (Exception ex) {
				svcType = AbstractService.SERVICE_TYPE.valueOf(type);
			}
			// A missing file leads to a new key pair and keystore created at that path with the
			// given password; an existing file is read back instead.
			if (!ksFile.exists()) {
				// if no keystore exists, create a new one
				kp = RestSecurity.generateKeyPair();
				// save keystore
				createAndSaveNewKeyStore(kp, subjectName, pw, ksFile);
			} else if (ksFile.exists() && ksFile.isDirectory()) {
				throw new IllegalArgumentException("given file is directory");
			} else {
				// get keystore from existing file
				KeyStore ks = KeyStore.getInstance("PKCS12");
				// One password opens both the store and the key. The aliases follow
				// createAndSaveNewKeyStore: the key sits under the subject name and the
				// certificate under "CERT" plus the subject, and a missing certificate entry fails
				// and is wrapped below.
				ks.load(new FileInputStream(ksFile), pw.toCharArray());
				// get public and private key from the keystore
				PrivateKey privkKey = (PrivateKey) ks.getKey(subjectName, pw.toCharArray());
				Certificate cert = ks.getCertificate("CERT" + subjectName);
				PublicKey pubKey = cert.getPublicKey();
				kp = new KeyPair(pubKey, privkKey);
			}
			CASvcClient.CertificationParameters params = new CASvcClient.CertificationParameters(subjectName, svcType,
					kp, email);
			// create csr with certification parameters
			try {
				// createCSR builds the request from the parameters, and the manager returns the id
				// it assigned.
				BigInteger id = caManager.addCSR(CASvcClient.createCSR(params));
				System.out.println("CSR with the id " + id.toString() + " created");
			} catch (Exception ex) {
				throw new IllegalStateException("could not add csr", ex);
			}
		} catch (Exception ex) {
			// Every failure above, including missing flag values and keystore errors, reaches the
			// caller as IllegalArgumentException with its cause.
			throw new IllegalArgumentException("could not process csr add command",ex);
		}
	}

	/**
	 * interact with user to create a csr and store it in the application
	 * @return returns true if csr could be generated, returns false if user aborted
	 */
	private static boolean addCSR() {
		// retrieve service type
		String serviceType = readLine(reader,
				"Which Service would you like to register?\nPress 1:  Data Service\nPress 2:  Meta Service\nPress 3:  Software Registry Service\nPress 4:  Job Service\nPress 5:  Authorizaton Service\nPress 6:  CA Service\nPress 7:  Client\nPress a:  abort");
		// Menu numbers become service type names, which are turned back into the enum with valueOf
		// once all answers are in. Any other answer restarts the whole dialog by recursion, and
		// each retry adds a stack frame.
		switch (serviceType) {
		case "1":
			serviceType = AbstractService.SERVICE_TYPE.DATA.toString();
			break;
		case "2":
			serviceType = AbstractService.SERVICE_TYPE.META.toString();
			break;
		case "3":
			serviceType = AbstractService.SERVICE_TYPE.SWREG.toString();
			break;
		case "4":
			serviceType = AbstractService.SERVICE_TYPE.JOBSVC.toString();
			break;
		case "5":
			serviceType = AbstractService.SERVICE_TYPE.AUTH.toString();
			break;
		case "6":
			serviceType = AbstractService.SERVICE_TYPE.CA.toString();
			break;
		case "7":
			serviceType = AbstractService.SERVICE_TYPE.CLIENT.toString();
			break;
		case "a":
			return false;
		default:
			System.out.println("Wrong argument - please try again");
			return addCSR();
		}
		// retrieve subject name
		String subjectName = readLine(reader, "Please enter the subject (User name or URI):");
		// retrieve information about new or existing key pair
		String line = readLine(reader,
				"Do you want to create a new key pair or do you want to use an existing one?\nPress 1:  Generate new key pair\nPress 2:  Use existing key pair\nPress a:  abort");
		// Stays null only on paths that return or throw before it is used.
		KeyPair kp = null;
		// new key pair
		if ("1".equals(line)) {
			// Option 1 stores a fresh key pair in a new keystore; the path is asked for again
			// while the named file exists, so the new keystore goes to a path that did not exist
			// when checked.
			try {
				// create new key pair
				kp = RestSecurity.generateKeyPair();
				// retrieve file destination from user
				String keystorePath = readLine(reader,
						"Please enter the path and name for the keystore file to store the key pair.");
				File ksFile = new File(keystorePath);
				while (ksFile.exists()) {
					keystorePath = readLine(reader, "File already exists - please enter other file");
					ksFile = new File(keystorePath);
				}
				// retrieve password for new keystore
				String pw = readLine(reader, "Please enter password:", "*".charAt(0));
				// save key pair as new keystore at given destination
				createAndSaveNewKeyStore(kp, subjectName, pw, ksFile);
			} catch (OperatorCreationException | IOException | GeneralSecurityException ex) {
				throw new IllegalStateException("cannot create key pair or save key store");
			}
			// existing key pair
		} else if ("2".equals(line)) {
			// Option 2 re-prompts until the path names something that exists and is not a
			// directory.
			try {
				// retrieve file of existing keystore
				String keystorePath = readLine(reader,
						"Please enter the path and name for the keystore file to store the key pair.");
				File ksFile = new File(keystorePath);
				while (!ksFile.exists() || ksFile.isDirectory()) {
					keystorePath = readLine(reader, "file does not exist or is directory - please enter other file");
					ksFile = new File(keystorePath);
				}
				// retrieve alias and password
				String alias = readLine(reader, "Please enter subject name (alias)");
				String pw = readLine(reader, "Please enter password:", "*".charAt(0));
				KeyStore ks = KeyStore.getInstance("PKCS12");
				ks.load(new FileInputStream(ksFile), pw.toCharArray());
				// generate public and private key from alias and password
				Key key = ks.getKey(alias, pw.toCharArray());
				// The certificate is first looked for under "CERT" plus the key alias, the layout
				// createAndSaveNewKeyStore writes. If it is absent, other aliases are requested,
				// also prefixed with "CERT", until one yields a public key.
				Certificate cert = ks.getCertificate("CERT" + alias);
				PublicKey pubKey = cert == null ? null : cert.getPublicKey();
				// ask for another certificate alias as long as no public key was found
				while (pubKey == null) {
					String certAlias = readLine(reader, "Please enter certificate alias:");
					cert = ks.getCertificate("CERT" + certAlias);
					pubKey = cert == null ? null : cert.getPublicKey();
				}
				// After the loop pubKey is non-null, so in practice this rejects a missing key or
				// one that is not a private key, e.g. a wrong alias for which getKey returns null.
				if (key == null || !(key instanceof PrivateKey) || pubKey == null) {
					System.out.println("Error - Public or private key does not exist");
					return false;
				}
				kp = new KeyPair(pubKey, (PrivateKey) key);
			} catch (UnrecoverableKeyException | KeyStoreException | IOException | NoSuchAlgorithmException
					| CertificateException ex) {
				throw new IllegalStateException("could not load key store");
			}
			// abort
		} else if ("a".equals(line)) {
			return false;
		} else {
			System.out.println("invalid argument");
			// Any other answer restarts the dialog from the service-type question.
			return addCSR();
		}
		// retrieve email address
		String email = readLine(reader,
				"Please enter your email adress \n(status message will be send to this address, if you leave it empty, no message will be sent):");
		// create certification parameters with new keypair and user parameters
		CASvcClient.CertificationParameters params = new CASvcClient.CertificationParameters(subjectName,
				AbstractService.SERVICE_TYPE.valueOf(serviceType), kp, email);
		// The email answer goes into the parameters as typed; per the prompt, an empty answer
		// means no status message is sent.
		try {
			// create csr from the parameters
			BigInteger id = caManager.addCSR(CASvcClient.createCSR(params));
			System.out.println("CSR with the id " + id.toString() + " created");
		} catch (Exception ex) {
			throw new IllegalStateException("could not add csr", ex);
		}
		return true;
	}

	/**
	 * create a new pkcs12 keystore from a key pair and saves it to a file
	 * @param kp keypair to convert into a keystore
	 * @param subjectName the subject name
	 * @param pw final password for the keystore
	 * @param ksFile new file to save the keystore in
	 * @throws GeneralSecurityException
	 * @throws CertificateException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws OperatorCreationException
	 */
	public static void createAndSaveNewKeyStore(KeyPair kp, String subjectName, String pw, File ksFile)
			throws GeneralSecurityException, CertificateException, IOException, NoSuchAlgorithmException,
			KeyStoreException, OperatorCreationException {
		// generate new keystore
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) initialises an empty in-memory store, which a KeyStore needs before
		// entries can be set. Two entries follow: the private key under the subject name with the
		// certificate as its chain, and the certificate alone under "CERT" plus the subject. Both
		// addCSR variants read this layout back, and the same password protects the key and the
		// file.
		ks.load(null, null);
		// get public and private key
		PrivateKey priv = kp.getPrivate();
		PublicKey pub = kp.getPublic();
		ks.load(null, null);
		// create new x509 certificate from the key pair
		X500Name name = new X500Name("CN=" + subjectName);
		// RestSecurity builds the certificate from the pair with the subject "CN=" plus the given
		// name.
		X509Certificate cert = RestSecurity.createCertificate(pub, priv, name, null);
		// add key pair to keystore
		ks.setKeyEntry(subjectName, priv, pw.toCharArray(), new Certificate[] { cert });
		// add certificate to keystore
		ks.setCertificateEntry("CERT" + subjectName, cert);
		// save keystore to file
		RestSecurity.saveKeyStore(ksFile, ks, pw);
	}

	/**
	 * Same pattern as denyCSR: any parse or manager failure prints one generic message.
	 */
	private static void acceptCSR(String line) {
		try {
			BigInteger id = BigInteger.valueOf(Long.valueOf(line));
			caManager.acceptCSR(id);
		} catch (Exception ex) {
			System.out.println("Error: Could not identify csr or id");
		}
	}

	/**
	 * Pads the input with the first mask string (a space by default) up to length, then cuts
	 * anything beyond it. For example, ("ID", 5) gives "ID   ", ("abcdefg", 3) gives "abc", and
	 * ("", 138, "-") gives a rule of 138 dashes. Null counts as empty, so it yields padding only.
	 */
	private static String fillUpOrReduce(String input, int length, String... mask) {
		String maskStr = " ";
		if (mask != null && mask.length > 0)
			maskStr = mask[0];
		if (input == null)
			input = "";
		int nbr = input.length();
		// nbr counts one character per appended mask; with a longer mask string the text
		// overshoots, and the substring below trims it back to length.
		while (nbr < length) {
			nbr++;
			input += maskStr;
		}
		String output = input;
		if (input.length() > length)
			output = input.substring(0, length);
		return output;
	}

	private static void writeLogFile(String line) {
		// The file name is whatever follows "log write", trimmed; an existing path is refused, so
		// an earlier file is left untouched.
		String fileName = line.replace("log write", "").trim();
		File file = new File(fileName);
		if (file.exists() || file.isDirectory()) {
			System.out.println("File already exists or is directory");
			return;
		}
		// Lines are joined with "\n" and no trailing newline, and an empty log writes an empty
		// file. While logging is on, the "log write" command itself was recorded before this
		// method runs, so it ends up in the file too.
		String content = logList.stream().reduce((s1, s2) -> s1 + "\n" + s2).orElse("");
		try {
			FileUtils.writeStringToFile(file, content, Charset.forName("UTF-8"));
		} catch (IOException ex) {
			System.out.println("error while writing log to file");
		}
		System.out.println("script from log written to " + file.getAbsolutePath());
	}

	private static void runScript(String line) {
		String fileName = line.replace("source ", "").trim();
		if (fileName.startsWith(". "))
			fileName = fileName.substring(2);
		File file = new File(fileName);
		if (!file.exists() || file.isDirectory()) {
			System.out.println("file is directory or does not exist");
			return;
		}
		// The flag is raised before reading and cleared again if reading fails, so a failed load
		// leaves input on the console while the exception leaves this method. An empty file loads
		// as an empty list, which readLineFromScript handles.
		try {
			executeScript = true;
			scriptLines = FileUtils.readLines(file, Charset.forName("UTF-8"));
		} catch (IOException ex) {
			executeScript = false;
			throw new IllegalStateException("could not read file", ex);
		}
	}

	private static String readLineFromScript() {
		// With nothing to serve, input switches back to the console and one console line is
		// returned, so the caller still gets a line.
		if (scriptLines == null || scriptLines.size() <= 0) {
			executeScript = false;
			System.out.println("error - script is empty or null");
			return readLineFromConsole(reader,"");
		}
		// Lines are consumed from the front, and the flag clears as soon as the last one is taken.
		// A two-line script therefore serves two calls, and the third call reads the console.
		String line = scriptLines.get(0);
		scriptLines.remove(0);
		if (scriptLines.isEmpty())
			executeScript = false;
		return line;
	}
}
