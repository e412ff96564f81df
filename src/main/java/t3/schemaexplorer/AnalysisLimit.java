package t3.schemaexplorer;

/**
 * Which documents of a collection an analysis reads.
 */
public enum AnalysisLimit {
	/**
	 * Parsed by name from the command line, so a renamed constant changes the accepted arguments.
	 */
	FIRST_DOCS, LAST_DOCS, RANDOM_DOCS
}
