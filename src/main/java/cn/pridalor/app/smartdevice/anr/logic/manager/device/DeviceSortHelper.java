package cn.pridalor.app.smartdevice.anr.logic.manager.device;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import cn.pridalor.app.smartdevice.anr.core.ext.act.ActivityEx;
import cn.pridalor.app.smartdevice.anr.logic.manager.scene.SceneConstants;
import cn.pridalor.app.smartdevice.anr.logic.manager.scene.SceneNode;

import java.util.ArrayList;

/**
 * Posts the rewrite of data to the activity's handler so the list and adapter change together
 * there. sortScene builds the new order off the list before it posts; sortDevice and sortGroup
 * build theirs when the post runs, off the list as it is then.
 */
public class DeviceSortHelper {

	/**
	 * Scenes other than SUN and CUSTOM come first, by ascending type value (GO_HOME 1 before
	 * VISITOR 8). Then scenes without the sunrise prop, then those with it, each group by earlier
	 * createTime.
	 */
	public static void sortScene(final Activity activity, final RecyclerView.Adapter adapter, final ArrayList<SceneNode> data) {
		if(data.size() == 0) return;
		ArrayList<SceneNode> origList = new ArrayList<>(data);
		final ArrayList<SceneNode> newList = new ArrayList<>();
		
		for(SceneNode sn : origList) {
			long lTime = sn.getDevice().getInfo().createTime;
			int nType = sn.getType().value();
			
			// true for every scene type other than SUN and CUSTOM
			boolean bSpecial = (sn.getType() != SceneConstants.XL_SCENE_TYPE.SUN && sn.getType() != SceneConstants.XL_SCENE_TYPE.CUSTOM);
			boolean bCustom = !sn.getDevice().existProp(SceneConstants.SCENE_PROP_SUNRISE);
			
			int i = 0;
			for(SceneNode item : newList) {
				long lAnotherTime = item.getDevice().getInfo().createTime;
				int nAnotherType = item.getType().value();
				
				boolean bASpecial = (item.getType() != SceneConstants.XL_SCENE_TYPE.SUN && item.getType() != SceneConstants.XL_SCENE_TYPE.CUSTOM);
				boolean bACustom = !item.getDevice().existProp(SceneConstants.SCENE_PROP_SUNRISE);
				
				// A break puts sn before item. Equal keys never break, so ties keep their input
				// order.
				if((bSpecial != bASpecial && bSpecial)
				|| (bSpecial == bASpecial && bSpecial && nType < nAnotherType)
				|| (bSpecial == bASpecial && !bSpecial && bCustom != bACustom && bCustom)
				|| (bSpecial == bASpecial && !bSpecial && bCustom == bACustom && lTime < lAnotherTime)) {
					break;
				}
				i++;
			}
			
			newList.add(i, sn);
		}

		((ActivityEx)activity).m_h.post(
			new Runnable(){
				public void run(){
					try{
						for (int i = 0, ilen = newList.size() - 1; i <= ilen; i ++){
							// Slots already holding the same node by reference are skipped and get
							// no adapter notification.
							if (data.get(i) == newList.get(i)) continue;
							data.remove(i);
							adapter.notifyItemRemoved(i);
							data.add(i, newList.get(i));
							adapter.notifyItemInserted(i);
						}
					}
					catch(RuntimeException e){
					}

				}
			}
		);
	}

	public static void sortDevice(final Activity activity, final RecyclerView.Adapter adapter, final ArrayList<DeviceNode> data){
		if (data.size() == 0) return;
		((ActivityEx)activity).m_h.post(
			new Runnable(){
				public void run(){
					try{
						// The order is taken from the list as it is when the post runs: a list
						// reloaded meanwhile (a lamp left a scene) gets back no entry of the old one.
						ArrayList<DeviceNode> origList = new ArrayList<>(data);
						ArrayList<DeviceNode> newList = new ArrayList<>();
						for (DeviceNode dev : origList){
							long lTime = dev.getDevice().getInfo().createTime;
							int i = 0;
							for (DeviceNode item : newList){
								long lAnotherTime = item.getDevice().getInfo().createTime;
								// Online devices go before offline ones, then earlier createTime
								// first. Ties keep input order.
								if ((dev.isOnline() != item.isOnline() && dev.isOnline()) ||
									(dev.isOnline() == item.isOnline() && lTime < lAnotherTime)
								){
									break;
								}
								i ++;
							}
							newList.add(i, dev);
						}
						for (int i = 0, ilen = newList.size() - 1; i <= ilen; i ++){
							if (data.get(i) == newList.get(i)) continue;
							data.remove(i);
							adapter.notifyItemRemoved(i);
							data.add(i, newList.get(i));
							adapter.notifyItemInserted(i);
						}
					}
					catch(RuntimeException e){
					}

				}
			}
		);
	}

	
	/**
	 * Merge sort by createTime over the inclusive range left..right. A range of one or zero items
	 * returns at once.
	 */
	public static void sortGroup(final Activity activity, final RecyclerView.Adapter adapter, final ArrayList<DeviceNode> data, final int left, final int right){
		if (data.size() == 0 || left >= right) return;

		
		// For left 0 and right 5, middle is 2, splitting into 0..2 and 3..5.
		final int middle = (left + right) / 2;
		sortGroup(activity, adapter, data, left, middle);
		sortGroup(activity, adapter, data, middle + 1, right);

		// The halves are only rewritten by their own posted runnables, which run before this one,
		// so the merge reads them here.
		((ActivityEx)activity).m_h.post(
			new Runnable(){
				public void run(){
					try{
						int i = left;
						int j = middle + 1;
						int t = left;
						// Indexed by absolute list position, so only slots left..right are filled.
						final DeviceNode tmp[] = new DeviceNode[data.size()];
						while (i <= middle && j <= right){
							DeviceNode devI = data.get(i);
							DeviceNode devJ = data.get(j);
							long tI = devI.getDevice().getInfo().createTime;
							long tJ = devJ.getDevice().getInfo().createTime;
							// On equal times the right-half node is taken first.
							if (tI < tJ){
								tmp[t ++] = data.get(i ++);
							}
							else{
								tmp[t ++] = data.get(j ++);
							}
						}

						while (i <= middle) tmp[t ++] = data.get(i ++);
						while (j <= right) tmp[t ++] = data.get(j ++);

						for (i = left; i <= right; i ++){
							if (data.get(i) == tmp[i]) continue;
							data.remove(i);
							adapter.notifyItemRemoved(i);
							data.add(i, tmp[i]);
							adapter.notifyItemInserted(i);
						}
					}
					catch(RuntimeException e){
					}

				}
			}
		);
	}
}
