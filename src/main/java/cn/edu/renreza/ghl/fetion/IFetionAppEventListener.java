/*
 * Listener contract: implementers handle a FetionAppEvent in process.
 */
package cn.edu.renreza.ghl.fetion;

public interface IFetionAppEventListener
{
    public void process(final FetionAppEvent event);
}
