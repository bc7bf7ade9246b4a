/*
 * Supplies the English text table as an Object array: mostly messages and labels for server, mail,
 * conversion and SOCKS settings. A few entries are image paths formed by joining the inherited
 * pathPrefix with a file name.
 */
package unnamed;

/**
 * English resource strings
 * 
 */
final public class ResourceStrings extends ResourcePathScreen {

  /**
   * Construct the localized string array.
   * 
   * @return Object[]
   */
  final public Object[] createItems() {
    // Entries are identified only by their position, so inserting or removing one shifts the index
    // of every entry after it. Image paths sit at fixed slots between the text entries, and the
    // empty string entry also holds a slot.
    return new Object[] {
        "Invalid setting parameters",
        "Host:",
        "",
        "Identifier:",
        "Password:",
        "Secure",
        "Connection:",
        "Nb tries:",
        "Operation canceled",
        "Authentification ...",
        "Successfull operation",
        "Port",
        "HTTP server settings",
        ResourceStrings.pathPrefix + "httpsrv.png",
        "HTTP server",
        "Url:",
        "Authentification:",
        "Basic",
        "Digest",
        "Mail settings",
        ResourceStrings.pathPrefix + "mailsrv.png",
        "Output mail settings",
        ResourceStrings.pathPrefix + "mailsrv.png",
        "Input mail settings",
        ResourceStrings.pathPrefix + "mailsrv.png",
        "Input server",
        "Type:",
        "POP3",
        "IMAP",
        "Output server",
        "Return address:",
        "Default domain:",
        "Connecting to server ... ",
        "Authentification ...",
        "Disconnecting from server ... ",
        "Protocol handshake ...",
        "Message sending ...",
        "Message header reception...",
        "Message body reception ...",
        "Deleting message ...",
        "Sending message",
        "Receiving message",
        "Invalid recipients:",
        "Invalid identifier or password",
        "Connection to server failed:",
        "Local files conversion",
        "Data",
        "Conversion",
        "Synchronization",
        "Successfull synchronization.",
        "Successfull conversion.",
        "Mail import",
        ResourceStrings.pathPrefix + "cvtrsmail.png",
        "Output mail server is not properly configured",
        "Recipient is not properly configured",
        "Configuration:",
        "Connection successull",
        "SOCKS server general failure",
        "Ruleset not allow this",
        "Unreachable network",
        "Host unreachable",
        "the Connection has been refused",
        "TTL expired",
        "This command is not supported",
        "the address type is not supported",
        "the SOCKS server has not ben specified",
        "Contact SOCKS server is unavailable",
        "IO error",
        "Authentication methods are supported",
        "Authentication failed",
        "General SOCKS fault",
        "Unknown error"};
  }
}
