/*
 * Runs the analysis against an in-memory MongoDB server on a free local port, seeded with five
 * small people documents. Most tests call the worker's run() directly and read the outcome and
 * result that its callbacks store. The node helper walks the result tree with a path that
 * alternates field names and type aliases. One test cancels a worker on its own thread, one checks
 * the containing-documents queries, and one drives the controller and the tab through the SWT
 * event loop.
 */
package t3.schemaexplorer.mongodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static t3.schemaexplorer.AnalysisLimit.*;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.FutureTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import t3.schemaexplorer.AnalysisLimit;
import t3.schemaexplorer.data.AnalysisNode;
import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.data.ArrayInstanceNode;
import t3.schemaexplorer.data.FieldNode;
import t3.schemaexplorer.data.InstanceNode;
import t3.schemaexplorer.gui.AnalysisTab;
import t3.schemaexplorer.gui.ValueQuery;
import t3.schemaexplorer.mongodb.analysis.LocalAnalysisWorker;
import t3.schemaexplorer.mongodb.analysis.QueryWorker;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;

/**
 * The analysis jobs against the in-memory MongoDB server.
 */
public class MongoAnalysisTest {

	private static MongoServer server;
	private static Connection connection;
	private static DBCollection people;
	/**
	 * Volatile because the cancellation test's callbacks run on another thread. JUnit makes a new
	 * instance per test, so both fields start as null.
	 */
	private volatile String outcome;
	private volatile AnalysisResult result;

	@BeforeClass
	public static void startServer() {
		server = new MongoServer(new MemoryBackend());
		// Port 0 makes the server bind any free port, which the next line reads back for the
		// connection string.
		server.bind("127.0.0.1", 0);
		connection = new Connection("mongodb://127.0.0.1:" + server.getLocalAddress().getPort());
		people = connection.getClient().getDB("db").getCollection("people");
		// Bob's age is the string '40', Dan's tags hold an object, only Ann and Cat have an
		// address and Eve has only a name, so the tests see mixed types and missing fields.
		for( String doc : new String[] { "{_id: 1, name: 'ann', age: 30, tags: ['a', 'b'], address: {city: 'Oslo'}}",
				"{_id: 2, name: 'bob', age: '40', tags: ['a']}", "{_id: 3, name: 'cat', age: 30, address: {city: 'Rome', zip: 1}}",
				"{_id: 4, name: 'dan', age: 25, tags: [{k: 1}]}", "{_id: 5, name: 'eve'}" } )
			people.insert(BasicDBObject.parse(doc));
	}

	@AfterClass
	public static void stopServer() {
		connection.getClient().close();
		server.shutdownNow();
	}

	private LocalAnalysisWorker worker(String collection, String query, String sort, AnalysisLimit limit,
			int numDocs, boolean isOmitArrayElements, Optional<AnalysisResult> reportToRefine) {
		return new LocalAnalysisWorker(connection, "db", collection, reportToRefine, query, sort, limit, numDocs, isOmitArrayElements,
				new LocalAnalysisWorker.Callbacks() {
					public void analysisCompleted(AnalysisResult r) { result = r; outcome = "completed"; }
					public void analysisAborted(AnalysisResult r, String msg) { result = r; outcome = "aborted"; }
					public void analysisFailed(AnalysisResult r, String msg) { result = r; outcome = "failed"; }
				});
	}

	private AnalysisResult analyze(String query, String sort, AnalysisLimit limit, int numDocs, boolean isOmitArrayElements) {
		// run() executes on the test thread, so the callback has already set result when it
		// returns.
		worker("people", query, sort, limit, numDocs, isOmitArrayElements, Optional.empty()).run();
		return result;
	}

	/** The node at a path of field names and type aliases, under the documents */
	private static AnalysisNode node(AnalysisResult result, String... path) {
		AnalysisNode node = result.topLevelDoc.getObjectInstance();
		// Each key is matched against a field's name or an instance's type alias, so "age", "int"
		// is the INT32 instance of age. A wrong path fails the test through orElseThrow.
		for( String key : path )
			node = node.getChildren().stream().filter(child -> key.equals(child instanceof FieldNode ? ((FieldNode)child).getName()
					: ((InstanceNode)child).getType().getAlias())).findFirst().orElseThrow();
		return node;
	}

