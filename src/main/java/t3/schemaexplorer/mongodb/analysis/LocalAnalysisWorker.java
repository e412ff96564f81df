package t3.schemaexplorer.mongodb.analysis;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.MongoInterruptedException;
import com.mongodb.MongoSocketException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.bson.BSONObject;
import org.bson.types.BasicBSONList;
import org.pmw.tinylog.Logger;

import t3.schemaexplorer.AnalysisLimit;
import t3.schemaexplorer.data.AnalysisNode;
import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.data.ArrayInstanceNode;
import t3.schemaexplorer.data.FieldNode;
import t3.schemaexplorer.data.InstanceNode;
import t3.schemaexplorer.data.MultiThreadedInstanceEvaluator;
import t3.schemaexplorer.data.ObjectInstanceNode;
import t3.utils.connman.Connection;
import t3.utils.document.FieldType;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

/**
 * Implements the analysis of a MongoDB collection
 * 
 */
public class LocalAnalysisWorker implements Runnable, AnalysisWorker {
    
	/**
	 * The different callbacks that are called when the analysis either
	 * completes, is aborted or fails
	 */
	public static interface Callbacks {
		public void analysisCompleted(AnalysisResult result);
		public void analysisAborted(AnalysisResult result, String abortMsg);
		public void analysisFailed(AnalysisResult result, String errMsg);
	}
	
	private final AnalysisResult result;

	private final class ContainerFieldPair {
		
		public final BSONObject dbObj;
		public final InstanceNode container;
		
		
		private ContainerFieldPair(BSONObject dbObj, InstanceNode container) {
			super();
			this.dbObj = dbObj;
			this.container = container;
		}
	}
	
	private final ArrayDeque<ContainerFieldPair> containerFields = new ArrayDeque<ContainerFieldPair>();
	private final HashSet<AnalysisNode> docNodes = new HashSet<AnalysisNode>(); // contain the nodes already updated in the current doc
	private final Optional<AnalysisResult> reportToRefine;
	
	// Member fields used by the progress monitor
	private volatile int progressTarget = 0;
	private volatile int progressCount = 0;
		
	private final MongoClient mongoClient;
	private final AnalysisLimit analysisLimit;
	private final String query;
	private final String sort;
	
	// Limit on the number of docs to analyze
	private final int numDocLimit;
	
	// When arrays are analyzed, if only type information is desired.
	private final boolean isOmitArrayElements;
	
	// Callbacks to notify the listener when the analysis finishes
	private final Callbacks callbacks;
	
	// This flag reflects if the analysis is over
	private volatile boolean hasFinished = false;
	
	// Our internal MongoDB converter
	private MongoConverter mongoConverter = new MongoConverter();
	
	// Deferred instance evaluator
	private final MultiThreadedInstanceEvaluator evaluator = new MultiThreadedInstanceEvaluator();
	
	/**
	 * LocalAnalysisWorker constructor
	 * 
	 * @param connection
	 * @param database
	 * @param collection
	 */
	public LocalAnalysisWorker(final Connection connection, final String database, final String collection, final Optional<AnalysisResult> reportToRefine,
					final String query, final String sort, final AnalysisLimit analysisLimit, final int numDocLimit, 
					final boolean isOmitArrayElements, final Callbacks callbacks) {
		
		this.mongoClient = connection.getClient();
		this.query = query;
		this.sort = sort;
		this.analysisLimit = analysisLimit;
		this.numDocLimit = numDocLimit;
		this.isOmitArrayElements = isOmitArrayElements;
		this.callbacks = callbacks;
		this.reportToRefine = reportToRefine;
		
		this.result = new AnalysisResult(connection.getConnectionInfo(), database, collection);
		this.result.setDocLimit(numDocLimit);
		this.result.setLimit(analysisLimit);
		this.result.setOmitArrayElements(isOmitArrayElements);
	}
	
