/*
 * Hands out named read and write locks that are acquired and released by exchanging UDP datagrams
 * with a lock server at Config.HOST_LOCK_SVR on port 12381. Each lock object gets a fresh UUID
 * that identifies the holder, and an MD5 digest of the lock name that identifies the lock. Both go
 * into every request and must be echoed back in a reply before that reply is accepted. The public
 * tryLock, lock and unlock methods wrap one-shot internal exchanges in attempt or time limits, and
 * m_bIsLocked carries the outcome from the lock path to the unlock path.
 */
package cn.pridalor.app.smartdevice.anr.logic.driver.lock;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoCompare;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoConv;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoCopy;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoMD5;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoUUID;
import cn.pridalor.app.smartdevice.anr.logic.LogicControlCenter;
import cn.pridalor.app.smartdevice.anr.logic.driver.BaseDriver;
import cn.pridalor.app.smartdevice.anr.logic.driver.config.Config;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

public class LockDriver extends BaseDriver {
    /**
     * Only initialize and release set this flag; readLock and writeLock hand out locks whatever
     * its value.
     */
    private boolean m_bIsInitialized = false;

    public LockDriver(LogicControlCenter lcc) {
        super(lcc);
    }

    @Override
    public boolean initialize() {
        m_bIsInitialized = true;
        return true;
    }

    @Override
    public boolean release() {
        m_bIsInitialized = false;
        return true;
    }

    @Override
    public boolean isInitialized() {
        return m_bIsInitialized;
    }

    /**
     * Each call creates a new UUID, so two locks built from the same name count as different
     * holders to the server.
     */
    public ReadLock readLock(String lock) {
        return new ReadLock(lock);
    }

    public WriteLock writeLock(String lock) {
        return new WriteLock(lock);
    }

