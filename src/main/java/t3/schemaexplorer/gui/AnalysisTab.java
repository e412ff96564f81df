package t3.schemaexplorer.gui;

import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

import t3.schemaexplorer.data.AnalysisNode;
import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.data.ArrayInstanceNode;
import t3.schemaexplorer.data.FieldNode;
import t3.schemaexplorer.data.InstanceNode;
import t3.utils.connman.Connection;
import t3.utils.document.FieldType;

/**
 * A tab that shows the progress of an analysis, then its result: a summary and the tree of fields, types and values.
 */
public class AnalysisTab extends Composite {

	private final CTabItem tabItem;
	private final ProgressBar progressBar;
	private final Button stopButton;
	private final Label summary;
	private final Tree tree;
	private AnalysisResult result;

	/**
	 * Create the tab in a folder, for an analysis run by the controller on the connection
	 */
	public AnalysisTab(CTabFolder folder, String title, AnalysisController controller, Connection connection) {
		super(folder, SWT.NONE);
		// Progress bar and Stop share the first row; the summary and the tree span both columns.
		setLayout(new GridLayout(2, false));
		
		// The children's creation order is progress bar, Stop, summary, tree; getChildren returns
		// them in that order.
		progressBar = new ProgressBar(this, SWT.SMOOTH);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		stopButton = new Button(this, SWT.PUSH);
		stopButton.setText("Stop");
		// Only cancels; the worker reports the aborted result.
		stopButton.addListener(SWT.Selection, e -> controller.cancelAnalysis(this));
		summary = new Label(this, SWT.WRAP);
		summary.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		tree = new Tree(this, SWT.BORDER | SWT.FULL_SELECTION);
		tree.setHeaderVisible(true);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		for( String columnTitle : new String[] {"Field", "Type", "Docs", "%"} ) {
			TreeColumn column = new TreeColumn(tree, SWT.NONE);
			column.setText(columnTitle);
			column.setWidth(150);
		}
		
		// A double-click shows the documents that contain the field, the type or the value
		tree.addListener(SWT.DefaultSelection, e -> {
			TreeItem item = (TreeItem)e.item;
			// Value items carry a ValueQuery; their parent item holds the instance whose path the
			// query uses.
			if( item.getData() instanceof ValueQuery )
				controller.showContainingDocuments(connection, result, (AnalysisNode)item.getParentItem().getData(), Optional.of((ValueQuery)item.getData()));
			else
				controller.showContainingDocuments(connection, result, (AnalysisNode)item.getData(), Optional.empty());
		});
		
		tabItem = new CTabItem(folder, SWT.CLOSE);
		tabItem.setText(title);
		tabItem.setControl(this);
		folder.setSelection(tabItem);
	}

	/**
	 * @return the tab item that shows this tab
	 */
	public CTabItem getTabItem() {
		return tabItem;
	}

	/**
	 * Show how many of the target documents are analysed
	 */
	public void updateProgress(int completed, int target) {
		// showResult disposes the bar, so a late progress update does nothing.
		if( progressBar.isDisposed() ) return;
		progressBar.setMaximum(target);
		progressBar.setSelection(completed);
	}

	/**
	 * Show the summary and the tree of a result, in place of the progress
	 */
	public void showResult(AnalysisResult result) {
		// The tab may be closed before the result arrives.
		if( isDisposed() ) return;
		// Set before the tree fills, since a double-click reads it.
		this.result = result;
		progressBar.dispose();
		stopButton.dispose();
		summary.setText(result.getSummary());
		InstanceNode documents = result.topLevelDoc.getObjectInstance();
		if( documents != null ) addFields(tree, documents);
		layout();
	}

	/**
	 * Add the fields of an object, or the index fields of an array, each with its instances
	 */
	private void addFields(Widget parent, InstanceNode container) {
		for( AnalysisNode child : container.getChildren() ) {
			FieldNode field = (FieldNode)child;
			TreeItem fieldItem = addNodeItem(parent, field, field.getName(), "");
			for( AnalysisNode node : field.getChildren() ) {
				InstanceNode instance = (InstanceNode)node;
				String type = instance.getType().getAlias();
				// With only element types recorded, the type reads e.g. "array [string, object]".
				if( instance instanceof ArrayInstanceNode && !((ArrayInstanceNode)instance).getElementTypes().isEmpty() )
					type += " " + ((ArrayInstanceNode)instance).getElementTypes().stream().map(FieldType::getAlias).collect(Collectors.toList());
				TreeItem instanceItem = addNodeItem(fieldItem, instance, "", type);
				// Object instances add their nested fields, array instances their index fields;
				// scalar instances have no children.
				addFields(instanceItem, instance);
				// Values follow the nested fields; OBJECT and ARRAY instances keep none.
				instance.getValues().forEach((value, count) ->
					addItem(instanceItem, new ValueQuery(value), String.valueOf(value), "", String.valueOf(count)));
			}
		}
	}

	private TreeItem addNodeItem(Widget parent, AnalysisNode node, String name, String type) {
		// One decimal in the default locale, e.g. 66.666 shows as 66.7.
		return addItem(parent, node, name, type, String.valueOf(node.getContainingDocs()), String.format("%.1f", node.getPercent()));
	}

	private TreeItem addItem(Widget parent, Object data, String... texts) {
		// Top-level fields go under the Tree, all others under a TreeItem; any other widget throws
		// ClassCastException.
		TreeItem item = parent instanceof Tree ? new TreeItem((Tree)parent, SWT.NONE) : new TreeItem((TreeItem)parent, SWT.NONE);
		item.setData(data);
		item.setText(texts);
		return item;
	}
}
