/*
 * Three policies, ALWAYS, NEVER and MANUAL; the enum holds no data or logic itself.
 */
package core;

public enum UpdatePolicy {
	ALWAYS,
	NEVER,
	MANUAL;
}
