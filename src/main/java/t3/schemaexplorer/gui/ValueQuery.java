package t3.schemaexplorer.gui;

/**
 * The one value that the containing documents must hold.
 */
public class ValueQuery {

	/**
	 * A tree item with this as its data is a value, not a node.
	 */
	public final Object value;

	/**
	 * Create the query for a value
	 */
	public ValueQuery(Object value) {
		this.value = value;
	}
}
