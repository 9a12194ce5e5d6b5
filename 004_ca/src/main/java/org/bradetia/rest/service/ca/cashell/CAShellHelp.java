/*
 * Builds the fixed help text of the CA shell as plain strings. printHelp assembles the full
 * command overview from seven group sections, and the narrower methods return the text for one
 * certificate or csr sub-command. Every method is static, keeps no state and builds a new string
 * on each call, so they can be called in any order. All sections except printCertificateShowHelp
 * end without a trailing line break, so the caller, or printHelp, decides the spacing between
 * them. Several texts are repeated between the group sections and the single-command methods, so a
 * change to one command's wording has to be made in both places.
 */
package org.bradetia.rest.service.ca.cashell;

/**
 * Help text for the CAShell.
 */
public class CAShellHelp {

	public static String printHelp() {
		String helpStr = "";

		// The three banner lines are padded to the same width as the closing lines, so the box
		// stays aligned only if a changed title keeps the same total length.
		helpStr += "*************************************************************************************************************************************\n";
		helpStr += "********************************************************  - Help CA Shell - *********************************************************\n";
		helpStr += "******************************************************   - command overview - *******************************************************\n";
		helpStr += "\n";
		// Each section ends without a line break, so the first of the two following newlines ends
		// the section's last line and the second leaves one blank line before the next section.
		helpStr += printHelpHelp();
		helpStr += "\n";
		helpStr += "\n";
		helpStr += printRLHelp();
		helpStr += "\n";
		helpStr += "\n";
		helpStr += printCertificateHelp();
		helpStr += "\n";
		helpStr += "\n";
		helpStr += printCSRHelp();
		helpStr += "\n";
		helpStr += "\n";
		helpStr += printLogHelp();
		helpStr += "\n";
		helpStr += "\n";
		helpStr += printSourceHelp();
		helpStr += "\n";
		helpStr += "\n";
		helpStr += printExitHelp();
		helpStr += "\n";
		helpStr += "\n";
		// The final banner line has no trailing newline, which leaves the last line break to
		// whatever prints the returned string.
		helpStr += "*************************************************************  - End - **************************************************************\n";
		helpStr += "*************************************************************************************************************************************";
		return helpStr;

	}

	/**
	 * Single-line entry; the description starts at a fixed column so it lines up with the other
	 * top-level commands in the overview.
	 */
	public static String printHelpHelp() {
		String helpStr = "";
		helpStr+="help:                   - This command shows the help for the CA Shell";
		return helpStr;
	}
	/**
	 * Describes the rl command, which prints the current revocation list; the second line is
	 * indented to the description column so the wrapped text lines up.
	 */
	public static String printRLHelp() {
		String helpStr = "";
		helpStr+="rl:                     - This command shows a string representation of the current revocation\n";
		helpStr+="                          list.";
		return helpStr;
	}
	
