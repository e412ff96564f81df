package t3.utils.mongodb.json.parser;

import com.mongodb.BasicDBObject;

import t3.utils.json.JsonParseException;

/**
 * Parses the MongoDB shell form of JSON, such as { _id: ObjectId("...") }
 */
public class JsonParserMongoDB {

	/**
	 * Parse a JSON document; null or blank text gives an empty document.
	 * 
	 * @throws JsonParseException if the text is not a valid document
	 */
	public BasicDBObject parse(String json) throws JsonParseException {
		// An absent query then matches every document and an absent sort orders nothing.
		if( json == null || json.isBlank() ) return new BasicDBObject();
		try {
			// Any runtime error of the driver's parser becomes the checked exception.
			return BasicDBObject.parse(json);
		}
		catch(RuntimeException ex) {
			throw new JsonParseException(ex);
		}
	}
}
