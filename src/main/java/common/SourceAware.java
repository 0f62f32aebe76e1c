package common;

import model.Source;

/**
 * Something that can tell its Source.
 */
public interface SourceAware {
    Source getSource();
}