	/**
	 * Group section for certificate commands: it first lists the two filter options shared by ids
	 * and list, then each sub-command with its description indented below it.
	 */
	public static String printCertificateHelp() {
		String helpStr = "";
		helpStr+="certificate             - This command groups all sub-commands related to the certificates\n";
		helpStr+="    Options:\n";
		helpStr+="        -delivered      - command only refers to certificates that have been delivered to the \n";
		helpStr+="                          customer and are in use.\n";
		helpStr+="        -pending        - command only refers to certificates that have not yet been delivered\n";
		helpStr+="                          to the customer but have been signed already. They are ready for delivery\n";
		helpStr+="    Sub-Commands:\n";
		// The options in square brackets are alternatives, so at most one of -delivered or
		// -pending is shown as a filter; with neither, all certificates are covered.
		helpStr+="        certifcate [-delivered/-pending] ids:\n";
		helpStr+="            -This command shows a list of all certificate ids if no option is given. If an option is given,\n";
		helpStr+="             it only shows the ids of the corresponding certificates.\n";
		helpStr+="\n";
		helpStr+="        certifcate [-delivered/-pending] list:\n";
		helpStr+="            -This command shows a table with several attributes of all certificate ids if no option is given.\n";
		helpStr+="             If an option is given,it only shows the table for the corresponding certificates.\n";
		helpStr+="             The columns of the table are: id, subject, service type, deliveryDate, expiryDate\n";
		// Warns that list reads every certificate from disk, which is why the text points users to
		// the ids sub-command when only identifiers are needed.
		helpStr+="                ATTENTION:  This implies reading all certificates from harddisk! Please check if 'certificate ids'\n";
		helpStr+="                fits for your purposes as well.\n";
		helpStr+="\n";
		helpStr+="        certifcate show <id>:\n";
		helpStr+="            -This command shows a string representation of the certificate with the id <id>.\n";
		helpStr+="\n";
		helpStr+="        certifcate get <id>:\n";
		helpStr+="            -This command shows a string representation of the certificate with the id <id>.\n";
		helpStr+="             At the same time, it marks the certificate as delivered.\n";
		helpStr+="\n";
		helpStr+="        certifcate revoke <id> <reason>:\n";
		helpStr+="            -This command revokes the certificate with the id <id> for the reason <reason>.\n";
		// The numbers follow the X.509 CRL reason codes, in which 7 is not assigned, so the
		// printed list goes from 6 straight to 8.
		helpStr+="             Possible reason codes are:\n";
		helpStr+="                    0:      unspecified\n";
		helpStr+="                    1:      key compromise\n";
		helpStr+="                    2:      CA compromise\n";
		helpStr+="                    3:      affiliation changed\n";
		helpStr+="                    4:      superseded\n";
		helpStr+="                    5:      cessation of Ooeration\n";
		helpStr+="                    6:      certificate hold\n";
		helpStr+="                    8:      remove from CRL\n";
		helpStr+="                    9:      privilege withdrawn\n";
		helpStr+="                    10:     AA compromise";
		return helpStr;
	}
	/**
	 * Standalone help for the ids sub-command; unlike the group section, the description comes
	 * before the options, and the indentation is deeper because it is printed on its own rather
	 * than nested under certificate.
	 */
	public static String printCertificateIdsHelp() {
		String helpStr = "";
		helpStr+="certifcate [-delivered/-pending] ids:\n";
		helpStr+="                         -This command shows a list of all certificate ids if no option is given.\n";
		helpStr+="                         If an option is given, it only shows the ids of the corresponding certificates.\n";
		helpStr+="    Options:\n";
		helpStr+="        -delivered      - command only refers to certificates that have been delivered to the \n";
		helpStr+="                           customer and are in use.\n";
		helpStr+="        -pending        - command only refers to certificates that have not yet been delivered\n";
		helpStr+="                           to the customer but have been signed already. They are ready for delivery";
		return helpStr;
	}
	/**
	 * Standalone help for the list sub-command, repeating the column list and the disk-read
	 * warning from the group section, followed by the two filter options.
	 */
	public static String printCertificateListHelp() {
		String helpStr = "";
		helpStr+="certifcate [-delivered/-pending] list:\n";
		helpStr+="                        -This command shows a table with several attributes of all certificate ids if no option is given.\n";
		helpStr+="                         If an option is given,it only shows the table for the corresponding certificates.\n";
		helpStr+="                         The columns of the table are: id, subject, service type, deliveryDate, expiryDate\n";
		helpStr+="            ATTENTION:  This implies reading all certificates from harddisk! Please check if 'certificate ids'\n";
		helpStr+="            fits for your purposes as well.\n";
		helpStr+="\n";
		helpStr+="    Options:\n";
		helpStr+="        -delivered      -This command only refers to certificates that have been delivered to the \n";
		helpStr+="                         customer and are in use.\n";
		helpStr+="        -pending        -This command only refers to certificates that have not yet been delivered\n";
		helpStr+="                          to the customer but have been signed already. They are ready for delivery";
		return helpStr;
	}
	/**
	 * This is the only text in the document that ends with its own line break, so printing it with
	 * a newline added gives one extra blank line.
	 */
	public static String printCertificateShowHelp() {
		String helpStr = "";
		helpStr+="certifcate show <id>:   -This command shows a string representation of the certificate with the id <id>.\n";
		return helpStr;
	}
	/**
	 * The string starts with a line break instead of being empty, so this text always begins with
	 * a blank line before the command name.
	 */
	public static String printCertificateGetHelp() {
		String helpStr = "\n";
		helpStr+="certifcate get <id>:   -This command shows a string representation of the certificate with the id <id>.\n";
		helpStr+="                        At the same time, it marks the certificate as delivered.";
		return helpStr;
	}
	/**
	 * Standalone revoke help with the same reason-code table as the group section, indented four
	 * more columns; both tables must be changed together to stay consistent.
	 */
	public static String printCertificateRevokeHelp() {
		String helpStr = "";
		helpStr+="certifcate revoke <id> <reason>:\n";
		helpStr+="                        -This command revokes the certificate with the id <id> for the reason <reason>.\n";
		helpStr+="                         Possible reason codes are:\n";
		helpStr+="                            0:      unspecified\n";
		helpStr+="                            1:      key compromise\n";
		helpStr+="                            2:      CA compromise\n";
		helpStr+="                            3:      affiliation changed\n";
		helpStr+="                            4:      superseded\n";
		helpStr+="                            5:      cessation of Ooeration\n";
		helpStr+="                            6:      certificate hold\n";
		helpStr+="                            8:      remove from CRL\n";
		helpStr+="                            9:      privilege withdrawn\n";
		helpStr+="                            10:     AA compromise";
		return helpStr;
	}
	
