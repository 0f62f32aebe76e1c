package app.filter;

import markup.HtmlNode;

/**
 * Predicate over markup nodes; each implementation decides how a null node is handled.
 */
public interface NodeFilter {
  boolean matches(HtmlNode node);
}
