/*
 * Declares MarketAct, a class with no fields or methods.
 */
package cn.pridalor.app.smartdevice.anr.view.market;

public class MarketAct {

}
