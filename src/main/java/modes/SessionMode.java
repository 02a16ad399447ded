/*
 * Two session modes, INTERACTIVE and CUSTOM; the enum holds no data or logic itself.
 */
package modes;

public enum SessionMode {
	INTERACTIVE,
	CUSTOM;
}
