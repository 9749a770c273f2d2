package cn.pridalor.app.smartdevice.anr.logic.module.xldevice;

//原生
/**
 * WiFi信息.
 * @note 管理内存分配, 目前只支持Byte类型 
 * @note 不安全手段, 开放见面内存 
 */
public class XLWiFiInfo {
    /**
     * These sizes are fixed. 33 holds a 32-byte SSID plus a terminating zero, and 18 holds a
     * 17-character MAC text plus one.
     */
    public byte[]    ssid        = new byte[33]; // WiFi名称
    public byte[]    bssid       = new byte[18]; // 无线路由MAC地址
    public byte      channel     = 0;            // 信道
    public byte      channelEx   = 0;            // 信道扩展
    public byte      signal      = 0;            // 信号强度
    public byte      encryption  = 0;            // 加密方式
    public byte[]    gateway     = new byte[40]; // 网关地址
    public byte[]    mac         = new byte[18]; // MAC地址
    public byte[]    address     = new byte[40]; // 网络地址
    public byte[]    password    = new byte[64]; // 连接密码
}
