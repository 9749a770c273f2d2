/*
 * Declares an empty public class with no fields or methods.
 */
package cn.pridalor.app.smartdevice.anr.view.setting.develop;

public class DevLogAct {}
