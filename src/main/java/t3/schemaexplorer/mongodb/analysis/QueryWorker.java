package t3.schemaexplorer.mongodb.analysis;

import com.mongodb.BasicDBObject;

import java.util.Arrays;
import java.util.Optional;

import t3.schemaexplorer.data.AnalysisNode;
import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.data.FieldNode;
import t3.schemaexplorer.data.InstanceNode;
import t3.schemaexplorer.gui.ValueQuery;

/**
 * Builds the queries for the documents that contain a node of an analysis.
 */
public class QueryWorker {

	/**
	 * The analysis query and the node's condition: the field exists, has the instance's type, or holds the value
	 * 
	 * @return the query
	 */
	public static BasicDBObject createContainingDocsQuery(AnalysisResult result, AnalysisNode node, Optional<ValueQuery> value) {
		boolean isInstance = node instanceof InstanceNode;
		String path = "";
		// Walks up field, instance, field until the top-level document, whose parent is null; e.g.
		// city under address gives "address.city".
		for( FieldNode field = isInstance ? ((InstanceNode)node).getParentField() : (FieldNode)node; field.getParent() != null; field = ((InstanceNode)field.getParent()).getParentField() )
			path = path.isEmpty() ? field.getName() : field.getName() + "." + path;
		
		// The top-level document adds no condition
		if( path.isEmpty() ) return result.getQueryBase();
		
		BasicDBObject condition;
		// A value condition matches the value alone, not its type.
		if( value.isPresent() ) condition = new BasicDBObject(path, value.get().value);
		else if( isInstance ) condition = new BasicDBObject(path, new BasicDBObject("$type", ((InstanceNode)node).getType().getAlias()));
		else condition = new BasicDBObject(path, new BasicDBObject("$exists", true));
		
		// The analysis query comes first, so only documents it selects match.
		return new BasicDBObject("$and", Arrays.asList(result.getQueryBase(), condition));
	}
}
