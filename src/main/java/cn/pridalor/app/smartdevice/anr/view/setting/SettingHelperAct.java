/*
 * Declares an empty class with no fields, methods or base type beyond Object.
 */
package cn.pridalor.app.smartdevice.anr.view.setting;

public class SettingHelperAct {
}
