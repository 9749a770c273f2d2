/*
 * Estimates server time by querying a time server once over UDP, then adding the time the device
 * clock has run since that reply. currentTimeMillis uses the stored pair when one exists;
 * otherwise it takes a lock, runs currentTimeMillisServer on the LogicControlCenter's cached
 * thread pool and waits up to two seconds. currentTimeMillisServer sends the device time, expects
 * it echoed back together with the server time, and returns 0 on any failure, which the caller
 * reads as no server time yet.
 */
package cn.pridalor.app.smartdevice.anr.logic.driver.time;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoConv;
import cn.pridalor.app.smartdevice.anr.logic.LogicControlCenter;
import cn.pridalor.app.smartdevice.anr.logic.driver.BaseDriver;
import cn.pridalor.app.smartdevice.anr.logic.driver.config.Config;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class TimeDriver extends BaseDriver {
    /**
     * private member
     */
    private boolean m_bIsInitialized = false;
    /**
     * Server time in ms from the first good reply; 0 means none yet, and then each call retries
     * the query. Volatile because the fast path reads it without the lock.
     */
    private volatile long m_lTimeRemote = 0;
    /**
     * Device clock at the moment m_lTimeRemote was stored; once m_lTimeRemote is nonzero this
     * class never queries again, so the pair stays fixed.
     */
    private volatile long m_lTimeNative = 0;
    private ReentrantLock m_lock = new ReentrantLock();

    /**
     * constructor
     */
    public TimeDriver(LogicControlCenter lcc) {
        super(lcc);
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

        return true;
    }

    @Override
    public boolean isInitialized() {
        return m_bIsInitialized;
    }

    public long currentTimeMillis() {
        long lTime = 0;

        // execute
        if (0 != m_lTimeRemote) {
            lTime = System.currentTimeMillis();
            // Example: baseline 1000, server time 5000 and device time now 1300 give (1300 - 1000)
            // + 5000 = 5300.
            lTime = (lTime - m_lTimeNative) + m_lTimeRemote;
        } else {
            m_lock.lock();

            try {
                // Checked again under the lock because another thread may have completed a query
                // while this one waited; the early return still runs the finally block that
                // unlocks.
                if (0 != m_lTimeRemote) {
                    lTime = System.currentTimeMillis();
                    lTime = (lTime - m_lTimeNative) + m_lTimeRemote;
                    return lTime;
                } else {
                    Future<Long> future = getLCC().getCachedThreadPool().submit(new Callable<Long>() {

                        @Override
                        public Long call() throws Exception {
                            long lTimeRemote = currentTimeMillisServer();
                            // The device baseline is taken when the reply arrives, and set before
                            // the server time, so a thread that sees the server time sees its
                            // baseline too.
                            if (0 != lTimeRemote) {
                                m_lTimeNative = System.currentTimeMillis();
                                m_lTimeRemote = lTimeRemote;
                            }
                            return 0L;
                        }
                    });

                    // Waits at most 2000 ms while the socket may block for 5000 ms; a timeout
                    // lands in the empty catch, and the task keeps running and can still set the
                    // fields afterwards.
                    future.get(2000, TimeUnit.MILLISECONDS);
                }
            } catch (Exception e) {
            } finally {
                m_lock.unlock();
            }

            // If no server time arrived, the plain device clock is returned.
            lTime = System.currentTimeMillis();
            lTime = (0 != m_lTimeRemote) ? ((lTime - m_lTimeNative) + m_lTimeRemote) : (lTime);
        }

        return lTime;
    }

    public long currentTimeMillisServer() {
        long lTime = 0;

        // execute
        if (!MainApp.getLcc().getNetworkDriver().isConnected(MainApp.getApp().getApplicationContext()))
            return lTime;

        // The request carries this start time as whole seconds in bytes 2 to 5 and the leftover
        // milliseconds as microseconds in bytes 6 to 9; 5123 ms gives 5 and 123000.
        long lTimeStart = System.currentTimeMillis();
        byte[] sendMsg = new byte[10];
        sendMsg[0] = (byte) 0x01;
        sendMsg[1] = (byte) 0x01;
        AlgoConv.int2bytes((int) (lTimeStart / 1000), sendMsg, 2, 4);
        AlgoConv.int2bytes((int) ((lTimeStart - (lTimeStart / 1000 * 1000)) * 1000), sendMsg, 6, 4);

        try {
            // create datagram packet
            byte[] recvMsg = new byte[18];
            DatagramPacket recvPacket = new DatagramPacket(recvMsg, recvMsg.length);
            DatagramPacket sendPacket = new DatagramPacket(sendMsg, sendMsg.length,
                    InetAddress.getByName(Config.HOST_TIME_SVR), 12351);

            // setup socket
            DatagramSocket socket = new DatagramSocket();
            try {
                // A receive that waits longer than 5000 ms throws an IOException subclass, so the
                // method then returns 0.
                socket.setSoTimeout(5000);
                socket.send(sendPacket);
                socket.receive(recvPacket);
            } finally {
                socket.close();
            }

            // calculate time
            String strTimeStart = String.format("%d%06d", AlgoConv.bytes2int(recvMsg, 2, 4),
                    AlgoConv.bytes2int(recvMsg, 6, 4));
            String strTimeStop = String.format("%d%06d", AlgoConv.bytes2int(recvMsg, 10, 4),
                    AlgoConv.bytes2int(recvMsg, 14, 4));
            // Each pair is joined as seconds followed by six zero-padded microsecond digits: 5 and
            // 123000 give "5123000" microseconds, and dividing by 1000 yields 5123 ms.
            long lTimeStartServer = Long.parseLong(strTimeStart);
            long lTimeStopServer = Long.parseLong(strTimeStop);
            lTime = lTimeStopServer / 1000;

            // check
            lTimeStartServer /= 1000;
            // The first pair in the reply must echo the request's start time; converted back to ms
            // it has to equal lTimeStart, or the reply is discarded and 0 is returned.
            if (lTimeStartServer != lTimeStart) {
                lTime = 0;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return lTime;
    }
}
