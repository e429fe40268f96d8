/*
 * Marker subtype that adds no methods and still receives FetionEvent.
 */
package cn.edu.renreza.ghl.fetion;

public interface IFetionPacketEventListener extends IFetionEventListener
{
}
