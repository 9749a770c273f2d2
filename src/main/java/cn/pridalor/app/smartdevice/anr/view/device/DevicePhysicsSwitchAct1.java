/*
 * Shows switch devices as a three-column grid so the user can select devices, toggle one device's
 * switch, or pass the selection to DevicePhysicsSwitchAct2. Each group's header row is followed by
 * its online devices, and the group of ungrouped devices is kept last. initData rebuilds the list
 * from DeviceMgr. The device listener edits the list in place as devices arrive, leave or change,
 * and a Wi-Fi network state broadcast triggers a full rebuild. Each of these list edits is
 * followed by onRefresh, which posts the adapter update and the empty-view text to m_h.
 */
package cn.pridalor.app.smartdevice.anr.view.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.BaseRecyclerAdapter;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.RecyclerViewHolder;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.listener.OnItemClickListener;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.manager.StaggeredGridLayoutManagerEx;
import cn.pridalor.app.smartdevice.anr.logic.driver.share.ShareDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceConstants.XL_DEVICE_TYPE;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.view.BaseAct;
import cn.pridalor.app.smartdevice.anr.view.bind.BindDeviceAct;
import cn.pridalor.app.smartdevice.anr.view.group.GroupEditorAct;
import cn.pridalor.app.smartdevice.anr.view.guide.IntroConfig;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.prefs.PreferencesManager;

import java.util.ArrayList;
import java.util.Vector;

/**
 * onCreate registers the device listener and the broadcast receiver and builds the list; onDestroy
 * undoes both registrations.
 */
public class DevicePhysicsSwitchAct1 extends BaseAct {
	/**
	 * Flat rows: a GROUP node followed by its online CHILD nodes, with the ungrouped group last
	 * when it is listed. The same list backs the adapter and the item decoration, and the listener
	 * and receiver edit it under a lock on itself.
	 */
	private ArrayList<DeviceNode> m_data = new ArrayList<>();
	private BaseRecyclerAdapter<DeviceNode> m_adapter;

	private DeviceNode m_devNodeUND = null; // 无父节点的分组(未分组的设备)
	private PreferencesManager m_preferMgr;
	/**
	 * While set, later showIntro calls do nothing; the intro listener clears it when the user taps
	 * the intro.
	 */
	private boolean m_bIsIntroShowing = false;
	private boolean m_bIsRegisterReceiver = false; // 是否注册了广播监听器

