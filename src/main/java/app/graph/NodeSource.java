/*
 * Joins GraphNode and SourceAware into one type that returns its Source.
 */
package app.graph;

import common.SourceAware;
import model.GraphNode;
import model.Source;

public interface NodeSource extends GraphNode, SourceAware {
    public Source getSource();
}