	/**
	 * Group section for certificate signing requests: ids, list, show, accept and deny take at
	 * most an id, while add has two forms, one interactive and one driven by four options.
	 */
	public static String printCSRHelp() {
		String helpStr = "";
		helpStr+="csr             - This command groups all sub-commands related to the certificate signing requests\n";
		helpStr+="    Sub-Commands:\n";
		helpStr+="        csr ids:\n";
		helpStr+="           - This command shows a list of ids of all pending certificate signing requests.\n";
		helpStr+="\n";
		helpStr+="        csr list:\n";
		helpStr+="            -This command shows a table with several attributes of all pending certificate signing requests.\n";
		helpStr+="             The columns of the table are: id, subject, service type, deliveryDate, expiryDate\n";
		helpStr+="                ATTENTION:  This implies reading all certificate signing requests from harddisk! Please check if 'csr ids'\n";
		helpStr+="                fits for your purposes as well.\n";
		helpStr+="\n";
		helpStr+="        csr show <id>:\n";
		helpStr+="            -This command shows a string representation of the certificate signing request with the id <id>.\n";
		helpStr+="\n";
		helpStr+="        csr accept <id>:\n";
		helpStr+="            -This command accepts a certificate signing request with the id <id>. A corresponding notification \n";
		helpStr+="             will be send to the requester.\n";
		helpStr+="\n";
		helpStr+="        csr deny <id>:\n";
		helpStr+="            -This command denies a certificate signing request with the id <id>. A corresponding notification \n";
		helpStr+="             will be send to the requester.\n";
		helpStr+="\n";
		helpStr+="        csr add:\n";
		helpStr+="            -This command will lead you throuhg a questionaire to create a new certificate signing request.\n";
		// The non-interactive form needs all four options; the type may be given either as a name
		// such as DATA or as its number such as 1, as the option text below states.
		helpStr+="        csr add -subject <subjectName> -type <type> -file <fileName> -pw <pw>:\n";
		helpStr+="            -This command create a certificate signing request from the given arguments..\n";
		helpStr+="           Options:\n";
		helpStr+="                -subject        -This option specifies the subject name of the requesting entity. \n";
		helpStr+="                                 This option is manadatory.\n";
		helpStr+="                -type           -This option specifies the service type. It can be the name such as 'DATA' \n";
		helpStr+="                                 or numeric, such as '1'. This option is manadatory.\n";
		helpStr+="                -file           -This option specifies the file name of the key store to be used. \n";
		helpStr+="                                 This option is manadatory.\n";
		helpStr+="                -pw             -This option specifies the password for the key store. \n";
		helpStr+="                                 This option is manadatory.";
		return helpStr;
	}
	/**
	 * Two-space indent and a single line, unlike the other csr texts, which start at column zero.
	 */
	public static String printCSRIdsHelp() {
		String helpStr = "";
		helpStr+="  csr ids:              - This command shows a list of ids of all pending certificate signing requests.";
		return helpStr;
	}
	/**
	 * Standalone add help; it repeats the interactive and option-driven forms of the group section
	 * with the same four mandatory options, so both copies need the same edits.
	 */
	public static String printCSRAddHelp() {
		String helpStr = "";
		helpStr+="        csr add:                - This command will lead you throuhg a questionaire to create a new certificate signing request.\n";
		helpStr+="        csr add -subject <subjectName> -type <type> -file <fileName> -pw <pw>:\n";
		helpStr+="            -This command create a certificate signing request from the given arguments..\n";
		helpStr+="           Options:\n";
		helpStr+="                -subject        -This option specifies the subject name of the requesting entity. \n";
		helpStr+="                                 This option is manadatory.\n";
		helpStr+="                -type           -This option specifies the service type. It can be the name such as 'DATA' \n";
		helpStr+="                                 or numeric, such as '1'. This option is manadatory.\n";
		helpStr+="                -file           -This option specifies the file name of the key store to be used. \n";
		helpStr+="                                 This option is manadatory.\n";
		helpStr+="                -pw             -This option specifies the password for the key store. \n";
		helpStr+="                                 This option is manadatory.";
		return helpStr;
	}
	/**
	 * Standalone list help; it keeps the warning that every signing request is read from disk and
	 * points to csr ids as the cheaper choice.
	 */
	public static String printCSRListHelp() {
		String helpStr = "";
		helpStr+="csr list:\n";
		helpStr+="                        -This command shows a table with several attributes of all pending certificate signing requests.\n";
		helpStr+="                         The columns of the table are: id, subject, service type, deliveryDate, expiryDate\n";
		helpStr+="                ATTENTION:  This implies reading all certificate signing requests from harddisk! Please check if 'csr ids'\n";
		helpStr+="                fits for your purposes as well.";
		return helpStr;
	}
	/**
	 * The description is wrapped onto a second line indented to the same column as the first, so
	 * the text stays within the width used by the other entries.
	 */
	public static String printCSRShowHelp() {
		String helpStr = "";
		helpStr+="csr show <id>:          - This command shows a string representation of the certificate signing request\n";
		helpStr+="                          with the id <id>.";
		return helpStr;
	}
	/**
	 * Says that accepting a request also notifies the requester, so the help presents acceptance
	 * as visible to the person who asked for the certificate.
	 */
	public static String printCSRAcceptHelp() {
		String helpStr = "";
		helpStr+="csr accept <id>:        - This command accepts a certificate signing request with the id <id>. \n";
		helpStr+="                          A corresponding notification will be send to the requester.";
		return helpStr;
	}
	/**
	 * Same layout as the accept text; denying a request also notifies the requester.
	 */
	public static String printCSRDenyHelp() {
		String helpStr = "";
		helpStr+="csr deny <id>:          - This command denies a certificate signing request with the id <id>. \n";
		helpStr+="                          A corresponding notification will be send to the requester.";
		return helpStr;
	}
	/**
	 * Group section for logging: on and off control whether shell input is recorded, clear empties
	 * the history, and write saves it to a named file.
	 */
	public static String printLogHelp() {
		String helpStr = "";
		helpStr+="log             - This command groups all sub-commands related to the logging functionality\n";
		helpStr+="    Sub-Commands:\n";
		helpStr+="        log on:\n";
		helpStr+="           - This command turns logging on (means input from shell will be recorded).\n";
		helpStr+="\n";
		helpStr+="        log off:\n";
		helpStr+="           - This command turns logging off (means input from shell will no longer be recorded).\n";
		helpStr+="\n";
		helpStr+="        log clear:\n";
		helpStr+="           - This command clears the logging history.\n";
		helpStr+="\n";
		// The placeholder is written in lower case in the command line and as fileName in the
		// description; both refer to the same argument.
		helpStr+="        log write <filename>:\n";
		helpStr+="            - Writes the current log to the file <fileName>";
		return helpStr;
	}
	/**
	 * Documents source and its short form, a single dot, which both run a script file given as the
	 * one argument.
	 */
	public static String printSourceHelp() {
		String helpStr = "";
		helpStr+="source (or . ) <filename>:\n";
		helpStr+="            - executes the script in the file <fileName>";
		return helpStr;
	}
	/**
	 * Single-line entry aligned to the same description column as the help entry at the top of the
	 * overview.
	 */
	public static String printExitHelp() {
		String helpStr = "";
		helpStr+="exit:                   - This command closes the CA Shell.";
		return helpStr;
	}

}