	/**
	 * Keeps m_data in step with DeviceMgr without a full rebuild. On enter and change, group nodes
	 * are ignored, and only devices add or remove rows.
	 */
	DeviceMgr.OnDeviceListener m_deviceListener = new DeviceMgr.OnDeviceListener() {
		@Override
		public void onEnter(final DeviceNode devNode) {
			// 开关分组处理
			if (devNode.getType() == XL_DEVICE_TYPE.GROUP) {
				return;
			}

			// pos defaults to the list size, which appends. If the parent group is listed and is
			// not the ungrouped one, the scan stops at the index of that group's last listed
			// child, and the device is inserted there, inside the group's block; e.g. [G1, c1, c2,
			// G2] gives pos 2 and then [G1, c1, d, c2, G2]. A device of the ungrouped group is
			// appended, because that block is last.
			synchronized (m_data) {
				int pos = m_data.size();
				DeviceNode groupNode = devNode.getParentNode();

				if (m_data.contains(groupNode)) {
					if (groupNode != m_devNodeUND) {
						pos = m_data.indexOf(groupNode);
						while (m_data.size() > pos + 1 && m_data.get(pos + 1).getType() == XL_DEVICE_TYPE.CHILD) {
							pos++;
						}
					}
					m_data.add(pos, devNode);
				} else {
					if (m_data.contains(m_devNodeUND)) {
						pos = m_data.indexOf(m_devNodeUND);
					}
					m_data.add(pos, groupNode);
					m_data.add(pos + 1, devNode);
				}
			}

			onRefresh();
			// The intro reads the list's views, so it runs on the main thread.
			m_h.post(new Runnable() {
				@Override
				public void run() {
					showIntro();
				}
			});
		}

		@Override
		public void onLeave(final DeviceNode devNode) {
			// A node with no row, such as an offline device or a group already dropped, needs no
			// change.
			if (!m_data.contains(devNode)) {
				return;
			}
			// 开关分组处理
			synchronized (m_data) {
				// A device row is removed by itself; its group header is left as it is.
				if (devNode.getType() == XL_DEVICE_TYPE.CHILD) {
					m_data.remove(devNode);
				} else {
					int pos = m_data.indexOf(devNode);
					ArrayList<DeviceNode> childNodes = new ArrayList<DeviceNode>();
					// Collects the CHILD entries directly after the removed group. They move
					// after the ungrouped group, which is appended first if it is not listed (the
					// device core has made it their parent).
					while (m_data.size() > pos + 1 && m_data.get(pos + 1).getType() == XL_DEVICE_TYPE.CHILD) {
						childNodes.add(m_data.get(++pos));
					}

					m_data.remove(devNode);
					m_data.removeAll(childNodes);
					// If no ungrouped group was found when the list was built, it is taken from
					// the parent of the first moved child.
					if (m_devNodeUND == null && !childNodes.isEmpty()) {
						m_devNodeUND = childNodes.get(0).getParentNode();
					}
					if (m_devNodeUND != null && !m_data.contains(m_devNodeUND)){
						m_data.add(m_devNodeUND);
					}
					m_data.addAll(childNodes);
				}
			}
			onRefresh();
		}

		@Override
		public void onChange(DeviceNode devNode) {
			// 开关分组处理
			if (devNode.getType() == XL_DEVICE_TYPE.GROUP) {
				return;
			}

			synchronized (m_data) {
				// A device that comes online without a row is placed by the same rules as onEnter.
				if (devNode.isOnline() && !m_data.contains(devNode)) {
					int pos = m_data.size();
					DeviceNode groupNode = devNode.getParentNode();
	
					if (m_data.contains(groupNode)) {
						if (groupNode != m_devNodeUND) {
							pos = m_data.indexOf(groupNode);
							while (m_data.size() > pos + 1 && m_data.get(pos + 1).getType() == XL_DEVICE_TYPE.CHILD) {
								pos++;
							}
						}
						m_data.add(pos, devNode);
					} else {
						if (m_data.contains(m_devNodeUND)) {
							pos = m_data.indexOf(m_devNodeUND);
						}
						m_data.add(pos, groupNode);
						m_data.add(pos + 1, devNode);
					}
				} else if (!devNode.isOnline() && m_data.contains(devNode)) {
					m_data.remove(devNode);
					DeviceNode groupNode = devNode.getParentNode();
					int pos = m_data.indexOf(groupNode);
					if (pos == m_data.size() - 1 || m_data.get(pos + 1).getType() == XL_DEVICE_TYPE.GROUP) {
						m_data.remove(groupNode);
					}
				}
			}

			onRefresh();
		}
	};