	private static Map<Object, Long> values(AnalysisResult result, String... path) {
		return ((InstanceNode)node(result, path)).getValues();
	}

	@Test
	public void firstDocsWithQueryAndSort() {
		// Four documents match _id < 5; in descending order the first three are ids 4, 3 and 2.
		// The total in the summary is still the whole collection of 5.
		AnalysisResult r = analyze("{_id: {$lt: 5}}", "{_id: -1}", FIRST_DOCS, 3, false);
		assertTrue(r.getSummary(), r.getSummary().contains("3 of 5 documents analysed"));
		assertEquals(Map.of("dan", 1L, "cat", 1L, "bob", 1L), values(r, "name", "string"));
		assertEquals(3, node(r, "age").getContainingDocs());
		// Bob's age is a string, so the int instance holds only 25 and 30, that is 2 of 3
		// documents, or 66.7%.
		assertEquals(Map.of(25, 1L, 30, 1L), values(r, "age", "int"));
		assertEquals(66.7, node(r, "age", "int").getPercent(), 0.1);
		// Index 0 of tags appears for Bob and Dan among the three documents read.
		assertEquals(2, node(r, "tags", "array", "0").getContainingDocs());
		assertEquals(Map.of(1, 1L), values(r, "tags", "array", "0", "object", "k", "int"));
		// Only Cat, 1 of 3 documents, has a zip: 33.3%.
		assertEquals(33.3, node(r, "address", "object", "zip").getPercent(), 0.1);
	}

	@Test
	public void lastDocsReadsTheEndOfTheSortedDocuments() {
		// In name order the last two documents are dan and eve.
		assertEquals(Map.of("dan", 1L, "eve", 1L), values(analyze(null, "{name: 1}", LAST_DOCS, 2, false), "name", "string"));
	}

	@Test
	public void randomDocsSampleTheMatchingDocuments() {
		// Only ann and cat match age 30, so asking for 4 documents yields 2.
		assertEquals(Map.of("ann", 1L, "cat", 1L), values(analyze("{age: 30}", null, RANDOM_DOCS, 4, false), "name", "string"));
		assertEquals(3, analyze(null, null, RANDOM_DOCS, 3, false).getDocsAnalysed());
	}

	@Test
	public void omitArrayElementsKeepsOnlyTheirTypes() {
		// The limit of 10 exceeds the collection, so all five documents are read.
		ArrayInstanceNode tags = (ArrayInstanceNode)node(analyze(null, null, FIRST_DOCS, 10, true), "tags", "array");
		assertEquals(3, tags.getContainingDocs());
		assertTrue(tags.getChildren().isEmpty());
		// Ann's strings are met before Dan's object, and the insertion order of the set is what
		// the assertion checks.
		assertEquals("[STRING, OBJECT]", tags.getElementTypes().toString());
	}

	@Test
	public void invalidJsonFailsWithoutResult() {
		// The first pair has a broken query and the second a broken sort.
		for( String[] querySort : new String[][] { {"{name: ", null}, {null, "{_id: }"} } ) {
			// A failure hands the callback no result.
			assertNull(analyze(querySort[0], querySort[1], FIRST_DOCS, 10, false));
			assertEquals("failed", outcome);
		}
	}

	@Test
	public void refineMergesTheEarlierReport() {
		// Ascending by _id the first two documents are ann and bob; the next run reads eve and
		// dan, so the merge covers four distinct documents.
		AnalysisResult earlier = analyze(null, "{_id: 1}", FIRST_DOCS, 2, false);
		worker("people", null, "{_id: -1}", FIRST_DOCS, 2, false, Optional.of(earlier)).run();
		assertEquals(4, result.getDocsAnalysed());
		// Age is in ann, bob and dan but not eve: 3 of 4 is 75%.
		assertEquals(75.0, node(result, "age").getPercent(), 0.01);
		assertEquals(Map.of("a", 2L), values(result, "tags", "array", "0", "string"));
		assertEquals(Map.of("ann", 1L, "bob", 1L, "dan", 1L, "eve", 1L), values(result, "name", "string"));
	}

