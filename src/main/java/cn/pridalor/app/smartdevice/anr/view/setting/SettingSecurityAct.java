package cn.pridalor.app.smartdevice.anr.view.setting;

/**
 * 设置::安全部分
 */
public class SettingSecurityAct {
}
