package core;

public enum Environment2 {
	AUTOMATIC,
	PRODUCTION,
	DEVELOPMENT,
	STAGE
}
