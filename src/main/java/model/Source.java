package model;

/**
 * Where a node comes from.
 */
public interface Source {
}
