package core;

/**
 * Debug modes available for SDK
 */
public enum DebugMode {
	/** do not debug */
	NOTHING("nothing"), 
	/** debug mode */
	DEBUG("debug");
	
	/** title of the debug mode */
	private String caption;

	private DebugMode(String caption) {
		this.caption = caption;
	}
}
