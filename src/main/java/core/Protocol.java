/*
 * Two-valued choice, SECURED or UNSECURED; the enum has no fields or methods of its own.
 */
package core;

public enum Protocol {
	SECURED,
	UNSECURED
}
