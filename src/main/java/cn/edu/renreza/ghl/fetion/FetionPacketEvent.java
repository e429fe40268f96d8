/*
 * Adds only a public constructor for creating SIP-backed Fetion events.
 */
package cn.edu.renreza.ghl.fetion;

import app.event.AppEventWrapper;

public class FetionPacketEvent extends FetionEvent
{
    public FetionPacketEvent(AppEventWrapper wrapper)
    {
        super(wrapper);
    }
}
