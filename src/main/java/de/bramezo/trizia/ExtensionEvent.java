/*
 * Carries the ID of an extension along with the event source; the ID stays null with the
 * one-argument constructor until it is set.
 */
package de.bramezo.trizia;

import java.util.EventObject;

public class ExtensionEvent extends EventObject
{
    private String m_extensionID;

    public ExtensionEvent(Object source)
    {
        super(source);
    }

    public ExtensionEvent(Object source, String id)
    {
        super(source);
        setExtensionID(id);
    }

    public String getExtensionID()
    {
        return m_extensionID;
    }

    public void setExtensionID(String id)
    {
        m_extensionID = id;
    }
}
