/*
 * Gives read-only access to a SIP message that arrives as the source of an AppEventWrapper,
 * passing each query on headers, first line and body straight to that message.
 */
package cn.edu.renreza.ghl.fetion;

import app.event.AppEventWrapper;
import app.net.sip.socket.SipMessage;

import java.util.Map;

public class FetionEvent
{
    private AppEventWrapper wrapper = null;
    private SipMessage message = null;

    /**
     * Package-private, so subclasses such as FetionPacketEvent expose it; the cast throws
     * ClassCastException when the wrapper's source is not a SipMessage.
     */
    FetionEvent(AppEventWrapper wrapper)
    {
        this.wrapper = wrapper;
        this.message = (SipMessage) this.wrapper.getSource();
    }

    public String getHeader(String name)
    {
        return this.message.getHeader(name);
    }

    public boolean isHeaderExist(String name)
    {
        return this.message.hasHeader(name);
    }

    public String getFirstLine()
    {
        return this.message.getFirstLine();
    }

    public String getBody()
    {
        return this.message.getBody();
    }

    public Map<String, String> getHeaders()
    {
        return message.getHeaders();
    }

    public boolean hasBody()
    {
        return this.message.hasBody();
    }

    @Override
    public String toString()
    {
        return this.message.toString();
    }
}
