package com.zalretra.lightracer3dbasic.multiplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.zalretra.lightracer3dbasic.LightRacerConstants;
import com.zalretra.lightracer3dbasic.LightRacerMainMenuActivity;
import com.zalretra.lightracer3dbasic.R;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Service for multiplayer host / client support.
 */
public class MultiplayerService extends Service {

    private static final String TAG = "MultiplayerService";
    
    private NotificationManager notificationManager;
    
    // Configuration for the game my client is currently connected to (or hosting).
    private MultiplayerGameConfiguration gameConfig;
    
    // List of callbacks for clients connected to this service.  For updating
    // them on current state, etc.
    private final RemoteCallbackList<IMultiplayerServiceCallback> callbacks =
            new RemoteCallbackList<IMultiplayerServiceCallback>();

    // Track bindings
    private int bindCount = 0;
    
    // Used to hold onto any clients connected to my server (if host)
    private ArrayList<ClientConnection> clientConnections;
    
    // Used for server mode (host)
    private ServerSocket serverControlSocket;
    private Thread socketListenerThread;
    private DatagramSocket broadcastSocket;
    private Thread broadcastThread;

    // Used for client mode
    private ObjectInputStream clientControlIn;
    private ObjectOutputStream clientControlOut;
    private Socket clientControlSocket;
    private Thread clientControlThread;
    
    // Used to keep track of whether we're hosting or not.
    private boolean isHosting;
    
    // Keeps track of player number if we're a client, will always be '1' if hosting.
    private int playerNumber;
    
    // Used in the client to keep the ip address of the host we're trying to connect to
    // / connected to.
    private String hostIp;
    
    // Used keep track of how long to keep the service around after all clients are done.
    private boolean shuttingDown;
    private Thread shutDownThread;
    private int shutDownCount;
    
    /**
     * Reads the control connection.  Only the classes that host and client send each other are
     * resolved, so no other object can be built from what arrives over the network.
     */
    private static class ControlInputStream extends ObjectInputStream {

        /**
         * Only these classes may be resolved. String needs no entry because strings are read
         * without resolveClass. Number is listed because resolving Integer also resolves its
         * superclass descriptor.
         */
        private static final List<String> CONTROL_CLASSES = Arrays.asList(
                MultiplayerControlMessage.class.getName(), MultiplayerGameConfiguration.class.getName(),
                HashMap.class.getName(), Integer.class.getName(), Number.class.getName());

        ControlInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // Any class not listed, including array types, fails with InvalidClassException before
            // an instance is built. The client thread logs such a failure and keeps reading; the
            // host handshake closes the socket.
            if (!CONTROL_CLASSES.contains(desc.getName())) {
                throw new InvalidClassException(desc.getName(), "Not part of the control protocol");
            }
            return super.resolveClass(desc);
        }
    }

    /**
     * Local interface implementation
     */
    private final IMultiplayerService.Stub mBinder = new IMultiplayerService.Stub() {

        @Override
        public void registerCallback(IMultiplayerServiceCallback cb) throws RemoteException {
            if (cb == null) {
                Log.e(TAG, "trying to register null callback!");
            }
            callbacks.register(cb);
        }

        @Override
        public void unregisterCallback(IMultiplayerServiceCallback cb) throws RemoteException {
            callbacks.unregister(cb);
        }

        @Override
        public void updateGameConfiguration(MultiplayerGameConfiguration mpGameConfig) throws RemoteException {
            Log.d(TAG, "updateGameConfiguration()");
            // The first configuration received starts hosting, and every later call replaces it.
            // stopHosting clears gameConfig, so the next call after that starts hosting again.
            if (gameConfig == null) {
                // No configuration yet, so this starts hosting.
                gameConfig = mpGameConfig;
                startHosting();
            } else {
                // Use the state from the imported config
                boolean configModified = false;
                // The new config is stored before removeClient so that removeClient clears the
                // kicked player's ip and name in the config that is kept. It resets the slot to
                // open only while the slot is still in the client state, so the state the host
                // chose survives. Only one slot is handled per call: P2 first, and P3 only if P2
                // did not change.
                if ((gameConfig.getP2State() == MultiplayerGameConfiguration.PLAYER_STATE_CLIENT) && (mpGameConfig.getP2State() != MultiplayerGameConfiguration.PLAYER_STATE_CLIENT)) {
                    // P2's slot was changed away from the remote player.  Kick them, but keep the new config.
                    gameConfig = mpGameConfig;
                    removeClient(2, true);
                    configModified = true;
                } else if ((gameConfig.getP3State() == MultiplayerGameConfiguration.PLAYER_STATE_CLIENT) && (mpGameConfig.getP3State() != MultiplayerGameConfiguration.PLAYER_STATE_CLIENT)) {
                    // P3's slot was changed away from the remote player.  Kick them, but keep the new config.
                    gameConfig = mpGameConfig;
                    removeClient(3, true);
                    configModified = true;
                } else {
                    gameConfig = mpGameConfig;
                }
                // Remote clients always get the new config. The local callbacks get it only when
                // removeClient changed it after the caller sent it.
                notifyConfigUpdated();
                if (configModified) {
                    callbackConfigUpdated();
                }
           }
        }

        @Override
        public void startGame() throws RemoteException {
            notifyClientsGameStarted();
        }
        
        @Override
        public MultiplayerGameConfiguration getGameConfiguration() throws RemoteException {
            return (gameConfig);
        }

        @Override
        public void endHosting() throws RemoteException {
            stopHosting();
        }

        @Override
        public void joinGame(String ip, String userName) throws RemoteException {
            try {
                // Stored before connecting, so getHostIp returns it even when the connection
                // fails.
                hostIp = ip;

                Log.d(TAG, "Connecting to " + ip + ":32071");
                clientControlSocket = new Socket();
                // A failed or timed-out connect throws IOException, which is reported through
                // callbackError.
                clientControlSocket.connect(new InetSocketAddress(ip, LightRacerConstants.MULTIPLAYER_GAME_CONTROL_PORT), LightRacerConstants.TCP_CONNECT_TIMEOUT);

                if (!clientControlSocket.isConnected()) {
                    Log.e(TAG, "No connection on socket!");
                } else {
                    // The client creates the output stream first; the host creates its input stream first.
                    clientControlOut = new ObjectOutputStream(clientControlSocket.getOutputStream());
                    clientControlIn = new ControlInputStream(clientControlSocket.getInputStream());

                    Log.d(TAG, "Sending version 3");
                    clientControlOut.writeInt(LightRacerConstants.MULTIPLAYER_PROTOCOL_VERSION);
                    // ObjectOutputStream buffers primitive writes, and the host blocks in readInt
                    // until they arrive.
                    clientControlOut.flush();
                    Log.d(TAG,"Waiting for response");
                    String versionResponse = (String)clientControlIn.readObject();
                    Log.d(TAG, "Got response " + versionResponse);
                    if ("Version OK".equals(versionResponse)) {
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("Player Name", userName);
                        Log.d(TAG, "Sending join request");
                        clientControlOut.writeObject(new MultiplayerControlMessage("Join Game", data));

                        // Spin a thread to listen to messages from the server.
                        clientControlThread = new Thread() {

                            @Override
                            public void run() {
                                boolean isJoin = true;
                                // The loop stops once disconnect() clears clientControlThread or
                                // the socket is closed. Closing the socket also makes the blocked
                                // readObject throw SocketException.
                                while ((clientControlThread != null) && (clientControlSocket != null) && (!clientControlSocket.isClosed())) {
                                    try {
                                        Object obj = clientControlIn.readObject();
                                        if (obj instanceof MultiplayerControlMessage) {
                                            MultiplayerControlMessage msg = (MultiplayerControlMessage)obj;
                                            String topic = msg.getTopic();
                                            if ("Joined".equals(topic)) {
                                                // Joined arrives before the first configuration, so
                                                // playerNumber is set by the time onJoinSuccess
                                                // fires.
                                                Integer playerNumber = (Integer)msg.getData().get("Player Number");
                                                MultiplayerService.this.playerNumber = playerNumber;
                                                continue;
                                            }
                                            if ("Kicked".equals(topic)) {
                                                // Treat being kicked just like an unexpected disconnect.
                                                Log.d(TAG, "Kicked by host");
                                                break;
                                            }
                                            if ("Game Starting".equals(topic)) {
                                                Log.d(TAG, "Game starting");
                                                callbackGameStarting();
                                                continue;
                                            }
                                            // Any other topic, such as "Host Full" or "Unknown
                                            // Request", is passed to the callbacks as an error
                                            // text. The loop then continues until the host closes
                                            // the socket.
                                            callbackError(topic);
                                        } else if (obj instanceof MultiplayerGameConfiguration) {
                                            gameConfig = (MultiplayerGameConfiguration)obj;
                                            // The host sends its configuration right after Joined.
                                            // The first one therefore marks the join as done, and
                                            // later ones are updates.
                                            if (isJoin) {
                                                // First config received signals a successful join
                                                callbackJoinSuccessful();
                                                isJoin = false;
                                            } else {
                                                callbackConfigUpdated();
                                            }
                                        }
                                        continue;
                                    } catch (EOFException e) {
                                        // Ignore
                                    } catch (SocketException e) {
                                        // They want us to stop, so ignore
                                    } catch (Exception e) {
                                        // Other failures, such as a class refused by
                                        // ControlInputStream, are logged and reading continues.
                                        Log.e(TAG, e.getMessage(), e);
                                        continue;
                                    }
                                    // If we get here the connection was closed.
                                    break;
                                }
                                // Every exit path reaches this, including a kick and a local
                                // disconnect, so the callbacks always get hostConnectionLost when
                                // this thread ends.
                                clientControlThread = null;
                                if (clientControlSocket != null) {
                                    try {
                                        clientControlSocket.close();
                                    } catch (IOException e) {
                                        Log.e(TAG, e.getMessage(), e);
                                    }
                                }
                                clientControlSocket = null;
                                callbackHostConnectionLost();
                            }
                            
                        };
                        clientControlThread.start();
                    } else {
                        Log.e(TAG, "Version response from host is: " + versionResponse);
                        callbackError(versionResponse);
                        clientControlSocket.close();
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                callbackError(e.toString());
            } catch (ClassNotFoundException e) {
                Log.e(TAG, e.getMessage(), e);
                callbackError(e.toString());
            }
        }

        @Override
        public void disconnect() throws RemoteException {
            Log.d(TAG, "Client Disconnecting...");
            try {
                if (clientControlOut != null) {
                    try {
                        Log.d(TAG, "Sending Disconnect Message");
                        // When the host's handler thread reads Disconnect, it ends its loop and
                        // frees the slot without waiting for the socket to drop.
                        clientControlOut.writeObject(new MultiplayerControlMessage("Disconnect"));
                        clientControlOut.flush();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    clientControlOut.close();
                }
                if (clientControlIn != null) {
                    clientControlIn.close();
                }
                if (clientControlSocket != null) {
                    clientControlSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            clientControlOut = null;
            clientControlIn = null;
            clientControlSocket = null;
            clientControlThread = null;
        }

        @Override
        public void listenForHosts() throws RemoteException {
            // The same field holds the host's sending thread, so while hosting this call only
            // logs.
            if (broadcastThread == null) {
                broadcastThread = new Thread() {

                    @Override
                    public void run() {
                        try {
                            int triesLeft = 3;
                            boolean success = false;
                            
                            // Up to 3 bind attempts, with a 500 ms pause after each failure, so
                            // about 1.5 s before giving up. If all fail, the receive loop is
                            // skipped and the fields are cleared.
                            while ((triesLeft > 0) && (!success)) {
                                try {
                                    broadcastSocket = new DatagramSocket(LightRacerConstants.MULTIPLAYER_UDP_BROADCAST_PORT);
                                    success = true;
                                } catch (IOException e) {
                                    Log.e(TAG, e.getMessage(), e);
                                    triesLeft--;
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e1) {
                                        // Ignore
                                    }
                                }
                            }
                            
                            if (success) {
                                Log.d(TAG, "Listening for broadcasts on " + broadcastSocket.getLocalSocketAddress());
                            }
                            while (success && (broadcastThread != null) && (!broadcastSocket.isClosed())) {
                                // Each packet gets a new 256-byte buffer. A longer announcement is
                                // truncated, which leaves at most 252 bytes of host name.
                                DatagramPacket packet = new DatagramPacket(new byte[256], 256);
                                try {
                                    broadcastSocket.receive(packet);
                                    processBroadcastPacket(packet);
                                } catch (SocketException e) {
                                    // stopBroadcastThread closes the socket, which makes the
                                    // blocked receive throw SocketException and ends listening.
                                    break;
                                }
                            }
                            if (broadcastSocket != null) {
                                Log.d(TAG, "Closing listener socket");
                                broadcastSocket.close();
                            }
                            broadcastSocket = null;
                            broadcastThread = null;
                        } catch (IOException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                        Log.d(TAG, "Exiting broadcast thread");

                    }
                    
                };
                broadcastThread.start();
                checkForWiFi();
             } else {
                Log.d(TAG, "Already listening for hosts.");
            }
        }

        @Override
        public String getHostIp() throws RemoteException {
            return (hostIp);
        }

        @Override
        public int getPlayerNumber() throws RemoteException {
            // The host is always player 1. For a client, the number comes from the Joined message,
            // and it is 0 until that arrives.
            if (isHosting) {
                return (1);
            }
            return (playerNumber);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        // Remove all of the callback listeners, this will kill any current operations.
        callbacks.kill();

        // Remove the notification if we're still there.
        if ((notificationManager != null) && (isHosting)) {
            // The notification exists only while hosting.
            notificationManager.cancel(R.string.notification_multiplayer_hosting);
        }
        
        // Close any client connections
        if (clientConnections != null) {
            // Closing the connections and sockets below unblocks the threads waiting on them, so
            // their loops end.
            for (int i=0; i<clientConnections.size(); i++) {
                try {
                    clientConnections.get(i).close();
                } catch (IOException e) {
                    // Ignore
                }
            }
            clientConnections.clear();
        }
        
        // Close w/e sockets or streams may still be open
        if (serverControlSocket != null) {
            try {
                serverControlSocket.close();
            } catch (IOException e) {
                // Ignore
            }
        }
        // This ends whichever broadcast loop is using the socket, whether sending or listening.
        if (broadcastSocket != null) {
            broadcastSocket.close();
        }
        if (clientControlOut != null) {
            try {
                clientControlOut.close();
            } catch (IOException e) {
                // Ignore
            }
        }
        if (clientControlIn != null) {
            try {
                clientControlIn.close();
            } catch (IOException e) {
                // Ignore
            }
        }
        if (clientControlSocket != null) {
            try {
                clientControlSocket.close();
            } catch (IOException e) {
                // Ignore
            }
        }
        
        // Clean up references for garbage collection
        clientConnections = null;
        serverControlSocket = null;
        socketListenerThread = null;
        broadcastSocket = null;
        broadcastThread = null;
        clientControlOut = null;
        clientControlIn = null;
        clientControlSocket = null;
        clientControlThread = null;
        gameConfig = null;
        notificationManager = null;
        shutDownThread = null;
        shuttingDown = false;
        hostIp = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        synchronized (this) {
            Log.d(TAG, "onBind()");
            bindCount++;
            // If we were shutting down, turn off the shutdown task.
            if (shuttingDown) {
                Log.d(TAG, "Shutdown thread stopped");
                // Clearing the flag is what stops the countdown. The thread sees it within a
                // second and exits without calling stopSelf; nulling the field alone does not stop
                // it.
                shuttingDown = false;
                shutDownThread = null;
            }
            return (mBinder);
        }
    }

    @Override
    public void onRebind(Intent intent) {
        synchronized (this) {
            Log.d(TAG, "onRebind()");
            bindCount++;
            // If we were shutting down, turn off the shutdown task.
            if (shuttingDown) {
                Log.d(TAG, "Shutdown thread stopped");
                shuttingDown = false;
                shutDownThread = null;
            }
            return;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        synchronized (this) {
            Log.d(TAG, "onUnbind()");
            bindCount--;
            // While hosting, the service stays up even with nothing bound. Otherwise a 60 s
            // countdown starts, and a bind before it ends cancels it.
            if ((bindCount == 0) && (!isHosting)) {
                stopBroadcastThread();
                // Nobody is bound to us, and we're not hosting.  Let's
                // get outta here in a minute.
                shutDownCount = 60;
                shuttingDown = true;
                startShutdownThread();
            }
            // Returning true makes the system call onRebind instead of onBind when a client binds
            // again, so the count and the shutdown cancel also happen there.
            return (true);
        }
    }

    /**
     * Kicks off a thread that will cause the service to kill itself (nicely) if
     * we aren't woken up within a minute.
     */
    private void startShutdownThread() {
        Log.d(TAG, "Starting shutdown thread");
        shutDownThread = new Thread() {

            @Override
            public void run() {
                // One tick per second, so a shutDownCount of 60 gives about 60 s. An interrupted
                // sleep still counts as a tick.
                while ((shuttingDown) && (shutDownCount > 0)) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.d(TAG, "Interrupted");
                    }
                    shutDownCount--;
                }
                if (shuttingDown) {
                    Log.d(TAG, "calling stopSelf()");
                    shuttingDown = false;
                    stopSelf();
                }
                Log.d(TAG, "Shutdown thread exiting...");
            }
            
        };
        shutDownThread.start();
    }
    
    /**
     * Creates this Android device as a host.  This will activate broadcasting of
     * a phone being a host, as well as open a socket so people can actually
     * connect.
     */
    private void startHosting() {
        
        // Notify the system tray that we're hosting.
        Notification notification = new Notification(R.drawable.mp_notification_icon, getString(R.string.notification_multiplayer_hosting), System.currentTimeMillis());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, LightRacerMainMenuActivity.class), 0);
        notification = new Notification.Builder(this).setSmallIcon(notification.icon).setTicker(notification.tickerText).setWhen(notification.when).setContentTitle(getString(R.string.notification_multiplayer_hosting)).setContentText(getString(R.string.notification_multiplayer_hosting)).setContentIntent(contentIntent).build();
        // The string resource id is also the notification id, and stopHosting and onDestroy cancel
        // with the same id.
        notificationManager.notify(R.string.notification_multiplayer_hosting, notification);
        isHosting = true;

        startBroadcastingGame();

        try {
            clientConnections = new ArrayList<ClientConnection>();
            
            // Start the listener socket
            serverControlSocket = new ServerSocket(LightRacerConstants.MULTIPLAYER_GAME_CONTROL_PORT, 3);
            
            socketListenerThread = new Thread() {

                @Override
                public void run() {
                    // When stopHosting or onDestroy closes serverControlSocket, accept throws. The
                    // exception is ignored, and the loop condition then ends the thread.
                    while ((serverControlSocket != null) && (!serverControlSocket.isClosed())) {
                        try {
                            Log.d(TAG, "Accepting control connections on " + serverControlSocket.getInetAddress().toString() + " port " + serverControlSocket.getLocalPort());
                            Socket clientSocket = serverControlSocket.accept();
                            processNewClientConnection(clientSocket);
                        } catch (IOException e) {
                            // Ignore
                        }
                    }
                }
                
            };
            socketListenerThread.start();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        
        // Tell the user we're hosting
        if (LightRacerConstants.MULTIPLAYER_TEST_HOST_IP != null) {
            Toast.makeText(this, "Warning: Hosting to Hard-Coded IP (" + LightRacerConstants.MULTIPLAYER_TEST_HOST_IP + ")", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.hosting_started, Toast.LENGTH_SHORT).show();
        }
        checkForWiFi();
    }

    
    /**
     * Checks and warns the user if the phone isn't active on WiFi.
     */
    private void checkForWiFi() {
        ConnectivityManager cMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cMgr.getActiveNetworkInfo();
        if ((netInfo == null) || (netInfo.getType() != ConnectivityManager.TYPE_WIFI)) {
            Toast.makeText(this, R.string.warning_wifi_not_active, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Creates the network broadcast packet that announces the hosted game:
     * the protocol version followed by the host name.
     */
    private DatagramPacket createBroadcastPacket() {
        byte[] versionBytes = ByteConversions.toByta(LightRacerConstants.MULTIPLAYER_PROTOCOL_VERSION);
        // Packet layout: 4 version bytes, then the host name in the platform default charset with
        // no terminator. A name "Bob" gives a 7-byte packet, and the receiver takes the name
        // length from the packet length.
        byte[] gameName = gameConfig.getHostName().getBytes();
        byte[] packetData = new byte[gameName.length + 4];
        System.arraycopy(versionBytes, 0, packetData, 0, 4);
        System.arraycopy(gameName, 0, packetData, 4, gameName.length);
        DatagramPacket packet = null;
        try {
            // The target defaults to the limited broadcast address and can be overridden with the
            // lightracer.broadcast.address system property. On UnknownHostException this returns
            // null.
            packet = new DatagramPacket(packetData, packetData.length, InetAddress.getByName(System.getProperty("lightracer.broadcast.address", "255.255.255.255")), LightRacerConstants.MULTIPLAYER_UDP_BROADCAST_PORT);
        } catch (UnknownHostException e) {
            // Ignore
        }
        return (packet);
    }
    
    /**
     * Processes a broadcast packet and update the UI with the discovered host.
     * @param packet
     *            the received host announcement
     */
    private void processBroadcastPacket(DatagramPacket packet) {
        byte[] versionBytes = new byte[4];
        System.arraycopy(packet.getData(), packet.getOffset(), versionBytes, 0, versionBytes.length);
        int version = ByteConversions.toInt(versionBytes);
        // A host with another protocol version is still reported, but with a null game name, so
        // listeners can tell it apart from a compatible one.
        if (version == LightRacerConstants.MULTIPLAYER_PROTOCOL_VERSION) {
            // The name length is the packet length minus the 4 version bytes.
            byte[] gameNameBytes = new byte[packet.getLength() - versionBytes.length];
            System.arraycopy(packet.getData(), packet.getOffset() + versionBytes.length, gameNameBytes, 0, gameNameBytes.length);
            String gameName = new String(gameNameBytes);
            String hostIp = null;
            if (LightRacerConstants.MULTIPLAYER_TEST_HOST_IP != null) {
                hostIp = LightRacerConstants.MULTIPLAYER_TEST_HOST_IP;
            } else {
                hostIp = packet.getAddress().getHostAddress();
            }
            callbackGameFound(hostIp, version, gameName);
        } else {
            callbackGameFound(packet.getAddress().getHostAddress(), version, null);
        }
    }
    
    /**
     * Starts a thread to broadcast the hosted game's availability on the local network
     * via UDP broadcast.
     */
    private void startBroadcastingGame() {
        // Sends once a second from a socket on any free local port. The packet is rebuilt each
        // time, so a host name change shows up in the next announcement. The loop ends when
        // stopBroadcastThread nulls broadcastThread or closes the socket; a send on a closed
        // socket lands in the IOException catch.
        broadcastThread = new Thread() {

            @Override
            public void run() {
                try {
                    broadcastSocket = new DatagramSocket();
                    Log.d(TAG, "broadcasting hosted game...");
                    while ((broadcastThread != null) && (!broadcastSocket.isClosed())) {
                        DatagramPacket bcastPacket = createBroadcastPacket();
                        broadcastSocket.send(bcastPacket);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                    Log.d(TAG, "stopped broadcasting hosted game.");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            
        };
        broadcastThread.start();
    }

    
    /**
     * Shuts down the UDP sender/listeners as well as the thread.
     */
    private void stopBroadcastThread() {
        Log.d(TAG, "closing broadcast socket / nulling thread");
        // The host's sender and the client's listener share these fields. Closing the socket
        // unblocks a pending receive, and nulling the thread field ends either loop at its next
        // check.
        if (broadcastSocket != null) {
            broadcastSocket.close();
        }
        broadcastSocket = null;
        broadcastThread = null;
    }
    
    private void processNewClientConnection(final Socket clientSocket) {
        Log.d(TAG, "Processing client connection from " + clientSocket.getInetAddress().toString());
        ObjectInputStream objIn;
        ObjectOutputStream objOut;
        try {
            // This mirrors the client. The input stream is built first and blocks until the
            // client's header arrives, and the client writes that header before building its own
            // input stream. Swapping these two lines on only one side deadlocks the handshake.
            objIn = new ControlInputStream(clientSocket.getInputStream());
            objOut = new ObjectOutputStream(clientSocket.getOutputStream());
            Log.d(TAG, "Waiting for client version");
            // The client sends its version with writeInt and then flushes, so it arrives as
            // primitive data before any object.
            int clientVersion = objIn.readInt();
            Log.d(TAG, "Got version " + clientVersion);
            // A client with an older protocol gets the "newer" message, and a newer client gets
            // the "older" one. The client goes on only on the exact text "Version OK" and reports
            // any other reply as the error.
            if (clientVersion < LightRacerConstants.MULTIPLAYER_PROTOCOL_VERSION) {
                objOut.writeObject("Incompatible - Host is running newer version, please upgrade.");
                clientSocket.close();
            } else if (clientVersion > LightRacerConstants.MULTIPLAYER_PROTOCOL_VERSION) {
                objOut.writeObject("Incompatible - Host is running older version, host needs upgrade.");
                clientSocket.close();
            } else {
                Log.d(TAG, "Sending version response");
                objOut.writeObject("Version OK");
                Log.d(TAG, "Waiting for request");
                MultiplayerControlMessage request = (MultiplayerControlMessage)objIn.readObject();
                Log.d(TAG, "Got request "  + request.getTopic());
                if (request.getTopic().equals("Join Game")) {
                    String playerName = (String)request.getData().get("Player Name");
                    String ipAddress = clientSocket.getInetAddress().getHostAddress();
                    boolean startClientConnection = false;
                    int pos = 0;
                    // Clients are accepted only while the game is waiting. Slot 2 is filled before
                    // slot 3, and the host is always player 1.
                    if (gameConfig.getState() == MultiplayerGameConfiguration.STATE_WAITING) {
                        // Take the first open slot and mark it as a remote player.
                        if (gameConfig.getP2State() == MultiplayerGameConfiguration.PLAYER_STATE_OPEN) {
                            gameConfig.setP2State(MultiplayerGameConfiguration.PLAYER_STATE_CLIENT);
                            gameConfig.setP2ip(ipAddress);
                            gameConfig.setP2Name(playerName);
                            callbackConfigUpdated();
                            notifyConfigUpdated();
                            startClientConnection = true;
                            pos = 2;
                        } else if (gameConfig.getP3State() == MultiplayerGameConfiguration.PLAYER_STATE_OPEN) {
                            gameConfig.setP3State(MultiplayerGameConfiguration.PLAYER_STATE_CLIENT);
                            gameConfig.setP3ip(ipAddress);
                            gameConfig.setP3Name(playerName);
                            callbackConfigUpdated();
                            notifyConfigUpdated();
                            startClientConnection = true;
                            pos = 3;
                        } else {
                            // Host is full, turn the client away
                            objOut.writeObject(new MultiplayerControlMessage("Host Full"));
                            clientSocket.close();
                        }
                    }
                    
                    if (startClientConnection) {
                        final int clientPos = pos;
                        Thread clientMessageHandlerThread = new Thread() {

                            @Override
                            public void run() {
                                // Send the client init messages
                                try {
                                    HashMap<String, Object> data = new HashMap<String, Object>();
                                    // Joined is written before the configuration. The client sets
                                    // its player number from Joined and treats the first
                                    // configuration it receives as the join success. Reversing
                                    // these writes would report success before the player number
                                    // is known.
                                    data.put("Player Number", new Integer(clientPos));
                                    MultiplayerControlMessage msg = new MultiplayerControlMessage("Joined", data);
                                    objOut.writeObject(msg);
                                } catch (IOException e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                                try {
                                    objOut.writeObject(gameConfig);
                                } catch (IOException e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                                
                                try {
                                    // Each timeout is caught below, and the loop checks the
                                    // connection again.
                                    clientSocket.setSoTimeout(LightRacerConstants.TCP_READ_TIMEOUT);  // Wake up periodically instead of blocking forever on reads.
                                } catch (SocketException e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                                
                                // The loop ends on a Disconnect message, at end of stream, or when
                                // removeClient or stopHosting closes the socket. Other errors,
                                // including a refused class, are logged and reading continues.
                                while (clientSocket.isConnected()) {
                                    try {
                                        Object message = objIn.readObject();
                                        if (message instanceof MultiplayerControlMessage) {
                                            MultiplayerControlMessage controlMessage = (MultiplayerControlMessage)message;
                                            // See what kind of message this is.
                                            if ("Player Name".equals(controlMessage.getTopic())) {
                                                // Update the name
                                                if (clientPos == 2) {
                                                    gameConfig.setP2Name((String)controlMessage.getData().get("Player Name"));
                                                } else if (clientPos == 3) {
                                                    gameConfig.setP3Name((String)controlMessage.getData().get("Player Name"));
                                                }
                                                continue;
                                            }
                                            if ("Disconnect".equals(controlMessage.getTopic())) {
                                                Log.d(TAG, "Received disconnect message");
                                                break;
                                            }
                                        }
                                        continue;
                                    } catch (SocketTimeoutException e) {
                                        // Expected from time to time
                                    } catch (EOFException e) {
                                        // Connection dropped, exit
                                        break;
                                    } catch (SocketException e) {
                                        // The socket closed.  That will happen if we remove the client due to player state getting
                                        // changed on the config.  Ignore.
                                        break;
                                    } catch (Exception e) {
                                        Log.e(TAG, e.getMessage(), e);
                                    }
                                }
                                // After the loop the slot is freed, and both the remaining clients
                                // and the local callbacks get the updated config. After a kick,
                                // removeClient has already dropped the connection, so this call
                                // only clears the slot again.
                                removeClient(clientPos, false);
                                notifyConfigUpdated();
                                callbackConfigUpdated();
                            }
                            
                        };
                        clientMessageHandlerThread.start();
                        ClientConnection clientCon = new ClientConnection(clientSocket, objOut, objIn, clientMessageHandlerThread, clientPos);
                        clientConnections.add(clientCon);
                    }
                } else {
                    objOut.writeObject(new MultiplayerControlMessage("Unknown Request"));
                    objIn.close();
                    objOut.close();
                    clientSocket.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            try {
                clientSocket.close();
            } catch (IOException e1) {
                Log.e(TAG, e1.getMessage(), e1);
            }
        }
    }
    
    /**
     * Remove the client at the indicated position
     * @param num the player position of the client (2 or 3)
     * @param boot if <code>true</code> then we'll actually kick the client off our server (if they're connected).
     * If false, we're just cleaning up the list as the client has already disconnected.
     */
    private void removeClient(int num, boolean boot) {
        if (clientConnections != null) {
            for (int i=0; i<clientConnections.size(); i++) {
                // Only the first connection at this position is removed. With boot, the client
                // gets Kicked, flushed before the close, so its read loop ends on that message.
                if (clientConnections.get(i).getClientPos() == num) {
                    ClientConnection c = clientConnections.remove(i);
                    if (boot) {
                        // Notify the client that they're getting kicked off
                        try {
                            Log.d(TAG, "Sending kick message");
                            c.getObjOut().writeObject(new MultiplayerControlMessage("Kicked"));
                            c.getObjOut().flush();
                        } catch (IOException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                    try {
                        c.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    break;
                }
            }
        }
        // The ip and name are always cleared. The state returns to open only if the slot is still
        // in the client state, so a state the host set for the slot is kept.
        if (gameConfig != null) {
            if (num == 2) {
                gameConfig.setP2ip(null);
                gameConfig.setP2Name(null);
                if (gameConfig.getP2State() == MultiplayerGameConfiguration.PLAYER_STATE_CLIENT) {
                    gameConfig.setP2State(MultiplayerGameConfiguration.PLAYER_STATE_OPEN);
                }
            } else if (num == 3) {
                gameConfig.setP3ip(null);
                gameConfig.setP3Name(null);
                if (gameConfig.getP3State() == MultiplayerGameConfiguration.PLAYER_STATE_CLIENT) {
                    gameConfig.setP3State(MultiplayerGameConfiguration.PLAYER_STATE_OPEN);
                }
            }
        }
    }
    
    /**
     * Stops the host, and cleans up all connections to clients.
     */
    private void stopHosting() {
        // Remove the notification from the system tray
        notificationManager.cancel(R.string.notification_multiplayer_hosting);
        
        // Stop broadcasting we're here
        isHosting = false;
        stopBroadcastThread();
        
        // Disconnect all clients
        if (clientConnections != null) {
            // The loop runs over a copy because handler threads call removeClient, and so change
            // clientConnections, when their connections end.
            for (ClientConnection con : new ArrayList<ClientConnection>(clientConnections)) {
                try {
                    con.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        
        // Now shut down the listener socket
        if (serverControlSocket != null) {
            try {
                serverControlSocket.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        
        // Clean up the reference so we can be GC'd if need be.
        serverControlSocket = null;
        socketListenerThread = null;
        clientConnections = null;
        // Cleared so that the next updateGameConfiguration starts hosting again.
        gameConfig = null;
        Toast.makeText(this, R.string.hosting_stopped, Toast.LENGTH_SHORT).show();
    }

    /**
     * Let all of the connected clients know about a configuration change.
     */
    private void notifyConfigUpdated() {
        if (clientConnections != null) {
            for (int i=0; i<clientConnections.size(); i++) {
                ClientConnection con = clientConnections.get(i);
                try {
                    // writeUnshared sends the configuration as a new object every time. The same
                    // instance is changed in place between sends, and writeObject would send only
                    // a back-reference to the copy already on this stream, so clients would keep
                    // seeing the first state they received.
                    con.getObjOut().writeUnshared(gameConfig);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }
    
    /**
     * Notify all connected clients that it's time to begin the game
     */
    private void notifyClientsGameStarted() {
        if (clientConnections != null) {
            for (int i=0; i<clientConnections.size(); i++) {
                ClientConnection con = clientConnections.get(i);
                try {
                    con.getObjOut().writeObject(new MultiplayerControlMessage("Game Starting"));
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }
    
    /*************************************************************************
     * Internal Callbacks 
     */
    
    private void callbackGameFound(String ipAddress, int version, String gameName) {
        // See how many clients we have
        int n = callbacks.beginBroadcast();
        // Send the update to all of them
        for (int i = 0; i < n; i++) {
            // getBroadcastItem is valid only between beginBroadcast and finishBroadcast. A second
            // beginBroadcast before finishBroadcast throws IllegalStateException, so these helpers
            // must not call one another.
            IMultiplayerServiceCallback cb = callbacks.getBroadcastItem(i);
            try {
                cb.hostFound(ipAddress, version, gameName);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        callbacks.finishBroadcast();
    }
    
    private void callbackConfigUpdated() {
        // See how many clients we have
        int n = callbacks.beginBroadcast();
        // Send the update to all of them
        for (int i = 0; i < n; i++) {
            IMultiplayerServiceCallback cb = callbacks.getBroadcastItem(i);
            try {
                cb.gameConfigurationUpdated(gameConfig);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        callbacks.finishBroadcast();
    }

    private void callbackGameStarting() {
        // See how many clients we have
        int n = callbacks.beginBroadcast();
        // Send the update to all of them
        for (int i = 0; i < n; i++) {
            IMultiplayerServiceCallback cb = callbacks.getBroadcastItem(i);
            try {
                cb.gameStarting();
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        callbacks.finishBroadcast();
    }
    
    private void callbackJoinSuccessful() {
        // See how many clients we have
        int n = callbacks.beginBroadcast();
        // Send the update to all of them
        for (int i = 0; i < n; i++) {
            IMultiplayerServiceCallback cb = callbacks.getBroadcastItem(i);
            try {
                cb.onJoinSuccess(gameConfig);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        callbacks.finishBroadcast();
    }
    
    private void callbackError(String errorMessage) {
        // See how many clients we have
        int n = callbacks.beginBroadcast();
        // Send the update to all of them
        for (int i = 0; i < n; i++) {
            IMultiplayerServiceCallback cb = callbacks.getBroadcastItem(i);
            try {
                cb.onError(errorMessage);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        callbacks.finishBroadcast();
    }
    
    
    private void callbackHostConnectionLost() {
        // See how many clients we have
        int n = callbacks.beginBroadcast();
        // Send the update to all of them
        for (int i = 0; i < n; i++) {
            IMultiplayerServiceCallback cb = callbacks.getBroadcastItem(i);
            try {
                cb.hostConnectionLost();
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        callbacks.finishBroadcast();
    }

    
}
