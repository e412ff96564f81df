package t3.schemaexplorer;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import t3.schemaexplorer.gui.AnalysisTab;
import t3.schemaexplorer.mongodb.AnalysisControllerMongo;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;

/**
 * Starts the analysis of a MongoDB collection in a window.
 */
public class SchemaExplorer {

	/**
	 * Arguments: connection string, database, collection, then optionally query, sort,
	 * limit (FIRST_DOCS, LAST_DOCS or RANDOM_DOCS), number of documents and whether to omit array elements
	 */
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("Schema Explorer");
		shell.setLayout(new FillLayout());
		shell.setSize(900, 600);
		// Arguments 0 to 2 are required; fewer throws ArrayIndexOutOfBoundsException before any
		// window shows.
		Connection connection = new Connection(args[0]);
		AnalysisControllerMongo controller = new AnalysisControllerMongo(new ConnectionManager());
		// Stands in for the documents view of the larger program
		controller.setShowDocsCallback((result, conn, query) -> System.out.println(result.getDatabase() + "." + result.getCollection() + ".find(" + query + ")"));
		AnalysisTab tab = new AnalysisTab(new CTabFolder(shell, SWT.BORDER), args[1] + "." + args[2], controller, connection);
		shell.open();
		// An unknown limit name throws IllegalArgumentException and a non-number count
		// NumberFormatException; anything but "true" in any case omits nothing.
		controller.startAnalysis(tab, shell, Optional.empty(), connection, args[1], args[2], arg(args, 3, null), arg(args, 4, null),
				AnalysisLimit.valueOf(arg(args, 5, "FIRST_DOCS")), Integer.parseInt(arg(args, 6, "1000")), Boolean.parseBoolean(arg(args, 7, "false")));
		// Runs until the window is closed; the analysis reports back through this event loop.
		while( !shell.isDisposed() ) {
			if( !display.readAndDispatch() ) display.sleep();
		}
		// The client is closed only after the window is gone, so a running analysis loses its
		// connection here.
		connection.getClient().close();
		display.dispose();
	}

	/**
	 * Missing trailing arguments take the given default.
	 */
	private static String arg(String[] args, int index, String defaultValue) {
		return index < args.length ? args[index] : defaultValue;
	}
}
