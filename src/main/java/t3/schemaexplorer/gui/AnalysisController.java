package t3.schemaexplorer.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.FutureTask;

import org.eclipse.swt.widgets.Shell;

import t3.schemaexplorer.AnalysisLimit;
import t3.schemaexplorer.data.AnalysisNode;
import t3.schemaexplorer.data.AnalysisResult;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.docsview.editors.CellEditorProvider;

/**
 * Starts the analyses of a kind of database and keeps track of the running ones.
 */
public abstract class AnalysisController {

	/**
	 * Shows the documents that a query finds
	 */
	public static interface ShowDocsCallback {
		/**
		 * The query is passed as JSON text.
		 */
		public void accept(AnalysisResult result, Connection connection, String query);
	}

	protected final ConnectionManager connectionManager;

	// The running analysis task of each result tab
	protected final Map<AnalysisTab, FutureTask<?>> currAnalysisTasks = new HashMap<AnalysisTab, FutureTask<?>>();

	protected ShowDocsCallback showDocsCallback;

	/**
	 * Create the controller with the connections of the program
	 */
	public AnalysisController(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	/**
	 * @return the cell editor provider of this kind of database
	 */
	public abstract CellEditorProvider getCellEditorProvider();

	/**
	 * Start the analysis of a collection, whose progress and result show in a tab
	 */
	public abstract void startAnalysis(AnalysisTab resultTab, Shell shell, Optional<AnalysisResult> reportToRefine, Connection connection,
			String database, String collection, String query, String sort, AnalysisLimit limit, int numDocs, boolean isOmitArrayElements);

	/**
	 * Show the documents that contain a node of a result, or one of its values
	 */
	public abstract void showContainingDocuments(Connection connection, AnalysisResult result, AnalysisNode node, Optional<ValueQuery> value);

	/**
	 * Set the callback that shows the containing documents
	 */
	public void setShowDocsCallback(ShowDocsCallback showDocsCallback) {
		this.showDocsCallback = showDocsCallback;
	}

	/**
	 * Stop the analysis of a tab; its worker then reports it as aborted
	 */
	public void cancelAnalysis(AnalysisTab tab) {
		// The map is read and changed only under its own lock.
		synchronized(currAnalysisTasks) {
			FutureTask<?> task = currAnalysisTasks.get(tab);
			// No entry when the analysis has ended; cancel(true) interrupts the running thread.
			if( task != null ) task.cancel(true);
		}
	}

	/**
	 * After this, cancelAnalysis for the tab does nothing.
	 */
	protected void removeAssociatedAnalysisTask(AnalysisTab tab) {
		synchronized(currAnalysisTasks) {
			currAnalysisTasks.remove(tab);
		}
	}
}