	public void run() {
		
		result.setStartTimestamp(new Date());
		
		DB db = mongoClient.getDB(result.getDatabase());
		DBCollection collection = db.getCollection(result.getCollection());
		Cursor cursor = null;
		BasicDBObject dbQuery = null;
		BasicDBObject dbSort = null;
		boolean interrupted = false;
		
		// Parse the query criteria
		JsonParserMongoDB parser = new JsonParserMongoDB();
		
		try {
			dbQuery = parser.parse(query);
			Logger.debug(dbQuery.toString());
			this.result.setQueryBase(dbQuery);
		}
		catch(JsonParseException ex){
			String errMsg = getSourceInfo() + " : Invalid JSON in query criteria!";	
			callbacks.analysisFailed(null, errMsg);
			return;
		}
		
		// Parse the sort criteria
		try {
			dbSort = parser.parse(sort);
			Logger.debug(dbSort.toString());
			this.result.setSortBase(dbSort);
		}
		catch(JsonParseException ex){
			String errMsg = getSourceInfo() + " : Invalid JSON in sort criteria!";	
			callbacks.analysisFailed(null, errMsg);
			return;
		}
		
		// Perform analysis of the top-level struct
		try {
			
			// We start by counting all the docs of the collection
			long totalDocs = collection.count();
			result.setTotalDocs(totalDocs);
			
			if( analysisLimit == AnalysisLimit.RANDOM_DOCS ) {
				
				List<DBObject> pipeline = new ArrayList<DBObject>();
				
				// A $match stage is added only for a non-empty query, so an empty query samples
				// from the whole collection.
				if( dbQuery != null && dbQuery.size() > 0 ) {
					pipeline.add(new BasicDBObject("$match", dbQuery));
				}
				
				// $sample returns at most numDocLimit documents, so the loop needs no explicit
				// break in random mode.
				pipeline.add(new BasicDBObject("$sample", new BasicDBObject("size", numDocLimit)));
				AggregationOptions aggregationOptions = AggregationOptions.builder()
					    .allowDiskUse(true)
					    .outputMode(AggregationOptions.OutputMode.CURSOR)
					    .build();
				
				cursor = collection.aggregate(pipeline, aggregationOptions);
				
				// Show the progress bar
				progressTarget = numDocLimit;
			}
			else {
				DBCursor findCursor;
				// The sort is applied only when a query or a sort string is given; otherwise the
				// plain find runs.
				if( query == null && this.sort == null )
					findCursor = collection.find(dbQuery);
				else
					findCursor = collection.find(dbQuery).sort(dbSort);
				cursor = findCursor;
				
				// count() ignores skip and limit, so this is the full number of matching
				// documents, which is used just below to compute the skip.
				progressTarget = findCursor.count();
				progressCount = 0;
				
				if( analysisLimit == AnalysisLimit.LAST_DOCS) {
					// For example, with 1000 matching documents and a limit of 100, the first 900
					// are skipped so only the last 100 are read.
					if( numDocLimit < progressTarget ){
						int nbSkippedDocs = progressTarget - numDocLimit;
						cursor = findCursor.skip(nbSkippedDocs);
					}
				}	
			}
			
			// Update the progress bar if we are in top/bottom/random mode
			if( analysisLimit == AnalysisLimit.FIRST_DOCS || analysisLimit ==  AnalysisLimit.LAST_DOCS  || analysisLimit ==  AnalysisLimit.RANDOM_DOCS) {
				if( numDocLimit < progressTarget ){
					progressTarget = numDocLimit;
				}
			}
			
			while (cursor.hasNext()) {
				
				// The thread is checked once per document, so a cancel takes effect only between
				// documents.
				if( Thread.currentThread().isInterrupted() ){
					interrupted = true;
					break;		
				}
				
				DBObject dbObj = cursor.next();

				// Add the top-level instances
				result.topLevelDoc.addInstance(FieldType.OBJECT);
				
				// Clear the list of nodes for the current doc
				docNodes.clear();
				
				// Start with the top-level node
				containerFields.add(new ContainerFieldPair(dbObj, result.topLevelDoc.getObjectInstance()) );
				
				// Nested objects and arrays are pushed to the front of the deque and taken from
				// the front, so the whole document is walked before the next one is read.
				while(containerFields.size() > 0){
					
					ContainerFieldPair containerPair = containerFields.pollFirst();
					
					// If it is an array, loop around its content to update the map nodes
					if( containerPair.dbObj instanceof BasicBSONList ){
						analyzeArray( (BasicBSONList)containerPair.dbObj, (ArrayInstanceNode)containerPair.container);
					}
					else {
						// We have an object 
						analyzeDocument((DBObject)containerPair.dbObj, (ObjectInstanceNode)containerPair.container);
					}
				}
				
				// Update the progress count
				progressCount++;
				
				// Should we stop the analysis if in TOP/BOTTOM mode?
				if( analysisLimit == AnalysisLimit.FIRST_DOCS || analysisLimit == AnalysisLimit.LAST_DOCS )
					if( progressCount >= numDocLimit )
						break;
			}
			
			// Force active tasks to complete before continuing
			evaluator.waitForEvaluation();
		}
		catch(MongoSocketException ex){
			String errMsg = getSourceInfo() + " : Connection error!\n\n" + ex.getMessage();
			Logger.error(ex, errMsg);	
			callbacks.analysisFailed(result, errMsg);
			return;
		}
		catch(MongoInterruptedException ex){
			// An interrupted driver call is treated as a user abort, not as a failure; the partial
			// result is reported below.
			interrupted = true;
		}
		catch(MongoException ex){
			String errMsg = getSourceInfo() + " : Database error!\n\n" + ex.getMessage();
			Logger.error(ex, errMsg);	
			callbacks.analysisFailed(result, errMsg);
			return;
		}
		catch(IllegalStateException ex) {
			String errMsg = getSourceInfo() + " : " + ex.getMessage();
			Logger.error(ex, errMsg);	
			callbacks.analysisFailed(result, errMsg);
			return;
		}
		catch(Throwable t){
			
			String errMsg = getSourceInfo() + " : An error occurred during the analysis!\n\n" + t.getMessage();
			Logger.error(t, errMsg);
			
			callbacks.analysisFailed(result, errMsg);
			return;
		}
		finally {
			
			// The finally block runs before the failure returns as well, so stats, end time and
			// cursor closing happen on every path, and hasFinished stops the progress monitor.
			hasFinished = true;
			result.computeStats();
			result.setEndTimestamp(new Date());
			
			if( cursor != null ) 
				try{cursor.close();}catch(Throwable t){}
		}
		
		if( interrupted ){
			result.computeStats();
			result.setAborted(true);
			
			final String abortMsg = getSourceInfo() + " : The analysis was aborted";
			callbacks.analysisAborted(result, abortMsg);
		}
		else {
			
			// Check if the result of this analysis is to be merged with an existing one
			reportToRefine.ifPresent(result::augmentWithExistingReport);
						
			// Call the final callback
			callbacks.analysisCompleted(result);
		}
	}
	
