/*
 * Listener contract: implementers handle a SIP-backed FetionEvent in process.
 */
package cn.edu.renreza.ghl.fetion;

public interface IFetionEventListener
{
    public void process(final FetionEvent event);
}
