/*
 * Single-method predicate deciding whether an HTML tag node is accepted.
 */
package app.filter;

import org.htmlcleaner.TagNode;

public interface NodeFilter {
  boolean matches(TagNode node);
}