	/**
	 * Build some helpful coordinates about the analysis source
	 * 
	 * @return the source coordinates to display with the messages
	 */
	private String getSourceInfo(){
		return "[" + result.getDatabase() + "." + result.getCollection() + "@" + result.getConnectionInfo() + "]";
	}
	
	/**
	 * Check if the analysis of this worker is finished
	 * 
	 * @return true if the analysis is done, false otherwise
	 */
	public boolean hasFinished(){
        return hasFinished;
    }
	
	private void analyzeDocument(DBObject dbContainerField, ObjectInstanceNode containerInstance ){
		
		// Analyze the children of this object
		Set<String> fields = dbContainerField.keySet();
		for(String fieldNm : fields) {  

			final Object dbMemberField = dbContainerField.get(fieldNm);
			final FieldType type = mongoConverter.getDatabaseObjectType(dbMemberField);
			
			final InstanceNode fieldInstance = containerInstance.addField(fieldNm, type);
			evaluator.deferredEvaluate(fieldInstance, dbMemberField);
			
			FieldNode fieldNode = fieldInstance.getParentField();
			// Both the field node and its typed instance count the containing document separately,
			// since one field can have several types across documents.
			if( !docNodes.contains(fieldNode) ){
				fieldNode.addContainingDocument();
				docNodes.add(fieldNode);
			}
			
			if( !docNodes.contains(fieldInstance) ){
				fieldInstance.addContainingDocument();
				docNodes.add(fieldInstance);
			}
			
			if( type == FieldType.OBJECT || type == FieldType.ARRAY ){
				containerFields.push( new ContainerFieldPair((BSONObject)dbMemberField, fieldInstance) );
			}		
		}
	}
	
	private void analyzeArray(BasicBSONList dbArray, ArrayInstanceNode arrayContainer ) {
				
		InstanceNode elementAtIndexInstance;
		
		// Analyze the children of this array
		int index = 0;
		// The index advances only when elements are recorded, so in omit mode positions are not
		// tracked at all.
		for(Object elemValue : dbArray) {  

			final FieldType type = mongoConverter.getDatabaseObjectType(elemValue);
			
			if( isOmitArrayElements ) {
				arrayContainer.addElementType(type);
			}
			else {
				elementAtIndexInstance = arrayContainer.addElementAtIndex(type, index++);
				evaluator.deferredEvaluate(elementAtIndexInstance, elemValue);
				
				// Update the document count of the element instance if this is the first time the instance occurs in the current doc				
				if( !docNodes.contains(elementAtIndexInstance) ){
					elementAtIndexInstance.addContainingDocument();
					// The element's index field also counts this document, once for each new
					// element instance at that index in the document.
					elementAtIndexInstance.getParent().addContainingDocument(); // Add this doc to the index field
					docNodes.add(elementAtIndexInstance);
				}
			
				if( type == FieldType.OBJECT || type == FieldType.ARRAY ){
					containerFields.push( new ContainerFieldPair((BSONObject)elemValue, elementAtIndexInstance) );
				}
			}
		}
	}

	/**
	 * Return the number of docs to analyze, which is 
	 * either the total number of docs in the collection,
	 * or less if a query was specified
	 * 
	 * @return the progress target
	 */
	public int getProgressTarget(){
		return this.progressTarget;
	}
	
	/**
	 * Return the progress of the job 
	 * 
	 * @return the progress
	 */
	public int getProgressCount(){
		return this.progressCount;
	}
}
