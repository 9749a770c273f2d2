/*
 * Plain mutable holder for one Wi-Fi network's identifiers, credentials, addresses and radio
 * values.
 */
package cn.pridalor.app.smartdevice.anr.core.utils;

public class WiFiInfo
{
	public String mac;
	public String ssid;
	public String bssid;
	public String password;
	public String address;
	public String gateway;
	
	public byte encryption;
	public byte channel;
	public byte channelEx;
	public byte signal;
}
