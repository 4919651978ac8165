/*
 * Runs one background thread that listens on a local UDP port for text commands of the form
 * id:command. It answers each command with id:ACK to the sending address and passes the sender's
 * host address and the command text to every registered listener. The shared instance from
 * getInstance holds at most one receiver thread. initialize creates the thread's socket, sets the
 * never-sleep Wi-Fi policy, takes a partial wake lock and then starts the thread; uninitialize
 * closes the socket, releases the lock and waits for the thread to end. Listeners may be added or
 * removed from any thread while packets are being delivered.
 */
package com.zalveren.alert.mobile.sdk.receivers;

import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UdpReceiver {

    /**
     * Created lazily by getInstance; the private constructor leaves that method as the only way to
     * get an instance.
     */
    private static UdpReceiver instance;

    private final Logger Log = LogManager.getLogger(UdpReceiver.class.getName());

    private UdpReceiver() {
    }


    /**
     * Non-null only while a receiver thread exists whose socket was created; initialize sets it
     * and uninitialize clears it.
     */
    private ThreadUdpReceiver _listenSocketThread;

    /**
     * Set in the finally blocks of initialize and uninitialize, so it shows whether a receiver
     * thread is held even when those calls fail partway.
     */
    private boolean _isInitialized;

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public boolean isInitialized() {
        return _isInitialized;
    }

    public interface OnCommandListener {
        void onCommand(String sender, String command);
    }

    /**
     * Copy-on-write, so notifyCommandReceived iterates a snapshot on the receiver thread while
     * other threads add or remove listeners without locking.
     */
    private final List<OnCommandListener> _onCommandListeners = new CopyOnWriteArrayList<>();

    /**
     * Skips a listener that is already in the list, so one add call per listener means one
     * notification per packet.
     */
    public void addOnCommandListener(OnCommandListener onCommandListener) {
        Log.debug("->addOnCommandListener(" + onCommandListener + ")");
        if (!_onCommandListeners.contains(onCommandListener)) _onCommandListeners.add((onCommandListener));
        Log.debug("<-addOnCommandListener");
    }

    public void removeOnCommandListener(OnCommandListener onCommandListener) {
        Log.debug("->removeOnCommandListener(" + onCommandListener + ")");
        _onCommandListeners.remove(onCommandListener);
        Log.debug("<-removeOnCommandListener");
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public synchronized static UdpReceiver getInstance() {
        if (instance == null) {
            instance = new UdpReceiver();
        }
        return instance;
    }

    /**
     * Runs on the receiver thread. If a listener throws, the loop stops and the exception reaches
     * the catch in run, where it is logged as a warning; later listeners miss that command.
     */
    private void notifyCommandReceived(String sender, String command) {
        Log.debug(String.format("->notifyCommandReceived(%s, %s)", sender, command));
        for (OnCommandListener onCommandListener : _onCommandListeners) {
            onCommandListener.onCommand(sender, command);
        }
        Log.debug("<-notifyCommandReceived");
    }

    public void initialize(Context context, int localPort) {
        Log.info("->initialize(" + context + "," + localPort + ")");
        try {

            if (_listenSocketThread == null) {
                _listenSocketThread = new ThreadUdpReceiver();
                _listenSocketThread.init(context, localPort);
                // init logs and swallows its own exceptions, so a null socket is the only sign
                // that binding the port failed; the thread is then dropped and _isInitialized ends
                // false.
                if (_listenSocketThread._socket == null) _listenSocketThread = null;
            }

            // A repeat call while the thread is running finds it alive and changes nothing.
            if (_listenSocketThread != null && !_listenSocketThread.isAlive()) _listenSocketThread.start();

        } catch (Exception e) {
            Log.error(e);

        } finally {
            _isInitialized = _listenSocketThread != null;
        }
        Log.info("<-initialize");
    }

    public void uninitialize() {

        Log.info("->uninitialize()");
        try {

            if (_listenSocketThread != null) {
                // uninit sets the stop flag and closes the socket; run sees the flag once its
                // current receive ends, at the latest after the 10 second socket timeout.
                _listenSocketThread.uninit();

                //Wait the thread finish or wait 15 seconds that will finish...
                for (int i = 0; _listenSocketThread.isAlive() && i < 150; i++) Thread.sleep(100);
                // If the thread is still alive after 150 waits of 100 ms, it is interrupted and
                // dropped anyway.
                if (_listenSocketThread.isAlive()) _listenSocketThread.interrupt();
                _listenSocketThread = null;
            }

        } catch (Throwable e) {
            Log.error(e);

        } finally {
            _isInitialized = false;
        }
        Log.info("<-uninitialize");
    }

    /**
     * init must run before start, because run returns at once when the socket is missing or
     * unbound.
     */
    private class ThreadUdpReceiver extends Thread {

        private DatagramSocket _socket;

        /**
         * Volatile because uninit sets it on the caller's thread while run reads it on this
         * thread.
         */
        private volatile boolean _stop = false;
        /**
         * Held around each receive and each send on the socket.
         */
        private final Object _locker = new Object();

        private PowerManager.WakeLock _wakeLock;

        public ThreadUdpReceiver() {
        }

        private void startKeepDeviceAwake(Context context) {
            Log.debug("->startKeepDeviceAwake(" + context + ")");
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                _wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alertmobile:UdpReceiverWakelock");
                if (!_wakeLock.isHeld()) {
                    // The timed acquire lets the lock lapse by itself after 10 minutes, even while
                    // the thread keeps listening, unless stopKeepDeviceAwake releases it first.
                    _wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
                    Log.info("Wake lock acquired");
                }
            }
            Log.debug("<-startKeepDeviceAwake");
        }

        private void stopKeepDeviceAwake() {
            Log.debug("->stopKeepDeviceAwake()");
            // The isHeld check covers a lock whose 10 minute timeout has already run out, since
            // releasing a lock that is not held throws.
            if (_wakeLock != null && _wakeLock.isHeld()) {
                _wakeLock.release();
                Log.info("Wake lock released");
            }
            Log.debug("<-stopKeepDeviceAwake");
        }

        private void setWifiNeverSleepPolicy(Context context) {
            Log.debug("->setWifiNeverSleepPolicy()");
            // Any exception from writing the system setting is logged here, so init still goes on
            // to take the wake lock.
            try {
                Settings.System.putInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
            } catch (Exception e) {
                Log.error(e);
            }
            Log.debug("<-setWifiNeverSleepPolicy");
        }

        public void init(Context context, int localPort) {
            Log.debug("->init(" + context + "," + localPort + ")");
            try {
                _stop = false;
                // An existing socket is kept if init runs again before uninit.
                if (_socket == null) {
                    Log.info("creating socket...");
                    _socket = new DatagramSocket(localPort);
                    _socket.setReuseAddress(true);
                    // The 10 second receive timeout lets run wake up and recheck _stop even when
                    // no packets arrive.
                    _socket.setSoTimeout(10000);
                    Log.info("socket created");
                }
                setWifiNeverSleepPolicy(context);
                startKeepDeviceAwake(context);
            } catch (Exception e) {
                Log.error(e);
            }
            Log.debug("<-init");
        }

        public void uninit() {
            Log.debug("->uninit()");
            try {
                _stop = true;
                if (_socket != null) {
                    Log.info("closing socket...");
                    _socket.close();
                    Log.info("socket closed");
                    _socket = null;
                }
                stopKeepDeviceAwake();
            } catch (Exception e) {
                Log.error(e);
            }
            Log.debug("<-uninit");
        }

        @Override
        public void run() {
            Log.debug("->run()");

            if (_socket != null && _socket.isBound()) {

                // Datagrams longer than 1024 bytes are cut to the buffer size.
                byte[] buffer = new byte[1024];
                byte[] bufferack = new byte[1024];
                Log.info("Start listening UDP packet on port: " + _socket.getLocalPort());
                while (!_stop) {
                    try {
                        // The buffer is zeroed before each receive because the string below is
                        // decoded from the whole buffer, not just the received length.
                        Arrays.fill(buffer, (byte)0);
                        DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);
                        synchronized (_locker) {
                            try {
                                _socket.receive(receivePacket);
                            } catch (InterruptedIOException ex) {
                                // Receive timeout: loop again to check the stop flag
                            }
                        }
                        // trim strips the zero bytes that pad the rest of the buffer; after a
                        // timeout the buffer is all zeros, so the text is empty and the packet is
                        // skipped.
                        String commandReceived = new String(receivePacket.getData(), StandardCharsets.UTF_8).trim();
                        // For a datagram 42:ALARM, packetId is 42 and command is ALARM; the reply
                        // 42:ACK goes back to the sender's address and port, and listeners get the
                        // sender's host address with ALARM. Text without a colon makes substring
                        // throw and a non-numeric id makes parseInt throw; either one is logged as
                        // a warning, with no ACK and no notification.
                        if (!commandReceived.equals("")) {
                            Log.info("UDP Received: " + commandReceived);

                            // Send ACK!
                            int packetId = Integer.parseInt(commandReceived.substring(0, commandReceived.indexOf(":")));
                            String command = commandReceived.substring(commandReceived.indexOf(":") + 1);
                            InetAddress ipAddressFrom = receivePacket.getAddress();
                            int portFrom = receivePacket.getPort();
                            if (ipAddressFrom != null) {
                                // The ACK needs a positive source port, but listeners are notified
                                // whenever the source address is known, after any ACK is sent.
                                if (portFrom > 0) {
                                    String responseData = String.format("%d:%s", packetId, "ACK");
                                    Log.info("UDP Send: " + responseData);
                                    Arrays.fill(bufferack, (byte)0);
                                    bufferack = responseData.getBytes(StandardCharsets.UTF_8);
                                    DatagramPacket sendPacket = new DatagramPacket(bufferack, bufferack.length, ipAddressFrom, portFrom);
                                    synchronized (_locker) {
                                        _socket.send(sendPacket);
                                    }
                                }
                                notifyCommandReceived(ipAddressFrom.getHostAddress(), command);
                            }
                        }
                    } catch (Exception ex) {
                        // A failure on one packet is logged and the loop goes back to receiving
                        // until _stop is set.
                        Log.warn(ex);
                    }
                }
                Log.info("Stop listening UDP packet");
            }
            Log.debug("<-run");
        }
    }


}
