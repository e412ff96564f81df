package t3.schemaexplorer.data;

import com.mongodb.BasicDBObject;

import java.util.Date;

import t3.schemaexplorer.AnalysisLimit;

/**
 * The result of the analysis of a collection: its settings, its state and the tree of fields.
 */
public class AnalysisResult {

	private final String connectionInfo;
	private final String database;
	private final String collection;
	/**
	 * These stay 0, false or null until their setters run; the summary prints them as they are.
	 */
	private int docLimit;
	private AnalysisLimit limit;
	private boolean isOmitArrayElements;
	private BasicDBObject queryBase;
	private BasicDBObject sortBase;
	private long totalDocs;
	private long docsAnalysed;
	private Date startTimestamp;
	private Date endTimestamp;
	private boolean isAborted;
	private boolean isError;

	// The collection's documents, whose OBJECT instance counts the documents analysed
	public final FieldNode topLevelDoc = new FieldNode(null, "");

	/**
	 * Create an empty result for a collection
	 */
	public AnalysisResult(String connectionInfo, String database, String collection) {
		this.connectionInfo = connectionInfo;
		this.database = database;
		this.collection = collection;
	}

	/**
	 * Compute the documents analysed and the share of them that holds each node
	 */
	public void computeStats() {
		// Null until a first document has been added, so an empty analysis gives 0 documents and
		// 0% everywhere.
		ObjectInstanceNode documents = topLevelDoc.getObjectInstance();
		docsAnalysed = documents == null ? 0 : documents.getOccurrences();
		// Shares depend on docsAnalysed, so they are computed after it.
		topLevelDoc.computeStats(docsAnalysed);
	}

	/**
	 * Add an earlier report of the same collection into this one, node by node
	 */
	public void augmentWithExistingReport(AnalysisResult earlier) {
		// Counts and values add up node by node; shares are then recomputed from the combined
		// total, e.g. age in 3 of 2+2 documents gives 75%.
		topLevelDoc.merge(earlier.topLevelDoc);
		computeStats();
	}

	/**
	 * @return one line that tells what was analysed, how and when, and how it ended
	 */
	public String getSummary() {
		// The start shows date and time and "%<tT" reuses the start; the end shows its time only.
		// An unset timestamp prints "null".
		return String.format("%s.%s - %s %d%s - query %s, sort %s - %d of %d documents analysed - %tF %<tT to %tT%s%s",
				database, collection, limit, docLimit, isOmitArrayElements ? ", arrays by type" : "", queryBase, sortBase,
				docsAnalysed, totalDocs, startTimestamp, endTimestamp, isAborted ? " - aborted" : "", isError ? " - failed" : "");
	}

	/** @return the host:port of the server */
	public String getConnectionInfo() { return connectionInfo; }
	/** @return the database */
	public String getDatabase() { return database; }
	/** @return the collection */
	public String getCollection() { return collection; }
	/** @return the query of the analysis */
	public BasicDBObject getQueryBase() { return queryBase; }
	/** @return the number of documents analysed */
	public long getDocsAnalysed() { return docsAnalysed; }
	/** Set the number of documents to analyse */
	public void setDocLimit(int docLimit) { this.docLimit = docLimit; }
	/** Set which documents are analysed */
	public void setLimit(AnalysisLimit limit) { this.limit = limit; }
	/** Set whether arrays record their element types only */
	public void setOmitArrayElements(boolean isOmitArrayElements) { this.isOmitArrayElements = isOmitArrayElements; }
	/** Set the query of the analysis */
	public void setQueryBase(BasicDBObject queryBase) { this.queryBase = queryBase; }
	/** Set the sort of the analysis */
	public void setSortBase(BasicDBObject sortBase) { this.sortBase = sortBase; }
	/** Set the number of documents in the collection */
	public void setTotalDocs(long totalDocs) { this.totalDocs = totalDocs; }
	/** Set when the analysis started */
	public void setStartTimestamp(Date startTimestamp) { this.startTimestamp = startTimestamp; }
	/** Set when the analysis ended */
	public void setEndTimestamp(Date endTimestamp) { this.endTimestamp = endTimestamp; }
	/** Set whether the analysis was aborted */
	public void setAborted(boolean isAborted) { this.isAborted = isAborted; }
	/** Set whether the analysis failed */
	public void setError(boolean isError) { this.isError = isError; }
}
