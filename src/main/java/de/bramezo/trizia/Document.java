/*
 * Wraps a DOM document in an Element tree built once from its root element, and passes path
 * lookups on to that root.
 */
package de.bramezo.trizia;

public class Document
{
    Element root;
    
    public Document(org.w3c.dom.Document doc)
    {
        root = new Element(this, doc.getDocumentElement());
    }

    public Element getDocumentElement()
    {
        return root;
    }

    public Element selectSingleElement(String expression)
    {
        return root.selectSingleElement(expression);
    }
}
