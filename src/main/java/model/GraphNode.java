package model;

/**
 * A node of a graph.
 */
public interface GraphNode {
}