	@Test
	public void cancelledRunIsAbortedWithThePartialResult() throws Exception {
		List<BasicDBObject> docs = new ArrayList<BasicDBObject>();
		// A large collection keeps the run going long enough to be cancelled partway through.
		for( int i = 0; i < 20000; i++ ) docs.add(new BasicDBObject("i", i));
		connection.getClient().getDB("db").getCollection("many").insert(docs);
		LocalAnalysisWorker worker = worker("many", null, null, FIRST_DOCS, 20000, false, Optional.empty());
		// Wrapping the worker in a FutureTask lets cancel(true) interrupt its thread, the same way
		// the controller cancels an analysis.
		FutureTask<Object> task = new FutureTask<Object>(worker, null);
		Thread thread = new Thread(task);
		thread.start();
		while( worker.getProgressCount() == 0 ) Thread.onSpinWait();
		// Cancelling only after progress is reported ensures that some documents were analysed.
		task.cancel(true);
		thread.join(10000);
		assertEquals("aborted", outcome);
		assertTrue(result.getSummary(), result.getDocsAnalysed() > 0 && result.getDocsAnalysed() < 20000);
		// Every document has i, so the partial tree must count i in each analysed document.
		assertEquals(result.getDocsAnalysed(), node(result, "i").getContainingDocs());
	}

	@Test
	public void containingDocsQueriesFindTheNodeDocuments() {
		AnalysisResult r = analyze("{_id: {$gt: 1}}", null, FIRST_DOCS, 10, false);
		BasicDBObject field = QueryWorker.createContainingDocsQuery(r, node(r, "address", "object", "city"), Optional.empty());
		// The field's path is joined with a dot, and the analysis query stays the first part of
		// $and.
		assertEquals("{\"$and\": [{\"_id\": {\"$gt\": 1}}, {\"address.city\": {\"$exists\": true}}]}", field.toString());
		BasicDBObject type = QueryWorker.createContainingDocsQuery(r, node(r, "age", "string"), Optional.empty());
		assertEquals("{\"age\": {\"$type\": \"string\"}}", ((List<?>)type.get("$and")).get(1).toString());
		BasicDBObject value = QueryWorker.createContainingDocsQuery(r, node(r, "tags", "array", "0", "string"), Optional.of(new ValueQuery("a")));
		assertEquals("{\"tags.0\": \"a\"}", ((List<?>)value.get("$and")).get(1).toString());
		// Under _id > 1 each condition matches one document: Cat for the city, Bob for both the
		// string age and tags.0 'a'.
		for( BasicDBObject query : List.of(field, type, value) ) assertEquals(1, people.count(query));
	}

	@Test
	public void startAnalysisShowsTheResultInTheTab() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			AnalysisControllerMongo controller = new AnalysisControllerMongo(new ConnectionManager());
			List<String> queries = new ArrayList<String>();
			controller.setShowDocsCallback((r, c, query) -> queries.add(query));
			AnalysisTab tab = new AnalysisTab(new CTabFolder(shell, SWT.NONE), "db.people", controller, connection);
			// The tab's children are the progress bar, stop button, summary and tree, in that
			// order.
			Tree tree = (Tree)tab.getChildren()[3];
			controller.startAnalysis(tab, shell, Optional.empty(), connection, "db", "people", null, null, FIRST_DOCS, 10, false);
			// Events are pumped for up to ten seconds, until the result fills the tree.
			for( long end = System.currentTimeMillis() + 10000; tree.getItemCount() == 0 && System.currentTimeMillis() < end; )
				if( !display.readAndDispatch() ) display.sleep();
			// Item 0 is _id, the first field met, so item 1 is name.
			TreeItem name = tree.getItem(1);
			assertEquals("[name, , 5, 100.0] string", List.of(name.getText(0), name.getText(1), name.getText(2), name.getText(3)) + " " + name.getItem(0).getText(1));
			Event event = new Event();
			event.item = name.getItem(0).getItem(0);
			tree.notifyListeners(SWT.DefaultSelection, event);
			// With no query the analysis query is {}, which the $and keeps as its first part.
			assertEquals(List.of("{\"$and\": [{}, {\"name\": \"" + name.getItem(0).getItem(0).getText(0) + "\"}]}"), queries);
		}
		finally {
			// The shell is disposed even when an assertion fails, so later tests get a clean
			// display.
			shell.dispose();
		}
	}
}
