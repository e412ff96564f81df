/*
 * Maps each value that the MongoDB driver decodes to a FieldType, through a chain of instanceof
 * checks whose order matters where one driver type is a subtype of another. A value that matches
 * none of the checks raises an exception rather than getting a type.
 */
package t3.utils.mongodb;

import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bson.BSONObject;
import org.bson.types.BSONTimestamp;
import org.bson.types.BasicBSONList;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWScope;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import t3.utils.document.FieldType;

/**
 * Converts the values that the MongoDB driver decodes.
 */
public class MongoConverter {

	/**
	 * Return the type of a value decoded by the driver
	 * 
	 * @param value the decoded value
	 * @return its field type
	 */
	public FieldType getDatabaseObjectType(Object value) {
		if( value == null ) return FieldType.NULL;
		// BasicBSONList also implements BSONObject, so this check must come before the OBJECT one
		// or arrays would be typed as objects.
		if( value instanceof BasicBSONList ) return FieldType.ARRAY;
		if( value instanceof BSONObject ) return FieldType.OBJECT;
		if( value instanceof String ) return FieldType.STRING;
		if( value instanceof Integer ) return FieldType.INT32;
		if( value instanceof Long ) return FieldType.INT64;
		if( value instanceof Double ) return FieldType.DOUBLE;
		if( value instanceof Decimal128 ) return FieldType.DECIMAL128;
		if( value instanceof Boolean ) return FieldType.BOOLEAN;
		if( value instanceof Date ) return FieldType.DATE;
		if( value instanceof ObjectId ) return FieldType.OBJECT_ID;
		// A driver value may reach this code as raw bytes, a Binary or a UUID, and all three count
		// as BINARY.
		if( value instanceof byte[] || value instanceof Binary || value instanceof UUID ) return FieldType.BINARY;
		if( value instanceof Pattern ) return FieldType.REGEX;
		if( value instanceof BSONTimestamp ) return FieldType.TIMESTAMP;
		// CodeWScope is a subclass of Code, so it is tested first; the other order would type it
		// as JAVASCRIPT.
		if( value instanceof CodeWScope ) return FieldType.JAVASCRIPT_WITH_SCOPE;
		if( value instanceof Code ) return FieldType.JAVASCRIPT;
		if( value instanceof Symbol ) return FieldType.SYMBOL;
		if( value instanceof MinKey ) return FieldType.MIN_KEY;
		if( value instanceof MaxKey ) return FieldType.MAX_KEY;
		// Any other class fails the whole call instead of mapping to a fallback type.
		throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
	}
}
