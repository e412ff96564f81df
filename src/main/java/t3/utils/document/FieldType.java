package t3.utils.document;

/**
 * The types of a document's fields, each with its MongoDB $type alias.
 */
public enum FieldType {
	/**
	 * Aliases are the $type names used in containing-docs queries and shown in the tree, so
	 * changing one changes both.
	 */
	OBJECT("object"), ARRAY("array"), STRING("string"), INT32("int"), INT64("long"), DOUBLE("double"), DECIMAL128("decimal"),
	BOOLEAN("bool"), DATE("date"), OBJECT_ID("objectId"), NULL("null"), BINARY("binData"), REGEX("regex"), TIMESTAMP("timestamp"),
	JAVASCRIPT("javascript"), JAVASCRIPT_WITH_SCOPE("javascriptWithScope"), SYMBOL("symbol"), MIN_KEY("minKey"), MAX_KEY("maxKey");

	private final String alias;

	private FieldType(String alias) {
		this.alias = alias;
	}

	/**
	 * @return the $type alias of this type
	 */
	public String getAlias() {
		return alias;
	}
}
