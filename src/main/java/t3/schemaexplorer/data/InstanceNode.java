package t3.schemaexplorer.data;

import java.util.LinkedHashMap;
import java.util.Map;

import t3.utils.document.FieldType;

/**
 * One type of a field, with its occurrences and, for scalars, the count of each value.
 */
public class InstanceNode extends AnalysisNode {

	private final FieldType type;
	private long occurrences = 0;
	private final Map<Object, Long> values = new LinkedHashMap<Object, Long>();

	InstanceNode(FieldNode parent, FieldType type) {
		super(parent);
		this.type = type;
	}

	/**
	 * @return the field of this instance
	 */
	public FieldNode getParentField() {
		return (FieldNode)getParent();
	}

	/**
	 * @return the type of this instance
	 */
	public FieldType getType() {
		return type;
	}

	/**
	 * @return how often the field had this type
	 */
	public long getOccurrences() {
		return occurrences;
	}

	void addOccurrence() {
		occurrences++;
	}

	/**
	 * Count one more occurrence of a scalar value; objects and arrays keep no values.
	 */
	public void evaluate(Object value) {
		if( type == FieldType.OBJECT || type == FieldType.ARRAY ) return;
		// The evaluator threads call this concurrently, so values are changed only under their own
		// lock.
		synchronized(values) {
			// Keys compare by equals, so Integer 30 and Long 30 count apart.
			values.merge(value, 1L, Long::sum);
		}
	}

	/**
	 * @return a copy of the values and their counts
	 */
	public Map<Object, Long> getValues() {
		synchronized(values) {
			// The copy is taken under the lock, so callers iterate it without holding it.
			return new LinkedHashMap<Object, Long>(values);
		}
	}

	/**
	 * The nested fields of objects and the index fields of arrays
	 */
	@Override
	AnalysisNode createChild(Object name) {
		// Keys here are always field names or index Strings.
		return new FieldNode(this, (String)name);
	}

	@Override
	void merge(AnalysisNode other) {
		super.merge(other);
		InstanceNode instance = (InstanceNode)other;
		occurrences += instance.occurrences;
		instance.getValues().forEach((value, count) -> values.merge(value, count, Long::sum));
	}
}
