/*
 * Mirrors a DOM element subtree as a tree of wrappers that keep only each element's name,
 * attributes and element children, and answers simple slash-separated path queries over it. The
 * constructor copies the whole subtree at once, so later changes to the DOM are not seen.
 * selectElements walks the path one step at a time through getChildsByName, and
 * selectSingleElement takes the first hit of that walk.
 */
package de.bramezo.trizia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Element
{
    private Map<String, String> attributes = new HashMap<String, String>();
    private List<Element> children = new ArrayList<Element>();
    private String name;
    private Document document;
    
    /**
     * Recurses into every child element before reading attributes; text, comment and other
     * non-element nodes are dropped. Attribute keys are the DOM node names, so prefixed attributes
     * keep their prefix.
     */
    Element(Document owner, org.w3c.dom.Element el)
    {
        document = owner;
        name = el.getNodeName();
        
        //Childs
        NodeList childNodes = el.getChildNodes();
        for(int i = 0; i < childNodes.getLength(); i++)
        {
            Node node = childNodes.item(i);
            if(node instanceof org.w3c.dom.Element)
            {
                Element child = new Element(document, (org.w3c.dom.Element) node);
                children.add(child);
            }
        }
        
        //Attributes
        NamedNodeMap map = el.getAttributes();
        for(int i = 0; i < map.getLength(); i++)
        {
            Node attr = map.item(i);
            attributes.put(attr.getNodeName(), attr.getNodeValue());
        }
    }

    public boolean hasAttribute(String name)
    {
        return attributes.containsKey(name);
    }
    
    public String getAttribute(String name)
    {
        return attributes.get(name);
    }

    /**
     * Steps are relative to this element, not the document root; a leading or doubled slash only
     * yields empty steps, which are skipped. Each step replaces the working set with the matching
     * children of every current node, so a step with no matches ends in an empty list.
     */
    public List<Element> selectElements(String expression)
    {
        List<Element> list = new ArrayList<Element>();
        String[] path = expression.split("/");

        List<Element> nodes = new ArrayList<Element>();
        nodes.add(this);
        for (int i = 0; i < path.length; i++)
        {
            String p = path[i];
            String attributeName = null;
            String attributeValue = null;
            if (p != null && p.length() != 0)
            {
                // A predicate is recognised only after a non-empty name, as in item[@id='a1']: tmp
                // becomes [id, 'a1'], the first and last characters of the value are cut off to
                // give a1, and p is reduced to item.
                if (p.indexOf("[@") > 0)
                {
                    String[] tmp = p.substring(p.indexOf("[@") + 2, p.indexOf("]")).split("=", 2);
                    attributeName = tmp[0];
                    attributeValue = tmp[1].substring(1, tmp[1].length() - 1);
                    
                    p = p.substring(0, p.indexOf("[@"));
                }
                
                List<Element> allChilds = new ArrayList<Element>();
                for (Element n : nodes)
                {
                      List<Element> childnodes = n.getChildsByName(p);
                    for (int x = 0; x < childnodes.size(); x++)
                    {
                        Element cn = childnodes.get(x);
                        // A child without the attribute gets null from getAttribute, which never
                        // equals the expected value, so it is left out.
                        if (attributeName == null || attributeValue.equals(cn.getAttribute(attributeName)))
                            allChilds.add(cn);
                    }
                }

                if (i == path.length - 1)
                {
                    list = allChilds;
                }
                else
                {
                    nodes = allChilds;
                }
            }
        }

        return list;
    }

    public Element selectSingleElement(String expression)
    {
        Element retnode = null;
        List<Element> nodes = selectElements(expression);

        if (nodes != null && nodes.size() > 0)
            retnode = nodes.get(0);

        return retnode;
    }

    /**
     * Compares the full node name, prefix included, and keeps document order.
     */
    public List<Element> getChildsByName(String name)
    {
        List<Element> ret = new ArrayList<Element>();
        List<Element> list = getChildren();
        for (int i = 0; i < list.size(); i++)
        {
            Element n = list.get(i);
            if (n.getName().equals(name))
            {
                ret.add(n);
            }
        }
        return ret;
    }

    private String getName()
    {
        return name;
    }

    /**
     * Hands out the internal list itself, so changes made by a caller alter this element's
     * children.
     */
    public List<Element> getChildren()
    {
        return children;
    }

    public Document getOwnerDocument()
    {
        return document;
    }
}
