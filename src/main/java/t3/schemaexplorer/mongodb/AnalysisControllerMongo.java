/*
 * Runs a MongoDB collection analysis on a background daemon thread and reports the outcome to an
 * analysis tab on the SWT UI thread. startAnalysis wraps a LocalAnalysisWorker in a FutureTask and
 * registers it in the shared currAnalysisTasks map under the tab. It then starts a second daemon
 * thread whose AnalysisProgressMonitor polls the worker's counters and feeds the tab's progress
 * bar. Each worker callback removes the tab's map entry, then posts the result or error to the
 * display with asyncExec.
 */
package t3.schemaexplorer.mongodb;

import com.mongodb.BasicDBObject;

import java.util.Optional;
import java.util.concurrent.FutureTask;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import t3.schemaexplorer.AnalysisLimit;
import t3.schemaexplorer.data.AnalysisNode;
import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.gui.AnalysisController;
import t3.schemaexplorer.gui.AnalysisTab;
import t3.schemaexplorer.gui.ValueQuery;
import t3.schemaexplorer.mongodb.analysis.LocalAnalysisWorker;
import t3.schemaexplorer.mongodb.analysis.QueryWorker;
import t3.utils.Daemon3TThread;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.mongodb.editors.CellEditorProviderMongo;

/**
 * An AnalysisController to analyze a MongoDB database.
 */
public class AnalysisControllerMongo extends AnalysisController {
	
	public AnalysisControllerMongo(final ConnectionManager connectionManager) {
		super(connectionManager);
	}

	/**
	 * MongoDB specific cell editor providers
	 */
	@Override
	public CellEditorProvider getCellEditorProvider() {
		return new CellEditorProviderMongo();
	}
	
	/**
	 * Start analysis on a MongoDB collection
	 * 
	 */
	@Override
	public void startAnalysis(final AnalysisTab resultTab, final Shell shell, 
			final Optional<AnalysisResult> reportToRefine, final Connection connection, final String database, final String collection, 
			final String query, final String sort, final AnalysisLimit limit, final int numDocs, final boolean isOmitArrayElements) {
		
		// Without a shell there is no display to post results to, so no analysis is started.
		if( shell == null ) return;
		if( resultTab == null ) return;
		
		final Display display = shell.getDisplay();
		
		final LocalAnalysisWorker.Callbacks handler = new LocalAnalysisWorker.Callbacks() {
			
			/**
			 * When an analysis is completed, display the final report
			 */
			public void analysisCompleted(final AnalysisResult result) {
				
				// The tab's task entry is removed first, even when the display is already disposed
				// and nothing is shown.
				removeAssociatedAnalysisTask(resultTab);
				
				// Posting with asyncExec to a disposed display would throw, so the result is
				// dropped instead.
				if( display.isDisposed() ) return;

				display.asyncExec(
						new Runnable() { 
							public void run() {
								resultTab.showResult(result);
							}
						});	
			}
			
			/**
			 * When an analysis is aborted, display the partial result
			 */
			public void analysisAborted(final AnalysisResult result, final String abortMsg){
				
				removeAssociatedAnalysisTask(resultTab);
				
				if( display.isDisposed() ) return;
				
				display.asyncExec(
						new Runnable() { 
							public void run() {
								resultTab.showResult(result);
							}
						});
			}
			
			/**
			 * When an analysis fails, display an error message
			 */
			public void analysisFailed(final AnalysisResult result, final String errMsg) {

				removeAssociatedAnalysisTask(resultTab);
				
				if( display.isDisposed() ) return;
				
				display.asyncExec(
						new Runnable() { 
							public void run() {
								if( shell.isDisposed() ) return;
								// A null result comes from an unparsable query or sort; then the
								// error dialog is followed by closing the tab, since there is no
								// report to show.
								if( result != null ) result.setError(true);
								MessageDialog.openError(shell, "Analysis failed", errMsg);
								if( result != null) { resultTab.showResult(result); }
								else if( !resultTab.isDisposed() ){
									resultTab.getTabItem().dispose();
								}
							}
						});
			}
		};	
		
		final LocalAnalysisWorker worker = new LocalAnalysisWorker (connection, database, collection, reportToRefine, query, sort, limit, numDocs, isOmitArrayElements, handler);
		// The null result value means the task only runs the worker; wrapping it lets the monitor
		// check isDone or isCancelled.
		FutureTask<Object> task = new FutureTask<Object>(worker, null);
		
		// The map is shared with the callbacks, which remove entries from the worker thread.
		synchronized(currAnalysisTasks){
			// The entry is stored before the worker thread starts, so a callback that fails at
			// once cannot run its removal before this put and leave a stale entry.
			currAnalysisTasks.put(resultTab, task);
		}
		
		// Execute the analysis thread
		Thread t = new Daemon3TThread(task, "analysisTask");
		t.start();
		
		AnalysisProgressMonitor monitor = new AnalysisProgressMonitor(resultTab, worker, task);
		t = new Daemon3TThread(monitor, "Analysis Progress Monitor");
		t.start();
	}
	
	@Override
	public void showContainingDocuments(final Connection connection, AnalysisResult result, AnalysisNode node, Optional<ValueQuery> value) {
		if( showDocsCallback == null ) return;
		// The query selects the documents containing the node, narrowed to the given value when
		// one is present, and is passed on as a JSON string.
		final BasicDBObject query = QueryWorker.createContainingDocsQuery(result, node, value);
		showDocsCallback.accept(result, connection, query.toString());
	}
	
	private class AnalysisProgressMonitor implements Runnable{
		
		private final LocalAnalysisWorker worker;
		private final FutureTask<?> task;
		private final AnalysisTab tab;

		AnalysisProgressMonitor(AnalysisTab tab, final LocalAnalysisWorker worker, final FutureTask<?> task){
			this.worker = worker;
			this.task = task;
			this.tab = tab;
		}
		
		public void run() {
			
			try {
				
				// The first update comes after 250 ms, then every 500 ms until the worker
				// finishes, the task ends or this thread is interrupted.
				Thread.sleep(250L);
				
				while( 
						!Thread.currentThread().isInterrupted() && 
						!worker.hasFinished() &&
						!task.isCancelled() &&
						!task.isDone()
					 ) {

					updateAnalysisProgress(worker, tab);		
					Thread.sleep(500L);

				}
			}
			catch(InterruptedException ie){
				// Restore the interrupt
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Update the progress bar associated with the result tab
	 * 
	 * @param worker
	 * @param tab
	 */
	private void updateAnalysisProgress(final LocalAnalysisWorker worker, final AnalysisTab tab) {
		
		// Both counters are read here, off the UI thread, so the posted runnable shows one
		// snapshot, for example 120 of a 500 target.
		final int completed = worker.getProgressCount();
		final int target = worker.getProgressTarget();
		
		Display.getDefault().asyncExec(
				new Runnable() { 
					public void run() {
						tab.updateProgress(completed, target);
					}
				});
	}
}
