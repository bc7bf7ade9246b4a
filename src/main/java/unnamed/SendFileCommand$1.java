/*
 * Empty type used only to select SendListener's public constructor.
 */
package unnamed;

public final class SendFileCommand$1 {
}