	/**
	 * Rebuilds the whole list from DeviceMgr under the same lock the device listener uses, then
	 * refreshes the view.
	 */
	private BroadcastReceiver m_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				synchronized (m_data) {
					initData();
				}
				onRefresh();
			}
		}
	};

	@Override
	protected void onDestroy() {
		// The flag guards unregisterReceiver, which throws IllegalArgumentException for a receiver
		// that was never registered.
		if (m_bIsRegisterReceiver) {
			unregisterReceiver(m_receiver);
		}
		super.onDestroy();
		// Stops device callbacks from editing m_data and posting refreshes once the activity is
		// gone.
		MainApp.getLcc().getDeviceMgr().unregisterDeviceListener(m_deviceListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered before initData; initData clears m_data and rebuilds it, so edits from an
		// early callback are replaced.
		MainApp.getLcc().getDeviceMgr().registerDeviceListener(m_deviceListener);
		super.onCreate(savedInstanceState);
		final SwipeRefreshLayout swipeRefreshLayout;

		setContentView(R.layout.device_physicsswitch_act1);

		((AppCompatTextView)findViewById(R.id.title)).setText(R.string.devicePhysicsSwitch_title);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		AppCompatButton btn1 = (AppCompatButton)findViewById(R.id.btn1);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Gathers the selection from every group in DeviceMgr, not from m_data; a device
				// counts only if it is both online and checked.
				boolean isHave = false;
				ArrayList<DeviceNode> checkedNodes = new ArrayList<DeviceNode>();

				Vector<DeviceNode> groupNodes = MainApp.getLcc().getDeviceMgr().getDeviceNodes();
				for (DeviceNode groupNode : groupNodes) {
					if (groupNode.getChildCount() == 0) {
						continue;
					}
					Vector<DeviceNode> childNodes = groupNode.getChildren();
					for (DeviceNode childNode : childNodes) {
						if (childNode.isOnline() && childNode.isChecked()) {
							isHave = true;
							checkedNodes.add(childNode);
						}
					}
				}

				if (isHave) {
					ShareDriver shdv = MainApp.getLcc().getShareDriver();
					// Hands the selection over through ShareDriver: the single node is cleared and
					// the checked devices are added to its list before DevicePhysicsSwitchAct2
					// starts.
					shdv.deviceNode.set(null);
					shdv.deviceNodes.addAll(checkedNodes);
					startActivity(new Intent(m_ctx, DevicePhysicsSwitchAct2.class));
				} else {
					showToast(R.string.devicePhysicsSwitch_msg_unselected);
				}
			}
		});

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(m_receiver, intentFilter);
		m_bIsRegisterReceiver = true;

		// initData must fill m_data before initRecyclerView hands that same list to the adapter
		// and the decoration.
		initData();
		initRecyclerView();
		onRefresh();
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Asks DeviceMgr to refresh the device of every child in every group, offline ones
				// included.
				Vector<DeviceNode> groupNodes =  MainApp.getLcc().getDeviceMgr().getDeviceNodes();
				for (DeviceNode groupNode : groupNodes) {
					if (groupNode.getChildCount() == 0) {
						continue;
					}
					Vector<DeviceNode> childNodes = groupNode.getChildren();
					for (DeviceNode childNode : childNodes) {
						MainApp.getLcc().getDeviceMgr().refresh(childNode.getDevice());
					}
				}
				// The spinner stops after a fixed 300 ms, whether or not the refreshes have
				// finished.
				m_h.postDelayed(new Runnable() {
					@Override
					public void run() {
						swipeRefreshLayout.setRefreshing(false);
					}
				}, 300);
			}
		});
	
		m_preferMgr = new PreferencesManager(this);
	}

	// 填充或刷新数据列表
	private void initData() {
		// Each rebuild unchecks every group and device, online or not, so it also drops the user's
		// current selection.
		m_data.clear();
		m_devNodeUND = null;

		// 开关分组处理
		Vector<DeviceNode> groupNodes = MainApp.getLcc().getDeviceMgr().getDeviceNodes();
		for (DeviceNode groupNode : groupNodes) {
			if (groupNode.getChildCount() == 0) {
				continue;
			}
			// Groups that have a parent are listed in DeviceMgr order. The group without a parent
			// is held back and appended after the loop, so ungrouped devices come last.
			if (null != groupNode.getParentNode()) {
				groupNode.setChecked(false);
				m_data.add(groupNode);
				boolean bIsHave = false;
				Vector<DeviceNode> childNodes = groupNode.getChildren();
				for (DeviceNode childNode : childNodes) {
					childNode.setChecked(false);
					if (childNode.isOnline()) {
						bIsHave = true;
						m_data.add(childNode);
					}
				}
				// A group is listed only when at least one of its devices is online; otherwise the
				// header added above is taken out again.
				if (!bIsHave) {
					m_data.remove(groupNode);
				}
			} else {
				m_devNodeUND = groupNode;
			}
		}

		if (null != m_devNodeUND) {
			m_devNodeUND.setChecked(false);
			m_data.add(m_devNodeUND);
			boolean bIsHave = false;
			Vector<DeviceNode> childNodes = m_devNodeUND.getChildren();
			for (DeviceNode childNode : childNodes) {
				childNode.setChecked(false);
				if (childNode.isOnline()) {
					bIsHave = true;
					m_data.add(childNode);
				}
			}
			if (!bIsHave) {
				m_data.remove(m_devNodeUND);
			}
		}
	}

	private void initRecyclerView() {
		// 初始化适配器
		m_adapter = new BaseRecyclerAdapter<DeviceNode>(m_ctx, m_data) {
			@Override
			public int getItemLayoutId(int viewType) {
				// The viewType is used as a list index here to choose between the header layout
				// and the device layout.
				return (m_data.get(viewType).getType() == XL_DEVICE_TYPE.GROUP) ? R.layout.group_editor_item_group : R.layout.group_editor_item_child;
			}

			@Override
			public void bindData(final RecyclerViewHolder holder, int position) {
				final DeviceNode deviceNode;
				// Listener callbacks can shrink the list between a notify and this bind; a
				// position past the end leaves the row unbound.
				try {
					deviceNode = m_data.get(position);
				} catch (IndexOutOfBoundsException e) {
					return;
				}

				if (deviceNode.getType() == XL_DEVICE_TYPE.GROUP) {
					holder.setText(R.id.tv1, deviceNode.getShowName());

					// The header checkbox is set from the group's online devices: all checked
					// gives selected, some gives half, none gives unselected. For example, 3
					// online devices with 1 checked show the half icon and uncheck the group.
					// Because isAll starts true, a group with no online device counts as all
					// checked.
					boolean isHave = false;
					boolean isAll = true;
					Vector<DeviceNode> childNodes = deviceNode.getChildren();
					for (DeviceNode childNode : childNodes) {
						if (childNode.isOnline()) {
							if (!childNode.isChecked()) {
								isAll = false;
							}
							if (childNode.isChecked()) {
								isHave = true;
							}
						}
					}
					if (isAll) {
						deviceNode.setChecked(true);
						holder.getImageView(R.id.iv2).setImageResource(R.mipmap.ic_checkbox_selected);
					} else {
						deviceNode.setChecked(false);
						if (isHave) {
							holder.getImageView(R.id.iv2).setImageResource(R.mipmap.ic_checkbox_halfselect);
						} else {
							holder.getImageView(R.id.iv2).setImageResource(R.mipmap.ic_checkbox_unselected);
						}
					}
					// The header checkbox is always shown, and the header row spans all three grid
					// columns.
					holder.getView(R.id.iv2).setVisibility(View.VISIBLE);
					((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
				} else {
					// Name fallback: the show name if there is one, else a loading text for an
					// online device, else the device's unknown name.
					String strShowName = deviceNode.getShowName();
					if (!AlgoString.isEmpty(strShowName)) {
						holder.setText(R.id.tv1, strShowName);
					} else if (deviceNode.isOnline()) {
						holder.setText(R.id.tv1, R.string.cmn_workingDlg_loading);
					} else {
						holder.setText(R.id.tv1, deviceNode.getUnknownName(m_ctx));
					}

					// Status icon: offline, reachable only remotely, or blank for a normal online
					// device.
					if (!deviceNode.isOnline()) {
						holder.getImageView(R.id.iv1).setImageResource(R.mipmap.ic_group_offline);
					} else if (deviceNode.isOnlyRemote()) {
						holder.getImageView(R.id.iv1).setImageResource(R.mipmap.ic_group_cloud);
					} else {
						holder.getImageView(R.id.iv1).setImageResource(R.color.transparent);
					}

					if (deviceNode.isChecked()) {
						holder.getImageView(R.id.iv3).setImageResource(R.mipmap.ic_cmn_selected);
					} else {
						holder.getImageView(R.id.iv3).setImageResource(R.mipmap.ic_cmn_unselected);
					}

					// Only an online device's switch icon takes clicks; the click handler also
					// checks isOnline.
					if (deviceNode.isOnline()) {
						holder.getImageView(R.id.iv2).setClickable(true);
					} else {
						holder.getImageView(R.id.iv2).setClickable(false);
					}

					// Switch icon tint: the primary colour when the switch is on, the item colour
					// when it is off.
					int nColor = (deviceNode.isSwitch()) ? R.color.colorPrimary : R.color.itemColor0;
					// mutate: the icon's drawable shares its state with every row's, and the tint
					// belongs to this row alone.
					Drawable temp = DrawableCompat.wrap(holder.getImageView(R.id.iv2).getDrawable().mutate());
					ColorStateList colorStateList = ColorStateList.valueOf(DevicePhysicsSwitchAct1.this.getResources().getColor(nColor));
					DrawableCompat.setTintList(temp, colorStateList);
					holder.getImageView(R.id.iv2).setImageDrawable(temp);
				}
			}

			@Override
			public void bindListeners(final RecyclerViewHolder holder) {
				// Listeners are bound once per holder, so the node is looked up by the holder's
				// position at click time instead of being captured.
				ImageView iv = holder.getImageView(R.id.iv2);
				if (null != iv) {
					iv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							final DeviceNode deviceNode;
							try {
								deviceNode = m_data.get(holder.getItemPos());
							} catch (IndexOutOfBoundsException e) {
								return;
							}

							// The header icon toggles the group and sets every device under it,
							// online or not, to the same value. The full notify lets bindData
							// recompute the header's state.
							if (deviceNode.getType() == XL_DEVICE_TYPE.GROUP) {
								deviceNode.setChecked(!deviceNode.isChecked());

								if (deviceNode.isChecked()) {
									holder.getImageView(R.id.iv2).setImageResource(R.mipmap.ic_checkbox_selected);

								} else {
									holder.getImageView(R.id.iv2).setImageResource(R.mipmap.ic_checkbox_unselected);
								}
								Vector<DeviceNode> childNodes = deviceNode.getChildren();
								for (DeviceNode childNode : childNodes) {
									childNode.setChecked(deviceNode.isChecked());
								}
								m_adapter.notifyDataSetChanged();
							} else {
								// setSwitch runs on the shared thread pool, and its boolean result
								// chooses between updating the rows and a failure toast. The
								// working dialog is hidden in both cases.
								if (deviceNode.isOnline()) {
									Animation animation = AnimationUtils.loadAnimation(m_ctx, R.anim.fade_in);
									view.startAnimation(animation);
									DevicePhysicsSwitchAct1.this.showWorkingDlg(R.string.cmn_workingDlg_setting);
									MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
										@Override
										public void run() {
											if (deviceNode.setSwitch(!deviceNode.isSwitch())) {
												DevicePhysicsSwitchAct1.this.notifyDataSetChanged(m_adapter); // 更新数据项
											} else {
												DevicePhysicsSwitchAct1.this.showToast(R.string.cmn_msg_settingFailure);
											}

											DevicePhysicsSwitchAct1.this.hideWorkingDlg();
										}
									});
								}
							}
						}
					});
				}
			}
		};

		// The grid has three columns, matching the full-span headers set in bindData; the
		// decoration also receives m_data.
		final int nItemSpacing = m_ctx.getResources().getDimensionPixelOffset(R.dimen.cmn_10dp);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new StaggeredGridLayoutManagerEx(3, StaggeredGridLayoutManager.VERTICAL));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addItemDecoration(new GroupEditorAct.MyItemDecoration(3, nItemSpacing, true, m_data));
		recyclerView.setAdapter(m_adapter);
		// Posted so the intro runs after the first layout, when the layout manager can return the
		// item views.
		recyclerView.post(new Runnable() {
			@Override
			public void run() {
				showIntro();
			}
		});

		m_adapter.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(RecyclerViewHolder holder, int position) {
				// An item click only toggles a device's selection; header rows toggle through
				// their checkbox icon. The full notify updates the header's half or full state.
				DeviceNode deviceNode = m_data.get(position);
				if (deviceNode.getType() != XL_DEVICE_TYPE.GROUP) {
					deviceNode.setChecked(!deviceNode.isChecked());
					if (deviceNode.isChecked()) {
						holder.getImageView(R.id.iv3).setImageResource(R.mipmap.ic_cmn_selected);
					} else {
						holder.getImageView(R.id.iv3).setImageResource(R.mipmap.ic_cmn_unselected);
					}
					m_adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onItemLongClick(RecyclerViewHolder holder, int position) {

			}
		});
	}

	// 刷新数据列表
	private void onRefresh() {
		// Posted to m_h so that calls from the listener reach the views on the main thread; any
		// RuntimeException inside is swallowed.
		m_h.post(new Runnable() {
			@Override
			public void run() {
				try {
					m_adapter.notifyDataSetChanged();

					View emptyView = findViewById(R.id.emptyView);
					if (m_data.size() == 0) {
						emptyView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.GONE);
					}

					// 如未绑定任何设备, 提示: 点击立即绑定
					boolean bIsEmpty = true;
					// If no group in DeviceMgr has any device, nothing is bound, and a tap on the
					// empty view opens BindDeviceAct. Otherwise devices exist but none is online,
					// and the tap handler is cleared.
					Vector<DeviceNode> groupNodes = MainApp.getLcc().getDeviceMgr().getDeviceNodes();

					for (DeviceNode groupNode : groupNodes) {
						if (groupNode.getChildCount() > 0) {
							bIsEmpty = false;
							break;
						}
					}
					AppCompatTextView emptyTips = (AppCompatTextView) findViewById(R.id.emptyTips);

					if (bIsEmpty) {
						emptyTips.setText(R.string.devicePhysicsSwitch_widget_bindDevice);
						emptyView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// 进入绑定界面
								startActivity(new Intent(m_ctx, BindDeviceAct.class));
							}
						});
					} else {
						emptyTips.setText(R.string.devicePhysicsSwitch_widget_allOffline);
						emptyView.setOnClickListener(null);
					}

				} catch (RuntimeException e) {
				}
			}
		});
	}

	/**
	 * synchronized because calls come from the post in initRecyclerView and from each onEnter. The
	 * showing flag and the preference manager's record of displayed intros keep the intro from
	 * repeating.
	 */
	private synchronized void showIntro() {
		if (m_bIsIntroShowing) {
			return;
		}

		MaterialIntroListener listener = new MaterialIntroListener() {
			@Override
			public void onUserClicked(String materialIntroViewId) {
				m_bIsIntroShowing = false;
			}
		};

		if (!m_preferMgr.isDisplayed(IntroConfig.INTRO_LIGHT_SWITCH)) {
			DeviceNode deviceNode = null;
			// The intro points at the first device row's switch icon; with no device row, nothing
			// is shown.
			for (DeviceNode node : m_data) {
				if (node.getType() == XL_DEVICE_TYPE.CHILD) {
					deviceNode = node;
					break;
				}
			}
			if (deviceNode != null) {
				RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
				// The row's view comes by its list position; a row not laid out yet has none, and
				// the intro waits for a later call.
				View rowView = recyclerView.getLayoutManager().findViewByPosition(m_data.indexOf(deviceNode));
				if (rowView != null) {
					// The flag is set only when the intro actually starts, so a call that found no
					// row view leaves a later call free to try.
					m_bIsIntroShowing = true;
					View showView = rowView.findViewById(R.id.iv2);
					IntroConfig.showIntro4Item(this, showView, R.string.intro_light_switch, IntroConfig.INTRO_LIGHT_SWITCH, listener);
				}
			}
		}
	}
}