    /* package */ class Lock {
        /**
         * Sent as byte 33 of the lock request: 0 for read, 1 for write.
         */
        protected boolean m_bIsReadLock = false;
        /**
         * Set only on lock result 0; cleared on unlock result 0 or 2, or when unlock gives up
         * after 30 s.
         */
        boolean m_bIsLocked = false;
        byte[] m_uuid, m_md5;

        @SuppressWarnings("unused")
        private Lock() {
        }

        protected Lock(String lock) {
            AlgoUUID uuid = new AlgoUUID();
            uuid.generate();
            m_uuid = uuid.toBytes();
            m_md5 = AlgoMD5.getMD54Bytes(lock);
        }

        public boolean isLocked() {
            return m_bIsLocked;
        }

        /**
         * Returns the server's result code, or -1 when no matching reply was read or any socket
         * error occurred.
         */
        private int tryLockInternal() {
            int nRet = -1;

            // request: type 1, md5 of the lock name, uuid of this holder, write flag
            byte sendMsg[] = new byte[34];
            sendMsg[0] = 1;
            // The request is 34 bytes: type at 0, name digest at 1 to 16, UUID at 17 to 32, mode
            // flag at 33.
            AlgoCopy.copyBytes(sendMsg, 1, m_md5, 0, 16);
            AlgoCopy.copyBytes(sendMsg, 17, m_uuid, 0, 16);
            sendMsg[33] = (byte)(m_bIsReadLock ? 0 : 1);

            DatagramSocket socket = null;
            try {
                byte[] recvMsg = new byte[36];

                DatagramPacket recvPacket = new DatagramPacket(recvMsg, recvMsg.length);

                DatagramPacket sendPacket = new DatagramPacket(sendMsg, sendMsg.length, InetAddress.getByName(Config.HOST_LOCK_SVR), 12381);
                socket = new DatagramSocket();
                socket.send(sendPacket);
                // A receive that waits 2 s with no datagram throws SocketTimeoutException, an
                // IOException, which ends the attempt with -1; the 5 s loop bounds the time spent
                // skipping replies meant for other locks or holders.
                socket.setSoTimeout(2000);
                long lTime1 = System.currentTimeMillis();
                for (long lTime2 = System.currentTimeMillis(); (lTime2 - lTime1) < 5000;  lTime2 = System.currentTimeMillis()) {
                    socket.receive(recvPacket);
                    // reply: type 2, echoed md5 and uuid, then a result code
                    if (recvMsg[0] == 2) {
                        if (AlgoCompare.equalsBytes(m_md5, 0, recvMsg, 1, 16) && AlgoCompare.equalsBytes(m_uuid, 0, recvMsg, 17, 16)) {
                            // The 36-byte reply carries its two-byte result code at offset 34,
                            // after the echoed digest and UUID.
                            nRet = AlgoConv.bytes2short(recvMsg, 34, 2);
                            if (nRet == 0) {
                                m_bIsLocked =  true;
                            }
                            break;
                        }
                    }
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }

            return nRet;
        }

        /**
         * Returns -1 without any network traffic when this object does not hold the lock.
         */
        private int tryUnlockInternal() {
            int nRet = -1;

            if (this.m_bIsLocked) {
                // request: type 3, md5 of the lock name, uuid of this holder
                byte sendMsg[] = new byte[33];
                sendMsg[0] = 3;
                AlgoCopy.copyBytes(sendMsg, 1, m_md5, 0, 16);
                AlgoCopy.copyBytes(sendMsg, 17, m_uuid, 0, 16);

                DatagramSocket socket = null;
                try {
                    // The unlock reply is one byte shorter than the lock reply, so its two-byte
                    // result code sits at offset 33.
                    byte[] recvMsg = new byte[35];

                    DatagramPacket recvPacket = new DatagramPacket(recvMsg, recvMsg.length);

                    DatagramPacket sendPacket = new DatagramPacket(sendMsg, sendMsg.length, InetAddress.getByName(Config.HOST_LOCK_SVR), 12381);
                    socket = new DatagramSocket();
                    socket.send(sendPacket);
                    socket.setSoTimeout(2000);
                    long lTime1 = System.currentTimeMillis();
                    for (long lTime2 = System.currentTimeMillis(); (lTime2 - lTime1) < 5000;  lTime2 = System.currentTimeMillis()) {
                        socket.receive(recvPacket);
                        // reply: type 4, echoed md5 and uuid, then a result code
                        if (recvMsg[0] == 4) {
                            if (AlgoCompare.equalsBytes(m_md5, 0, recvMsg, 1, 16) && AlgoCompare.equalsBytes(m_uuid, 0, recvMsg, 17, 16)) {
                                nRet = AlgoConv.bytes2short(recvMsg, 33, 2);
                                // Code 2 also clears the local flag, and unlock treats it as
                                // success, the same as 0.
                                if (nRet == 0 || nRet == 2) {
                                    m_bIsLocked =  false;
                                }
                                break;
                            }
                        }
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }

            return nRet;
        }

        /**
         * Makes at most three attempts and retries only on -1 (no reply or an error). Any other
         * non-zero code is a firm refusal. For example, -1, -1, then 5 returns false after the
         * third attempt.
         */
        public boolean tryLock() {
            int nRet;
            for (int nRetry = 3; nRetry > 0; nRetry--) {
                nRet = tryLockInternal();
                if (nRet == 0) {
                    return true;
                } else if (nRet == -1) {
                    continue;
                } else {
                    return false;
                }
            }
            return false;
        }

        /**
         * Retries with no pause, timed by the time driver's clock. With timeout 0, the first check
         * compares 0 > 0, so one attempt is always made. One attempt can block about 2 s, so the
         * call may return later than the timeout.
         */
        public boolean tryLock(long timeout, TimeUnit unit) {
            long lTime1 = MainApp.getLcc().getTimeDriver().currentTimeMillis();
            do {
                long lTime2 = MainApp.getLcc().getTimeDriver().currentTimeMillis();
                if ((lTime2 - lTime1) > unit.toMillis(timeout)) return false;
                if (tryLockInternal() == 0) {
                    return true;
                }
            } while (true);
        }

        /**
         * Like tryLock(timeout) with a fixed 30000 ms limit. Every non-zero code is retried,
         * unlike tryLock().
         */
        public boolean lock() {
            long lTime1 = MainApp.getLcc().getTimeDriver().currentTimeMillis();
            do {
                long lTime2 = MainApp.getLcc().getTimeDriver().currentTimeMillis();
                if ((lTime2 - lTime1) > 30000) return false;
                if (tryLockInternal() == 0) {
                    return true;
                }
            } while (true);
        }

        /**
         * Returns true at once if not locked. Otherwise it retries until result 0 or 2. After 30 s
         * it clears the local flag and returns false, so a later call returns true without
         * contacting the server.
         */
        public boolean unlock() {
            if (this.m_bIsLocked) {
                long lTime1 = MainApp.getLcc().getTimeDriver().currentTimeMillis();
                do {
                    long lTime2 = MainApp.getLcc().getTimeDriver().currentTimeMillis();
                    if ((lTime2 - lTime1) > 30000) {
                        m_bIsLocked = false;
                        return false;
                    }
                    int nRet = tryUnlockInternal();
                    if (nRet == 0) {
                        return true;
                    } else if (nRet == 2) {
                        return true;
                    }
                } while (true);
            } else {
                return true;
            }
        }
    }

    public class ReadLock extends Lock {
        protected ReadLock(String lock) {
            super(lock);
            // Set after the superclass constructor, which sends nothing, so the flag is in place
            // before any request.
            m_bIsReadLock = true;
        }
    }

    public class WriteLock extends Lock {
        protected WriteLock(String lock) {
            super(lock);
            // Explicitly marks the lock as write mode, so lock requests carry flag 1.
            m_bIsReadLock = false;
        }
    }
}
