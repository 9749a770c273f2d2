/*
 * Builds seven virtual group nodes with shuffled createTime values and passes them, with a minimal
 * adapter and an open activity, to DeviceSortHelper.sortGroup. It then drains the main looper and
 * checks that the list was reordered in place. The sort runs on the screen's handler, so the
 * looper must be idled before the data is read.
 */
package cn.pridalor.app.smartdevice.anr.logic.manager.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import cn.pridalor.app.smartdevice.anr.AppRun;
import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoUUID;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDevice;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDeviceInfo;
import cn.pridalor.app.smartdevice.anr.view.setting.SettingAboutAct;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The group order of the group list: DeviceSortHelper.sortGroup on the screen's handler.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSortHelperTest {
    @After
    public void tearDown() {
        MainApp.releaseClearly();
    }

    /** Seven groups in mixed order come out by ascending createTime once the handler ran. */
    @Test
    public void sortGroupOrdersSeveralGroupsByCreateTime() {
        // Any open activity serves here; it supplies the screen that sortGroup is given.
        Activity act = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), SettingAboutAct.class));
        long[] times = {50, 20, 70, 10, 60, 30, 40};
        ArrayList<DeviceNode> data = new ArrayList<>();
        for (long lTime : times) {
            data.add(group(lTime));
        }
        // The adapter only reports the list size; its views are blank because the test reads the
        // list, not the screen.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return data.size();
            }
        };

        // The last two arguments span index 0 to data.size() - 1, here 0 to 6, which is the whole
        // list.
        DeviceSortHelper.sortGroup(act, adapter, data, 0, data.size() - 1);
        // Runs the work queued on the main looper; without this, data could still be unsorted when
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        StringBuilder sb = new StringBuilder();
        for (DeviceNode dn : data) {
            sb.append(dn.getDevice().getInfo().createTime).append(' ');
        }
        // The trailing space comes from appending one after every time.
        assertEquals("10 20 30 40 50 60 70 ", sb.toString());
    }

    /**
     * Wraps a virtual device as a GROUP node. Each gets a fresh UUID vid and a name such as g50
     * built from its time.
     */
    private static DeviceNode group(long lCreateTime) {
        AlgoUUID uuid = new AlgoUUID();
        uuid.generate();
        XLDeviceInfo info = new XLDeviceInfo();
        info.deviceType = XLDeviceInfo.XL_DEVICE_TYPE.VIRTUAL.value();
        info.showName = ("g" + lCreateTime).getBytes();
        info.createTime = lCreateTime;
        info.vid = uuid.toBytes();
        XLDevice device = new XLDevice();
        device.setInfo(info);
        return new DeviceNode(DeviceConstants.XL_DEVICE_TYPE.GROUP, device);
    }
}
