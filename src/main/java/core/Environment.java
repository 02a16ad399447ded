/*
 * Lists the environments to choose from: automatic, production, development and stage.
 */
package core;

public enum Environment {
	AUTOMATIC,
	PRODUCTION,
	DEVELOPMENT,
	STAGE
}
