package t3.schemaexplorer.data;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of the analysis tree: a field, or one type of a field.
 */
public abstract class AnalysisNode {

	private final AnalysisNode parent;
	// The children, in the order they were first met
	protected final Map<Object, AnalysisNode> children = new LinkedHashMap<Object, AnalysisNode>();
	/**
	 * Raised by addContainingDocument and by merge; the percent is only refreshed by computeStats.
	 */
	private long containingDocs = 0;
	private double percent = 0;

	AnalysisNode(AnalysisNode parent) {
		this.parent = parent;
	}

	/**
	 * @return the parent node, null for the top-level document
	 */
	public AnalysisNode getParent() {
		return parent;
	}

	/**
	 * Count one more document that holds this node
	 */
	public void addContainingDocument() {
		containingDocs++;
	}

	/**
	 * @return the number of documents that hold this node
	 */
	public long getContainingDocs() {
		return containingDocs;
	}

	/**
	 * @return the share of the analysed documents that hold this node, in %
	 */
	public double getPercent() {
		return percent;
	}

	/**
	 * @return the child nodes
	 */
	public Collection<AnalysisNode> getChildren() {
		return children.values();
	}

	/**
	 * Create the child node of a key, on its first use
	 */
	abstract AnalysisNode createChild(Object key);

	AnalysisNode getChild(Object key) {
		// Keys are FieldTypes under a field and Strings under an instance; createChild runs once
		// per key.
		return children.computeIfAbsent(key, this::createChild);
	}

	void computeStats(long docsAnalysed) {
		// For example 2 of 3 documents gives 66.67; with no document analysed the share is 0, not
		// NaN.
		percent = docsAnalysed == 0 ? 0 : containingDocs * 100.0 / docsAnalysed;
		children.values().forEach(child -> child.computeStats(docsAnalysed));
	}

	/**
	 * Add the counts of the same node of an earlier analysis
	 */
	void merge(AnalysisNode other) {
		containingDocs += other.containingDocs;
		// Nodes only the earlier tree has are created here, so the merged tree holds both.
		other.children.forEach((key, child) -> getChild(key).merge(child));
	}
}
