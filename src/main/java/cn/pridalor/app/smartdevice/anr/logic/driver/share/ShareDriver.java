/*
 * Holds public slots through which callers hand device, timer and scene nodes to each other:
 * single-node AtomicReference holders and ArrayList collections. The constructor creates all of
 * them, so none is null after construction, and the lifecycle methods only toggle an initialized
 * flag without clearing them.
 */
package cn.pridalor.app.smartdevice.anr.logic.driver.share;

import cn.pridalor.app.smartdevice.anr.logic.LogicControlCenter;
import cn.pridalor.app.smartdevice.anr.logic.driver.BaseDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.logic.manager.scene.SceneNode;
import cn.pridalor.app.smartdevice.anr.logic.manager.timer.TimerNode;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class ShareDriver extends BaseDriver {
    /**
     * private member
     */
    private boolean m_bIsInitialized = false;

    /**
     * public member
     */
    public AtomicReference<DeviceNode> deviceNode;
    public AtomicReference<DeviceNode> deviceNodeUND;
    /**
     * ArrayList is not synchronized; threads that share these lists must guard access themselves,
     * unlike the AtomicReference holders.
     */
    public ArrayList<DeviceNode> deviceNodes;
    public AtomicReference<TimerNode> timerNode;
    public ArrayList<TimerNode> timerNodes;
    public AtomicReference<SceneNode> sceneNode;
    public ArrayList<SceneNode> sceneNodes;

    /**
     * constructor
     */
    public ShareDriver(LogicControlCenter lcc) {
        super(lcc);

        // initialize
        deviceNode = new AtomicReference<DeviceNode>();
        // Each AtomicReference starts out holding null, so readers must check what get() returns
        // before using it.
        deviceNodeUND = new AtomicReference<DeviceNode>();
        deviceNodes = new ArrayList<DeviceNode>();
        timerNode = new AtomicReference<TimerNode>();
        timerNodes = new ArrayList<TimerNode>();
        sceneNode = new AtomicReference<SceneNode>();
        sceneNodes = new ArrayList<SceneNode>();
    }

    /**
     * public member
     */
    @Override
    public boolean initialize() {
        // update member
        m_bIsInitialized = true;

        return true;
    }

    @Override
    public boolean release() {
        // update member
        m_bIsInitialized = false;

        // release leaves every holder and list exactly as it is.
        return true;
    }

    @Override
    public boolean isInitialized() {
        return m_bIsInitialized;
    }
}
