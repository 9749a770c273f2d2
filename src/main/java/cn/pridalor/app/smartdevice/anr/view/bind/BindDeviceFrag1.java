/*
 * Lists the Wi-Fi networks found by a scan, lets the user pick one, asks for a password when
 * needed, joins it on a pool thread and then passes it to BindDeviceAct.connectDevice. scanDevice
 * scans in the background, posts the results to the UI thread, and reloadData sorts and groups
 * them into two lists that share row order: m_wifis holds the networks and m_data holds the
 * adapter rows. m_strSsidCurr and m_strBSSIDCurr record the network the phone is on; they are set
 * by reloadData, connectWiFi and onWiFiChanged and read when rows are drawn. One instance is
 * shared through getInstance until release drops it.
 */
package cn.pridalor.app.smartdevice.anr.view.bind;

import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;
import cn.pridalor.app.smartdevice.anr.core.base.common.ThreadEx;
import cn.pridalor.app.smartdevice.anr.core.ext.act.FragEx;
import cn.pridalor.app.smartdevice.anr.core.ext.act.ListItem;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.BaseRecyclerAdapter;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.RecyclerViewHolder;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.listener.OnItemTouchListener;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.manager.LinearLayoutManagerEx;
import cn.pridalor.app.smartdevice.anr.core.utils.WiFiInfo;
import cn.pridalor.app.smartdevice.anr.core.utils.WiFiManager;
import cn.pridalor.app.smartdevice.anr.logic.driver.network.NetworkDriver;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class BindDeviceFrag1 extends FragEx {

	// 单例
	private static BindDeviceFrag1 m_instance = null;

	// Android视图对象
	private View m_contentView;

	// 数据（视图数据和实际数据）
	private ArrayList<WiFiInfo> m_wifis = new ArrayList<WiFiInfo>();
	/**
	 * Row i of m_data is the row for m_wifis.get(i); bindData and onItemClick read m_wifis by the
	 * adapter position, so both lists must keep the same length and order.
	 */
	private ArrayList<ListItem> m_data = new ArrayList<ListItem>();

	// Adapter
	private BaseRecyclerAdapter<ListItem> m_adapter;

	// 当前的WiFi名称
	private String m_strSsidCurr;
	/**
	 * Rows are marked as connected by BSSID, not SSID, so other access points with the same name
	 * are not labelled.
	 */
	private String m_strBSSIDCurr;

	/**
	 * Creates the fragment on first use and returns the same one until release() clears it, so the
	 * lists and the current network outlive a rebuilt view.
	 */
	public static BindDeviceFrag1 getInstance() {
		if (m_instance == null) {
			m_instance = new BindDeviceFrag1();
		}

		return m_instance;
	}

	public BindDeviceFrag1() {
	}

	// 外部主动释放
	public void release() {
		// Only clears the static reference; the next getInstance() builds a fresh fragment with
		// empty lists.
		m_instance = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 检查 Location 权限，没有则请求
		if (!((BindDeviceAct) getActivity()).checkLocationGrant()) {
			((BindDeviceAct) getActivity()).m_bNeedGrant = true;
			((BindDeviceAct) getActivity()).requestLocationGrant();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		// 为 Frag 绑定视图资源
		m_contentView = inflater.inflate(R.layout.binddevice_frag1, parent, false);
		
		View emptyView = m_contentView.findViewById(R.id.emptyView);
		AppCompatTextView emptyTips = (AppCompatTextView) m_contentView.findViewById(R.id.emptyTips);
		
		// m_data can already hold rows when the view is rebuilt on the kept instance, and the
		// empty placeholder is then hidden at once.
		if (m_data.size() > 0) {
			emptyView.setVisibility(View.GONE);
		}
		
		emptyTips.setText(R.string.bindDevice_frag1_widget_emptyTips4Device);
		
		AppCompatButton btn1 = (AppCompatButton) m_contentView
				.findViewById(R.id.btn1);
		
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passes control back to the activity's handler with what 3 and arg1 0; how those
				// codes are handled lives in BindDeviceAct.
				Message msg = new Message();
				msg.what = 3;
				msg.arg1 = 0;
				((BindDeviceAct) getActivity()).m_h.sendMessage(msg);
			}
		});
		
		// 初始化 RecyclerView 视图组件
		initRecyclerView();

		// 扫描设备
		if (((BindDeviceAct) getActivity()).checkLocationGrant()) {
			// Without location permission no scan starts here; onCreate has already asked for it,
			// and scanDevice is public so it can be run later.
			scanDevice();
		}

		return m_contentView;
	}

	// 初始化 RecyclerView
	private void initRecyclerView() {
		m_adapter = new BaseRecyclerAdapter<ListItem>(getContext(), m_data) {
			@Override
			public int getItemLayoutId(int viewType) {
				return R.layout.cmn_item_next;
			}

			@Override
			public void bindData(RecyclerViewHolder holder, int position) {
				ListItem item = m_data.get(position);
				// Relies on m_wifis having the same row order as m_data, which reloadData keeps.
				WiFiInfo wifiInfo = m_wifis.get(position);

				holder.setText(R.id.tv1, item.name);

				if (wifiInfo.bssid.equals(m_strBSSIDCurr)) {
					holder.setText(R.id.tv2,
							R.string.bindDevice_frag1_widget_connected);
				} else {
					holder.setText(R.id.tv2, "");
				}

				// Signal levels 1 to 4 each get their own bars icon, and any other level falls to
				// the empty-bars icon; encryption 0 picks the open icon, any other value the lock
				// icon.
				switch (WiFiManager.getLevelByDbm(wifiInfo.signal)) {
				case 1:
					holder.getImageView(R.id.iv1).setImageResource(
							wifiInfo.encryption == 0 ? R.mipmap.ic_item_wifi1
									: R.mipmap.ic_item_wifi1_lock);
					break;
				case 2:
					holder.getImageView(R.id.iv1).setImageResource(
							wifiInfo.encryption == 0 ? R.mipmap.ic_item_wifi2
									: R.mipmap.ic_item_wifi2_lock);
					break;
				case 3:
					holder.getImageView(R.id.iv1).setImageResource(
							wifiInfo.encryption == 0 ? R.mipmap.ic_item_wifi3
									: R.mipmap.ic_item_wifi3_lock);
					break;
				case 4:
					holder.getImageView(R.id.iv1).setImageResource(
							wifiInfo.encryption == 0 ? R.mipmap.ic_item_wifi4
									: R.mipmap.ic_item_wifi4_lock);
					break;
				default:
					holder.getImageView(R.id.iv1).setImageResource(
							wifiInfo.encryption == 0 ? R.mipmap.ic_item_wifi0
									: R.mipmap.ic_item_wifi0_lock);
					break;
				}
			}
		};

		RecyclerView recyclerview = (RecyclerView) m_contentView
				.findViewById(R.id.recyclerView);
		recyclerview.setLayoutManager(new LinearLayoutManagerEx(getContext())); // 设置layout-manager

		recyclerview.setItemAnimator(new DefaultItemAnimator());
		recyclerview.setAdapter(m_adapter); // 设置adapter
		recyclerview.addOnItemTouchListener(new OnItemTouchListener(recyclerview) {

			@Override
			public void onItemClick(RecyclerView.ViewHolder vh, int position) {
				final WiFiInfo wifiInfo = m_wifis.get(position);
				WiFiInfo wifiCurr = new WiFiInfo();
				WiFiManager wifiMgr = new WiFiManager(getContext());
				wifiMgr.getCurrentWiFiInfo(wifiCurr);

				// No password is asked for when the network is the one the phone is on, is open
				// (encryption 0), or is already saved on the phone.
				if (wifiInfo.ssid.equals(wifiCurr.ssid)
						|| wifiInfo.encryption == 0
						|| wifiMgr.exist(wifiInfo.ssid)) {
					connectWiFi(wifiInfo);
				} else {
					View contentView = LayoutInflater.from(getContext())
							.inflate(R.layout.cmn_dlg_tbar_et, null);
					String strTitle = getActivity()
							.getResources()
							.getString(
									R.string.bindDevice_frag1_widget_passwordTitle);
					AppCompatTextView title = (AppCompatTextView) contentView
							.findViewById(R.id.title);
					title.setText(String.format(strTitle, wifiInfo.ssid));
					final AppCompatEditText et1 = (AppCompatEditText) contentView
							.findViewById(R.id.et1);
					// Adding the visible-password variation shows the typed characters instead of
					// dots.
					et1.setInputType(et1.getInputType()
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					final AppCompatButton btn1 = (AppCompatButton) contentView
							.findViewById(R.id.btn1);
					final AppCompatButton btn2 = (AppCompatButton) contentView
							.findViewById(R.id.btn2);

					final BottomSheetDialog dialog = new BottomSheetDialog(
							getContext());
					dialog.setContentView(contentView);
					dialog.show();

					btn1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});

					btn2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String strPassword = et1.getText().toString();
							if (AlgoString.isEmpty(strPassword)) {
								showToast(R.string.cmn_password_msg_isEmpty);
							} else {
								dialog.cancel();
								// The password is stored on the same WiFiInfo held in m_wifis, so
								// it stays on that row.
								wifiInfo.password = strPassword;
								connectWiFi(wifiInfo);
							}
						}
					});
				}
			}

			@Override
			public void onItemLongClick(RecyclerView.ViewHolder holder,
					int position) {
			}
		});
	}

	// 连接 Wi-Fi
	private void connectWiFi(final WiFiInfo wifiInfo) {
		// 检查 Wi-Fi 是否开启
		NetworkDriver nwdv = MainApp.getLcc().getNetworkDriver();
		if (!nwdv.isWiFiEnabled(getContext())) {
			showToast(R.string.cmn_msg_wifiDisabled);
		} else {
			showWorkingDlg(R.string.bindDevice_frag1_workingDlg_connecting);

			// Runs on a pool thread because the wait below can last up to 15 s; if the fragment
			// detaches, getActivity() and getContext() return null, and the NullPointerException
			// that follows is caught, which ends the task without a message.
			MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						boolean bRet = false;
						WiFiInfo wifiInfoCurr = new WiFiInfo();
						WiFiManager wifiMgr = new WiFiManager(getContext());

						// Already being on the chosen SSID counts as success, with no reconnect.
						if (wifiMgr.getCurrentWiFiInfo(wifiInfoCurr)
								&& wifiInfo.ssid.equals(wifiInfoCurr.ssid)) {
							bRet = true;
						} else {
							// A saved network is joined by name alone and must succeed to go on;
							// an unsaved one is joined in the next test with the item's password
							// and encryption.
							if (!wifiMgr.exist(wifiInfo.ssid)
									|| wifiMgr.connect(wifiInfo.ssid)) {
								if (wifiMgr.exist(wifiInfo.ssid)
										|| wifiMgr.connect(wifiInfo.ssid,
												wifiInfo.password,
												wifiInfo.encryption)) {
									// Waits 500 ms, then polls every 100 ms for up to 15 s, until
									// the phone is on the chosen SSID (the network it leaves may
									// still be reported for a while).
									long lTime1 = System.currentTimeMillis();
									// The 15 s limit counts from before this 500 ms sleep, so
									// polling runs for about 14.5 s at most.
									ThreadEx.trySleep(500);

									// 验证连接是否已成功
									while (true) {
										long lTime2 = System.currentTimeMillis();
										if (lTime2 - lTime1 > 15000) {
											break;
										}

										if (nwdv.isWiFiConnected(getContext())) {
											wifiMgr.getCurrentWiFiInfo(wifiInfoCurr);
											if (wifiInfo.ssid.equals(wifiInfoCurr.ssid)) {
												m_strSsidCurr = wifiInfoCurr.ssid;
												m_strBSSIDCurr = wifiInfoCurr.bssid;
												bRet = true;
												break;
											}
										}
										ThreadEx.trySleep(100);
									}
								}
							}
						}

						// On failure the working dialog is closed here; on success it is left
						// open, and the redrawn list shows the new connected row before the
						// network and 0 go to connectDevice.
						if (!bRet) {
							showToast(R.string.bindDevice_frag1_msg_connectDeviceFailure);
							hideWorkingDlg();
						} else {
							notifyDataSetChanged(m_adapter);
							((BindDeviceAct) getActivity()).connectDevice(
									wifiInfo, 0);
						}
					} catch (NullPointerException e) {
					}
				}
			});
		}
	}

	/**
	 * Sorts the scan results in place, adds the network the phone is on if the scan missed it, and
	 * rebuilds m_wifis and m_data. The caller's list is changed too, so scanDevice hands the
	 * sorted and extended list to the activity.
	 */
	private void reloadData(ArrayList<WiFiInfo> wifis) {
		try {
			WiFiInfo wifiInfoCurr = new WiFiInfo();
			WiFiManager wifiMgr = new WiFiManager(getContext());
			if (wifiMgr.getCurrentWiFiInfo(wifiInfoCurr)
					&& wifiInfoCurr.ssid != null) {
				m_strSsidCurr = wifiInfoCurr.ssid;
				m_strBSSIDCurr = wifiInfoCurr.bssid;
			}

			// m_strSsidCurr can still hold a value from an earlier call even when the current
			// lookup above fails.
			if (m_strSsidCurr != null) {
				boolean bExist = false;

				for (WiFiInfo wifiInfo : wifis) {
					if (wifiInfo.ssid.equals(m_strSsidCurr)) {
						bExist = true;
						break;
					}
				}

				// Off any network the phone reports no real SSID (nor a BSSID), so nothing is added.
				if (!bExist && MainApp.getLcc().getNetworkDriver().isWiFiConnected(getContext())) {
					// Added to the caller's list, not a copy, so the activity's list from
					// scanDevice includes it as well.
					wifis.add(wifiInfoCurr);
				}
			}

			// Sorts by signal, highest first, by swapping out-of-order pairs; for example, signals
			// [-70, -50] give i=0, j=1, -70 < -50, so the two swap to [-50, -70].
			for (int i = 0; i < wifis.size() - 1; i++) {
				for (int j = i + 1; j < wifis.size(); j++) {
					if (wifis.get(i).signal < wifis.get(j).signal) {
						WiFiInfo temp = wifis.get(j);
						// The swap uses add and remove: inserting at j pushes the old j item to
						// j+1, which is then removed, and the same is done at i with temp.
						wifis.add(j, wifis.get(i));
						wifis.remove(j + 1);
						wifis.add(i, temp);
						wifis.remove(i + 1);
					}
				}
			}

			m_wifis.clear();

			int nCount = 0, nPos;

			// Networks that are open or whose SSID contains "smartled" in any case go to the
			// front, in signal order. The current network becomes the first of that group. Other
			// networks are added after it, except that the current network is placed right after
			// the group (index nCount). Networks without a name are left out, as m_data leaves
			// them out, so that both lists keep the same rows.
			for (WiFiInfo wifiInfo : wifis) {
				if (AlgoString.isEmpty(wifiInfo.ssid)) {
					continue;
				}
				if (wifiInfo.ssid.toLowerCase().contains("smartled")
						|| (wifiInfo.encryption == 0)) {
					// Example: sorted X (locked), Y (open), Z ("SmartLED_1", locked), W (locked,
					// current) builds [X], then [Y, X], then [Y, Z, X], and W goes in at nCount 2,
					// giving [Y, Z, W, X].
					nPos = nCount++;
					if (wifiInfo.ssid.equals(m_strSsidCurr)) {
						// nCount is still incremented, so the group's end index stays right even
						// though the current network moves to the front.
						nPos = 0;
					}
					m_wifis.add(nPos, wifiInfo);
				} else {
					nPos = m_wifis.size();
					if (wifiInfo.ssid.equals(m_strSsidCurr)) {
						nPos = nCount;
					}
					m_wifis.add(nPos, wifiInfo);
				}
			}

			m_data.clear();

			// Empty names were already skipped above, so each entry of m_wifis gets a row here and
			// the two lists stay aligned.
			for (WiFiInfo wifiInfo : m_wifis) {
				String name = wifiInfo.ssid;
				if (!AlgoString.isEmpty(name)) {
					m_data.add(new ListItem(ListItem.TYPE.NEXT, 0, name));
				}
			}

			notifyDataSetChanged(m_adapter);
		} catch (NullPointerException e) {
		}
	}

	// 扫描设备
	public void scanDevice() {
		// 检查 Wi-Fi 是否开启
		NetworkDriver nwdv = MainApp.getLcc().getNetworkDriver();
		if (!nwdv.isWiFiEnabled(getContext())) {
			showToast(R.string.cmn_msg_wifiDisabled);
		} else {
			showWorkingDlg(R.string.bindDevice_frag1_workingDlg_scanDevice);
			showToast(R.string.bindDevice_frag1_workingDlg_scanDevice);
			MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						final ArrayList<WiFiInfo> wifis = new ArrayList<WiFiInfo>();
						WiFiManager wifiMgr = new WiFiManager(getActivity());
						final AtomicBoolean bIsSuccess = new AtomicBoolean(
								false);

						bIsSuccess.set(wifiMgr.scan(wifis));

						// A scan that succeeds but finds nothing is reported as a failure, and the
						// list keeps its old rows.
						if (bIsSuccess.get() && wifis.size() > 0) {
							// reloadData changes views and the adapter, so it runs as a posted
							// Runnable rather than on the pool thread.
							m_h.post(new Runnable() {
								@Override
								public void run() {
									try {
										View emptyView = m_contentView.findViewById(R.id.emptyView);
										if (emptyView != null) {
											emptyView.setVisibility(View.GONE);
										}
										
										reloadData(wifis);

										((BindDeviceAct) getActivity()).m_wifis
												.clear();
										((BindDeviceAct) getActivity()).m_wifis
												.addAll(wifis);
									} catch (RuntimeException e) {
									}
								}
							});
						} else {
							showToast(R.string.bindDevice_frag1_msg_scanDeviceFailure);
						}
						// Runs right after posting, so the working dialog may close before the
						// posted reload has run.
						hideWorkingDlg();
					} catch (NullPointerException e) {
					}
				}
			});
		}
	}

	// 响应 Wi-Fi 发生变化的事件
	public void onWiFiChanged(WiFiInfo wifiInfo) {
		try {
			// Stores the reported network and redraws existing rows so the connected label follows
			// it; a null wifiInfo ends in the caught exception and changes nothing.
			if (m_strSsidCurr != wifiInfo.ssid) {
				m_strSsidCurr = wifiInfo.ssid;
				m_strBSSIDCurr = wifiInfo.bssid;
				if (m_adapter != null && m_data.size() != 0) {
					notifyDataSetChanged(m_adapter);
				}
			}
		} catch (NullPointerException e) {
		}
	}
}
