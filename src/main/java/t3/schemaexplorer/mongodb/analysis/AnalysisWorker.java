package t3.schemaexplorer.mongodb.analysis;

/**
 * Progress information of an analysis worker.
 */
public interface AnalysisWorker {
	
	/**
	 * Return the number of docs to analyze, which is 
	 * either the total number of docs in the collection,
	 * or less if a query was specified
	 * 
	 * @return the progress target
	 */
	public int getProgressTarget();
	
	/**
	 * Return the progress of the job 
	 * 
	 * @return the progress
	 */
	public int getProgressCount();
}
