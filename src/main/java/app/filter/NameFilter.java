/*
 * Accepts HTML tag nodes whose tag name equals a fixed name, ignoring case.
 */
package app.filter;

import org.htmlcleaner.TagNode;

public class NameFilter implements NodeFilter{
    private String name;
    
    public NameFilter(String name){
        this.name = name;
    }
    
    @Override
    public boolean matches(TagNode node){
        // A null node never matches, and neither does a null name.
        return node == null ? false : 
               node.getName().equalsIgnoreCase(name);
    }
}
