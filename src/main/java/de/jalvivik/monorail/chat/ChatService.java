/*
 * Runs a foreground Android service that holds one line-based chat connection to the server and
 * reconnects it after failures, with a back-off of up to 15 seconds. A dedicated receive thread
 * repeatedly calls networkReceiveLoop, which opens the TLS socket through connectSocket, reads one
 * line at a time and dispatches it to handleProtocol; outgoing text goes through write, which
 * reposts calls from other threads onto the toNetworkThread looper so that lines keep their order.
 * The socket, the streams and the send/receive timestamps are shared between these threads under
 * NETWORK_LOCK. Open dialogs live in a static map and rooms in a per-instance map, and both are
 * exposed to the UI through static helpers and EventBus posts. onCreate must run before login,
 * because login relies on the handler thread and the EventBus registration that onCreate sets up.
 */
package de.jalvivik.monorail.chat;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import de.jalvivik.eventbus.EventBus;
import de.jalvivik.monorail.DnsClient;
import de.jalvivik.monorail.Event;
import de.jalvivik.monorail.Friend;
import de.jalvivik.monorail.MainActivity;
import de.jalvivik.monorail.MonoApplication;
import de.jalvivik.monorail.Part;
import de.jalvivik.monorail.R;
import de.jalvivik.monorail.UserInfo;
import de.jalvivik.monorail.Utils;
import de.jalvivik.util.FastBufferedOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * getCustomHandler hands EventBus the handler of toNetworkThread, so the onSpinEvent methods are
 * tied to that looper; the handler is null before onCreate finishes and after onDestroy.
 */
public final class ChatService extends Service implements EventBus.CustomHandler
{
    /**
     * Maps lower-cased names to chat data. The synchronized method locks the map object itself,
     * which is the same monitor that the synchronized (dialogData) and synchronized (chatroomData)
     * blocks elsewhere use.
     */
    static class ChatDataMap<T extends ChatData>
            extends HashMap<String, T>
    {
        /**
         * Counts the entries whose isUnread is true; with three dialogs of which one is unread,
         * the result is 1.
         */
        synchronized int badgeCount()
        {
            int n = 0;
            for (T chatData : values())
            {
                if (chatData.isUnread())
                    n++;
            }
            return n;
        }
    }

    public enum State {
        OFFLINE,
        CONNECTING,
        ONLINE,
        AWAY;

        /**
         * Both ONLINE and AWAY count as online, so the away toggle in onSpinEvent can switch to
         * AWAY from either of them.
         */
        public boolean isOnline() {
            return this == ONLINE || this == AWAY;
        }
    }

    /**
     * Set at the end of onCreate and cleared in onDestroy; static callers copy it into a local
     * first so that it cannot become null halfway through a call.
     */
    public static ChatService instance = null;
    /**
     * Captured in sendLogin and used as the sender name of our own messages in case 'h'.
     */
    private String login;

    
    /**
     * Replaced by connectSocket under NETWORK_LOCK and set back to null by forceCloseEverything;
     * write reads a null out as "not connected" and drops the text.
     */
    private DataOutputStream out = null;
    private DataInputStream in = null;

    /**
     * Reason for the last disconnect; sendLogin sends it once as a "C" line on the next login and
     * then clears it. It is volatile because both the handler thread and the receive thread set
     * it.
     */
    private volatile String nextConnectMessage;
    /**
     * Guards socket, in, out, lastSend and lastReceive. It is static, so it is shared across
     * service instances.
     */
    private final static Object NETWORK_LOCK = new Object();
    private Socket socket = null;
    /**
     * Set by the ':' command; when bit 4 is clear, the room warning text in case 'h' is
     * CESU-decoded.
     */
    private int serverMode;
    /**
     * Timestamps read by the keepalive: a "J" goes out after 11 s without sending, and the
     * connection is closed after 90 s without receiving.
     */
    private long lastSend;
    private long lastReceive;
    
    private Handler myHandler;
    private HandlerThread toNetworkThread;
    private Thread fromNetworkThread;
    /**
     * True from login until the loop should end; the receive thread keeps calling
     * networkReceiveLoop while it holds.
     */
    private volatile boolean networkRunning;
    /**
     * Set once in onDestroy; handlers, login and the error path check it so that nothing restarts
     * during teardown.
     */
    private volatile boolean serviceFinishing;

    private final static int ONGOING_NOTIFICATION = 1;
    private final static int ALERT_NOTIFICATION = 2;
    /**
     * Message codes for myHandler: MSG_WRITE carries a line as msg.obj, and MSG_KEEPALIVE triggers
     * the idle check.
     */
    private final static int MSG_WRITE = 1;
    private final static int MSG_KEEPALIVE = 15;

    /**
     * Static, so open dialogs outlive a single service instance; dialogDataForUser(String) still
     * finds them when no instance is running.
     */
    private final static ChatDataMap<DialogData> dialogData = new ChatDataMap<>();
    /**
     * Per instance, and cleared in login and in onDestroy; it survives reconnects made inside
     * networkReceiveLoop, which lets rejoinRooms re-enter every room after case 'a'.
     */
    private final ChatDataMap<ChatroomData> chatroomData = new ChatDataMap<>();

    /**
     * Last part reported visible through PartVisibility; partInvisible compares incoming messages
     * against it.
     */
    private Event.PartVisibility visibleItem;
    private State state = State.OFFLINE;
    
    /**
     * Keeps the first alert after an initial login silent.
     */
    private boolean firstNotification = true;
    /**
     * Count shown in the last alert; it starts at -1 so that the first updateNotification never
     * takes the early return.
     */
    private int lastEventNumber = -1;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; other components reach the service through the static instance
        // and the static helpers.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        debug("onStartCommand");
        // A null intent counts as an initial login. A true "force" extra calls login(false), which
        // skips the 500 ms start delay and the firstNotification reset.
        boolean autoReconnect = true;
        if (intent != null)
            autoReconnect = !intent.getBooleanExtra("force", false);
        login(autoReconnect);
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate()
    {
        debug("onCreate");
        // Without user info the service stops before threads, handler or registration exist, so
        // myHandler stays null and any text posted to write is dropped.
        if (getUserInfo() == null)
        {
            stopSelf();
            return;
        }
        serviceFinishing = false;
        // Entering the foreground comes first, before the threads are started.
        startForeground(ONGOING_NOTIFICATION, buildOngoingNotification());
        toNetworkThread = new HandlerThread("ChatServiceIncoming",
                Process.THREAD_PRIORITY_DEFAULT);
        toNetworkThread.start();
        Utils.flushStackLocalLeaks(toNetworkThread.getLooper());
        // Messages on this handler run on toNetworkThread through myHandlerCallback, which
        // forwards them to handleMessage.
        myHandler = Utils.staticHandler(toNetworkThread.getLooper(),
                myHandlerCallback);
        // Registration happens before instance is published, so events can reach the service as
        // soon as static callers can see it.
        EventBus.instance.register(this);
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        debug("onDestroy");
        
        stopForeground(true);
        cancelNotifications();
        
        EventBus.instance.unregister(this);
        instance = null;
        serviceFinishing = true;

        // The streams are detached from the fields before the farewell "e" is sent, so the receive
        // loop and write see null. The blocking write and close then run on a throwaway thread.
        if (out != null)
        {
            final DataOutputStream outStream = out;
            final Socket socketCopy = socket;
            out = null;
            in = null;
            socket = null;
            // writing "e" might block, therefore no blocking write from the
            // main thread
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        outStream.writeBytes("\ne\n");
                        outStream.flush();
                    }
                    catch (Exception foo)
                    {
                    }
                    try
                    {
                        if (socketCopy!=null)
                            socketCopy.close();
                    }
                    catch (Exception foo)
                    {
                    }

                }
            }).start();
        }
        // Ends the receive loop after its current iteration; setState then posts OFFLINE if the
        // state was anything else.
        networkRunning = false;
        setState(State.OFFLINE);

        try
        {
            // Interrupting wakes the receive thread from a reconnect sleep. This is skipped when
            // onDestroy itself runs on that thread, because the thread would otherwise interrupt
            // itself.
            if (fromNetworkThread!=null && fromNetworkThread != Thread.currentThread())
                fromNetworkThread.interrupt();
            if (toNetworkThread!=null)
                toNetworkThread.quit();
        }
        catch (Throwable foo)
        {
        }
        toNetworkThread = null;
        myHandler = null;

        chatroomData.clear();

        forceCloseEverything();
    }
    
    @Override
    public Handler getCustomHandler()
    {
        return myHandler;
    }

    private void login(final boolean initialLogin)
    {
        // Only one receive thread may exist: during teardown, or when a loop is already running,
        // the call does nothing.
        if (serviceFinishing)
            return;
        if (networkRunning)
        {
            warn("login() called while networkRunning");
            return;
        }
        if (initialLogin)
        {
            // re-login, indicate that everything is received
            firstNotification = true;
        }
        // Rooms are forgotten on every login, so case 'a' has none to rejoin on a fresh login.
        chatroomData.clear();
        networkRunning = true;

        fromNetworkThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                if (initialLogin)
                {
                    try
                    {
                        // An initial login waits 500 ms before the first connect attempt.
                        Thread.sleep(500);
                    }
                    catch (InterruptedException foo)
                    {

                    }
                }
                while (networkRunning)
                    networkReceiveLoop();
                // Runs after case 'b', case 'e' or onDestroy has cleared networkRunning, and
                // closes whatever connection is still open.
                forceCloseEverything();
                debug("fromNetworkThread end");
            }
        }, "fromNetworkThread");
        fromNetworkThread.start();
    }
    
    /**
     * Looks the user up by lower-cased name and, when create is true, adds a DialogData that keeps
     * the original spelling ("Bob" is stored under "bob") and is seeded with the friend's known
     * away message. The server notice "u#a#name" and the EventBus post happen after the lock is
     * released, and only when a new entry was made.
     */
    private DialogData dialogDataForUser(String name, boolean create)
    {
        DialogData dd;
        boolean sendSignal = false;
        String lowerString = name.toLowerCase();
        synchronized (dialogData)
        {
            dd = dialogData.get(lowerString);
            if (create && dd == null)
            {
                dd = new DialogData(name);
                UserInfo ui = getUserInfo();
                // initialize with away message if we know one
                if (ui != null)
                {
                    Friend friend = ui.getFriend(lowerString);
                    if (friend != null)
                    {
                        dd.awayMessage = friend.awayMessage;
                    }
                }

                dialogData.put(lowerString, dd);
                sendSignal = true;
            }
        }
        if (sendSignal)
        {
            write("u#a#" + name);
            EventBus.instance.post(dd);
        }
        return dd;
    }

    /**
     * While a service runs, this creates the dialog if needed; without a service it only looks up
     * the static map and may return null.
     */
    public static /* nullable */DialogData dialogDataForUser(String name)
    {
        // we want the active ChatService only
        final ChatService cs = instance;
        if (cs != null)
            return cs.dialogDataForUser(name, true);
        
        // attempt fall-back
        synchronized (dialogData)
        {
            return dialogData.get(name.toLowerCase());
        }
    }

    /**
     * Only looks rooms up; use openRoom to create one.
     */
    public /* nullable */ChatroomData chatroomDataForRoom(String name)
    {
        synchronized (chatroomData)
        {
            return chatroomData.get(name.toLowerCase());
        }
    }
    
    private void rejoinRooms()
    {
        // Room names are copied under the lock and written afterwards, so no network write happens
        // while the map is locked.
        List<String> roomList = new ArrayList<>();
        synchronized (chatroomData)
        {
            for (ChatroomData cd : chatroomData.values())
            {
                roomList.add(cd.name);
            }
        }
        for (String room : roomList)
        {
            write("c"+room);
        }
    }
    
    /**
     * Returns false when the room is already open under any letter case; otherwise it registers
     * the room and sends "c" plus the name.
     */
    public boolean openRoom(String name)
    {
        String key = name.toLowerCase();
        synchronized (chatroomData)
        {
            if (chatroomData.get(key) != null)
                return false;
            
            ChatroomData cd = new ChatroomData(name);
            chatroomData.put(key, cd);
        }
        write("c"+name);
        
        return true;
    }
    
    /**
     * Returns a snapshot copy, so callers can iterate it without holding the lock.
     */
    public static List<DialogData> dialogList()
    {
        synchronized (dialogData)
        {
            return new ArrayList<>(dialogData.values());
        }
    }

    public static int numberOfDialogs()
    {
        synchronized (dialogData)
        {
            return dialogData.size();
        }
    }

    public List<ChatroomData> chatroomList()
    {
        synchronized (chatroomData)
        {
            return new ArrayList<>(chatroomData.values());
        }
    }

    public int numberOfChatrooms()
    {
        synchronized (chatroomData)
        {
            return chatroomData.size();
        }
    }

     /**
      * Adds unread rooms only when a service instance exists, because rooms are kept per instance.
      */
     public static int chatBadgeCount()
    {
        int n = dialogData.badgeCount();
        final ChatService cs = instance;
        if (cs!=null)
            n += cs.chatroomData.badgeCount();
        return n;
    }
   
    private void warn(final String message)
    {
        // Logs the message and also reports it through MonoApplication.reportBug.
        Log.w(this.toString(), message);
        MonoApplication.reportBug("ChatService: "+message);
    }

    private void warn(Throwable t)
    {
        warn(Utils.toString(t));
    }


    /**
     * Builds the status notification used by startForeground, with low priority, ongoing, a count
     * of 0 and FLAG_NO_CLEAR. Tapping it brings MainActivity to the front with the
     * fromNotification action.
     */
    private Notification buildOngoingNotification()
    {
        final String title = getString(R.string.app_name);

        Intent intent;
        intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("de.jalvivik.monorail.fromNotification");
        final PendingIntent fromNotification = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            MonoApplication.instance.createNotificationChannel();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "de.jalvivik.monorail.ongoing")
                .setContentTitle(title)
                .setContentText(getString(R.string.notification_connected))
                .setSmallIcon(R.drawable.note_icon_white_empty)
                .setContentIntent(fromNotification)
                .setNumber(0)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_STATUS);
        final Notification n = builder.build();

        n.flags |= Notification.FLAG_NO_CLEAR;
        return n;
    }

    private void cancelNotifications()
    {
        NotificationManagerCompat nmc = NotificationManagerCompat.from(this);
        // Only the alert notification is cancelled here; the ongoing one is removed by
        // stopForeground.
        nmc.cancel(ALERT_NOTIFICATION);
    }

    /**
     * The count is the top count from UserInfo plus chatBadgeCount. With justCancel true and an
     * unchanged count (for example 3 and 3), nothing is rebuilt. A count of 0 cancels the alert;
     * otherwise the alert is rebuilt with the ticker appended to the text.
     */
    private void updateNotification(String ticker, boolean justCancel)
    {
        final NotificationManagerCompat nmc = NotificationManagerCompat.from(this);
        final UserInfo userInfo = getUserInfo();
        final int dialogs;
        if (userInfo!=null)
            dialogs = userInfo.getTopCount() + chatBadgeCount();
        else
            dialogs = chatBadgeCount();

        // Visibility changes call with justCancel true; they only redraw the alert when the count
        // actually moved.
        if (lastEventNumber == dialogs && justCancel)
        {
            // update only on real change - ignore partial updates from open parts
            firstNotification = false;
            debug("ignore updateNotification: "+ticker);
            return;
        }
        debug("updateNotification: "+ticker);
        lastEventNumber = dialogs;

        if (dialogs == 0)
        {
            nmc.cancel(ALERT_NOTIFICATION);
            return;
        }

        final String title = getString(R.string.app_name);

        final Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("de.jalvivik.monorail.fromNotification");
        final PendingIntent fromNotification = PendingIntent.getActivity(this, 0,
                intent,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                        PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            MonoApplication.instance.createNotificationChannel();
        }
        String text = getString(R.string.notification_connected_events, dialogs);
        if (ticker != null)
            text += " - " + ticker;

        boolean activityExists = hasActivity();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel))
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.note_icon_white)
                .setContentIntent(fromNotification)
                .setTicker(ticker)
                .setNumber(dialogs)
                .setSilent(firstNotification || activityExists)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE);

        firstNotification = false;
        Notification n = builder.build();
        // The user's push flags are applied only when no activity is present; otherwise all
        // defaults are cleared.
        if (dialogs > 0 && !activityExists)
        {
            debug("applying push flags " + getUserInfo().getPushFlags());
            Utils.applyNotificationFlags(n, getUserInfo().getPushFlags());
        }
        else
        {
            n.defaults = 0;
        }
        n.flags |= Notification.FLAG_NO_CLEAR;

        // Failures to post the alert are swallowed, so message handling goes on.
        try
        {
            nmc.notify(ALERT_NOTIFICATION, n);
        }
        catch (NullPointerException|SecurityException e)
        {
            debug(e.toString());
        }
    }

    private boolean hasActivity()
    {
        return MonoApplication.instance.hasMainActivity();
    }

    /**
     * Reports true when there is no activity, nothing is visible, or the visible part has another
     * type or a name that differs ignoring case. Case 'h' uses it to decide between unread marking
     * and an alert.
     */
    boolean partInvisible(Part.Type type, String name)
    {
        if (!hasActivity())
            return true;
        
        final Event.PartVisibility item = visibleItem;
        if (item == null)
            return true;
        
        return item.type != type 
                || !item.name.equalsIgnoreCase(name);
    }


    private final Handler.Callback myHandlerCallback = new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            ChatService.this.handleMessage(msg);
            return true;
        }
    };

    /**
     * Seconds to wait after a failed connect; it grows from 1 to at most 15, is reset to 1 after a
     * success or on RESUMED, and a value of 3 in connectSocket's catch triggers the error toast.
     */
    private int reconnectTime = 1;

    /**
     * Runs on toNetworkThread. When socket is null the keepalive stops without rescheduling, and
     * case 'a' restarts it after the next login.
     */
    private void handleMessage(Message msg)
    {
        if (serviceFinishing)
            return;
        
        switch (msg.what)
        {
            case MSG_WRITE:
                checkThreadHealth();
                write((String) msg.obj);
                break;
            case MSG_KEEPALIVE:
                long now = System.currentTimeMillis();
                long lastSendLocal;
                long lastReceiveLocal;
                synchronized (NETWORK_LOCK)
                {
                    if (socket==null)
                        return;
                    lastSendLocal = lastSend;
                    lastReceiveLocal = lastReceive;
                }
                // For example, a last send 12 s ago sends "J", which also refreshes lastSend
                // through write.
                if (now - lastSendLocal > 11 * 1000)
                {
                    write("J");
                }
                // For example, a last receive 95 s ago closes the connection; the receive loop
                // then reconnects and sends "connection stale" with the next login. No new
                // keepalive is scheduled on this path.
                if (now - lastReceiveLocal > 90 * 1000)
                {
                    // connection is stale
                    synchronized (NETWORK_LOCK)
                    {
                        lastReceive = now;
                    }
                    forceCloseEverything();
                    nextConnectMessage = "connection stale";
                    break;
                }
                else
                    scheduleKeepAlive();
            default:
                break;
        }
    }

    private void scheduleKeepAlive()
    {
        if (serviceFinishing)
            return;
        checkThreadHealth();
        final Handler handler = myHandler;
        if (handler != null)
        {
            // Removing the pending message first keeps at most one keepalive queued, each 3 s
            // apart.
            handler.removeMessages(MSG_KEEPALIVE);
            Message msg = Message.obtain(null, MSG_KEEPALIVE);
            handler.sendMessageDelayed(msg, 3000);
        }
    }

    /**
     * Does nothing when no service is running.
     */
    public static void send(String txt)
    {
        final ChatService cs = instance;
        if (cs != null)
        {
            cs.write(txt);
        }
    }

    /**
     * Only the two network threads write directly. Any other caller posts a MSG_WRITE to the
     * single looper, which calls write again on toNetworkThread, so lines keep their order. A
     * newline is appended to each text, and a failed write closes everything, which makes the
     * receive loop reconnect.
     */
    private void write(String txt)
    {
        // only write from either network thread
        if (Thread.currentThread() != fromNetworkThread
                && Thread.currentThread() != toNetworkThread)
        {
            // post the message to the toNetwork thread, keeping order
            debug("postponing message to handler: "+txt);
            final Handler handler = myHandler;
            if (handler!=null)
                handler.sendMessage(Message.obtain(null, MSG_WRITE, txt));
            return;
        }

        final DataOutputStream out;
        synchronized (NETWORK_LOCK)
        {
            lastSend = System.currentTimeMillis();
            out = ChatService.this.out;
        }

        // writing to "out" is okay even if the socket is closed, as we
        // will have "out = null" then - we might just lose data instead
        if (out == null)
        {
            debug("no output stream - ignoring "+txt);
            return;
        }
        try
        {
            out.writeBytes(txt + "\n");
            out.flush();
        }
        catch (Exception e)
        {
            debug("write error: "+e.toString());
            forceCloseEverything();
        }
    }

    /**
     * Closes each stream and the socket in its own try, so one failure cannot skip the others, and
     * then clears all three fields; the receive loop treats a null socket as "connect again".
     */
    private void forceCloseEverything()
    {
        try
        {
            if (out != null)
                out.close();
        }
        catch (Exception foo)
        {
        }
        try
        {
            if (in != null)
                in.close();
        }
        catch (Exception foo)
        {
        }
        try
        {
            if (socket != null)
                socket.close();
        }
        catch (Exception foo)
        {
        }
        in = null;
        out = null;
        socket = null;
    }

    /**
     * Tries each resolved address in turn, with host-name verification and a 10 s connect timeout,
     * and stops at the first success. If all fail, the last exception reaches the outer catch; if
     * there are no addresses at all, it returns quietly.
     */
    private void connectSocket()
    {
        debug("connectSocket");
        UserInfo userInfo = getUserInfo();
        if (userInfo == null)
            return;

        Exception finalException = null;
        try
        {
            InetAddress[] addresses = DnsClient.resolve(MonoApplication.HOST, true);

            SSLSocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            SSLSocket sock = null;
            for (int c = 0; c < addresses.length; c++)
            {
                try
                {
                    sock = (SSLSocket) socketFactory.createSocket();
                    checkHostName(sock);
                    sock.setSoTimeout(10000);
                    sock.setUseClientMode(true);
                    // The port is the user's port plus 2.
                    InetSocketAddress addr = new InetSocketAddress(addresses[c], userInfo.getPort() + 2);
                    sock.connect(addr, 10000);
                    break;
                }
                catch (Exception e)
                {
                    finalException = e;
                    if (sock != null)
                        sock.close();
                    sock = null;
                    // next try
                }
            }
            if (sock == null)
            {
                debug("exception: " + finalException);
                MonoApplication.reportException("connectSocket", finalException);
                if (finalException != null)
                    throw finalException;
                return;
            }
            // After connecting, the read timeout rises to 120 s and lastReceive is reset, so the
            // keepalive does not treat the new connection as stale.
            synchronized (NETWORK_LOCK)
            {
                lastReceive = System.currentTimeMillis();
                socket = sock;
                sock.setSoTimeout(120000);
                in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
            }
            // Called on the receive thread, so the hello line and the login are written directly
            // and in order.
            write("T#r\n{4\nAAndroid-" + MonoApplication.instance.getVersionCode() + "\n");
            sendLogin();
        }
        catch (Exception e)
        {
            debug(e.toString());
            // The toast appears only on the pass where reconnectTime is 3; other attempts fail
            // quietly.
            if (reconnectTime == 3)
            {
                // first time exactly 3 tries to connect
                EventBus.instance.post(new Event.Toast(getString(
                        R.string.error_connecting, e.toString()), Toast.LENGTH_LONG));
            }
            forceCloseEverything();
        }
    }

    /**
     * Handles one step of the receive loop: connect if needed, then read and dispatch one line. A
     * failed connect sleeps reconnectTime seconds and lengthens the next wait (1, 2, … 15 s).
     */
    private void networkReceiveLoop()
    {
        UserInfo userInfo = getUserInfo();
        if (userInfo == null)
        {
            warn("getUserInfo returned null - aborted networkReceiveLoop");
            stopSelf();
            return;
        }

        Socket socketCopy;
        DataInputStream inCopy;
        synchronized (NETWORK_LOCK)
        {
            socketCopy = socket;
            inCopy = in;
        }

        if (networkRunning
                && (socketCopy == null || inCopy == null || socketCopy.isClosed()))
        {
            this.setState(State.CONNECTING);
            // we got no connection
            connectSocket();

            // connectSocket set up both out/in or neither
            synchronized (NETWORK_LOCK)
            {
                socketCopy = socket;
                inCopy = in;
            }
            if (socketCopy == null)
            {
                try
                {
                    Thread.sleep(reconnectTime * 1000);
                }
                catch (InterruptedException e)
                {
                }
                if (reconnectTime < 15)
                    reconnectTime++;
                return;
            }
            reconnectTime = 1;
        }

        if (inCopy == null)
            return;

        try
        {
            // readLine blocks for up to the 120 s read timeout; a timeout arrives as an
            // IOException and is handled as a connection error.
            String line = inCopy.readLine();
            if (line == null)
            {
                // A null line means end of stream; the 1 s pause keeps a dead server from causing
                // a tight reconnect loop.
                handleConnectionError(null);
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ignore)
                {
                }
                return;
            }
            // Empty lines do not count as received traffic for the keepalive.
            if (line.isEmpty())
                // skip empty ones
                return;
            synchronized (NETWORK_LOCK)
            {
                lastReceive = System.currentTimeMillis();
            }
            try
            {
                handleProtocol(line);
            }
            catch (Exception e)
            {
                // Any non-IO exception from parsing a line is reported and the line is dropped, so
                // a malformed line does not end the loop.
                if (!(e instanceof IOException))
                {
                    warn(e);
                }
            }

        }
        catch (IOException e)
        {
            handleConnectionError(e);
        }
    }

    /**
     * Records the reason for the next login ("EOF" when e is null). OFFLINE stays OFFLINE, every
     * other state becomes CONNECTING, and the closed socket makes the next loop iteration
     * reconnect.
     */
    private void handleConnectionError(Exception e)
    {
        if (serviceFinishing)
            return;

        debug("handleConnectionError: " + e);
        if (e != null) {
            MonoApplication.reportException("connectionError", e);
            e.printStackTrace();
            nextConnectMessage = e.toString();
        }
        else
            nextConnectMessage = "EOF";

        if (this.state != State.OFFLINE)
            this.setState(State.CONNECTING);

        forceCloseEverything();
    }

    /**
     * Before the handshake: the certificate must name the host the socket's address was resolved for.
     */
    private static void checkHostName(SSLSocket socket)
    {
        SSLParameters sslParams = socket.getSSLParameters();
        sslParams.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(sslParams);
    }

    private void switchToSSL()
    {
        synchronized (NETWORK_LOCK)
        {
            try
            {
                SSLContext sslc;
                try
                {
                    sslc = SSLContext.getInstance("TLS");
                }
                catch (NoSuchAlgorithmException e1)
                {
                    EventBus.instance.post(new Event.Toast(getString(
                            R.string.error_connecting, e1.toString()), Toast.LENGTH_LONG));
                    warn(e1);
                    return;
                }
                try
                {
                    sslc.init(null, null, new SecureRandom());
                }
                catch (KeyManagementException e)
                {
                    EventBus.instance.post(new Event.Toast(getString(
                            R.string.error_connecting, e.toString()), Toast.LENGTH_LONG));
                    warn(e);
                    return;
                }

                final SSLSocket sslsocket;
                UserInfo userInfo = getUserInfo();
                if (userInfo != null)
                {
                    sslsocket = (SSLSocket) sslc.getSocketFactory().createSocket(
                            socket, MonoApplication.HOST, userInfo.getPort(), true);
                }
                else
                {
                    stopSelf();
                    return;
                }
                sslsocket.setUseClientMode(true);
                checkHostName(sslsocket);
                sslsocket.startHandshake();
                in = new DataInputStream(new BufferedInputStream(
                        sslsocket.getInputStream()));
                out = new DataOutputStream(new FastBufferedOutputStream(
                        sslsocket.getOutputStream()));
                socket = sslsocket;
            }
            catch (IOException e)
            {
                EventBus.instance.post(new Event.Toast(getString(
                        R.string.error_connecting, e.toString()), Toast.LENGTH_LONG));
                handleConnectionError(e);
            }
        }
    }

    /**
     * The pending disconnect reason goes out first. Because write appends only one newline, the
     * login text and "u#e#" leave in a single write as two lines.
     */
    private void sendLogin()
    {
        UserInfo ui = getUserInfo();
        if (ui != null)
        {
            login = ui.getLogin();
            if (nextConnectMessage != null)
            {
                write("C" + nextConnectMessage);
                nextConnectMessage = null;
            }
            write("a" + login + "#" + ui.getSessionId() + "\nu#e#");
        }
        else
        {
            warn("Login while missing UserInfo");
        }
    }

    /**
     * This iterates the static map under its lock.
     */
    private void sendDialogList()
    {
        StringBuilder sb = new StringBuilder();
        synchronized (dialogData)
        {
            for (String user : dialogData.keySet())
            {
                sb.append(user).append('#');
            }
        }
        write("u#e#" + sb.toString());
    }

    /**
     * Updates only an existing dialog and never creates one. A friend going offline changes only
     * when it was online, and the status event is posted in every case.
     */
    private void setOnlineStatus(String from, boolean online)
    {
        DialogData dd = dialogDataForUser(from, false);
        if (dd != null)
        {
            dd.offline = !online;
        }
        if (getUserInfo() != null)
        {
            final Friend friend = getUserInfo().getFriend(from);
            if (friend != null)
            {
                if (online)
                {
                    friend.online = true;
                    friend.activity = 0;
                }
                else if (friend.online)
                {
                    friend.online = false;
                    // TODO get away-reply from dialog data
                    friend.activity = 1;
                }
            }
        }
        // when the dialog is open we might have to reenable the send button
        EventBus.instance.post(new Event.ChatEvent(Event.ChatEvent.Type.USER_STATUS_CHANGE, from));
    }

    /**
     * Marks the dialog as online and stores the away text, where null clears it; the friend entry
     * gets the same text.
     */
    private void setAwayStatus(String from, String message)
    {
        DialogData dd = dialogDataForUser(from, false);
        if (dd != null)
        {
            dd.offline = false;
            dd.awayMessage = message;
        }
        // update database information
        final Friend friend = getUserInfo().getFriend(from);
        if (friend != null)
        {
            // TODO handle message == null - broken service might send empty
            // message
            friend.awayMessage = message;
        }
        // when the dialog is open we might have to disable the send button
        EventBus.instance.post(new Event.ChatEvent(Event.ChatEvent.Type.USER_STATUS_CHANGE, from));
    }

    private void debug(String message)
    {
    }
    
    /**
     * Splits the line into a one-character command, and a payload that is cut at its first '#'
     * into target and args. For example, "hBob#1#0#1#hi" gives command 'h', target "Bob" and args
     * "1#0#1#hi". Empty lines never arrive because the receive loop skips them.
     */
    private void handleProtocol(String line)
    {

        final UserInfo userInfo = getUserInfo();
        if (userInfo == null)
            return;

        final char command = line.charAt(0);
        final String payload = line.substring(1);
        String args = "";
        String target;
        int hashIndex = payload.indexOf('#');
        if (hashIndex >= 0)
        {
            target = payload.substring(0, hashIndex);
            args = payload.substring(hashIndex + 1);
        }
        else
            target = payload;

        switch (command)
        {
            case 'g':
                String name = target.toLowerCase();
                List<String> tokens;
                tokens = ChatUtils.extract(args, 4, 3);
                ChatroomData cd = chatroomData.get(name);
                // The notification is refreshed only when chatroomMessage returns true.
                if ((cd!=null) && cd.chatroomMessage(tokens))
                    updateNotification(null, false);
                break;
            case 'E':
                // Target '1' marks a room error and anything else a dialog error. "custom" text is
                // CESU-decoded after its 6-character prefix, and unknown error codes are dropped;
                // the message is shown in red only in a dialog or room that already exists.
                boolean isRoom = target.charAt(0) == '1';
                tokens = ChatUtils.extract(args, 2, -1);
                String user = tokens.get(0);
                String error = tokens.get(1);
                String ret = null;
                ChatMessage cm = null;
                if (error.startsWith("custom"))
                    cm = new ChatMessage(Utils.fromCesu(error.substring(6)), Color.RED);
                else if (error.equals("nospam"))
                    ret = getString(isRoom ? R.string.chat_error_spam_room
                            : R.string.chat_error_spam_dialog);
                else if (error.equals("notempops"))
                    ret = getString(R.string.chat_error_notempops);
                if (ret != null)
                    cm = new ChatMessage(ret, Color.RED);
                if (cm != null)
                {
                    if (isRoom)
                    {
                        cd = chatroomDataForRoom(user);
                        if (cd != null)
                            cd.addMessage(cm);
                    }
                    else
                    {
                        DialogData dd = dialogDataForUser(user, false);
                        if (dd != null)
                        {
                            dd.addMessage(cm);
                        }
                    }
                }
                break;
            // Login accepted: the dialog list is resent, rooms are rejoined, the state becomes
            // ONLINE and keepalives start.
            case 'a':
                sendDialogList();
                rejoinRooms();
                setState(State.ONLINE);
                scheduleKeepAlive();
                break;
            case 'b':
                // Session rejected. With the activity present, "bc" keeps reconnecting and any
                // other 'b' ends the loop; without it, STOP_CHAT is posted, which clears dialogs
                // and stops the service.
                if (hasActivity())
                {
                    EventBus.instance.post(Event.Simple.SESSION_INVALID);
                    if (line.equals("bc"))
                    {
                        setState(State.CONNECTING);
                    }
                    else
                    {
                        setState(State.OFFLINE);
                        networkRunning = false;
                    }
                }
                else
                {
                    setState(State.OFFLINE);
                    networkRunning = false;
                    EventBus.instance.post(Event.Simple.STOP_CHAT);
                }
                break;
            case 'j':
                cd = chatroomDataForRoom(target);
                if (cd!=null)
                {
                    cd.setUserList(args);
                    break;
                }
                break;
            case '+':
                // "+OK" is a bare acknowledgement; any other '+' line is a join or leave for the
                // target room.
                if (line.equals("+OK"))
                    break;
                tokens = ChatUtils.extract(args, 7, -1);
                cd = chatroomDataForRoom(target);
                if (cd!=null)
                {
                    cd.joinLeave(tokens);
                    break;
                }
                break;
            case '~':
                // Payload "a#…" hands the text after its first two characters to sendShake, and
                // payload 'z' is answered with "~a".
                if (payload.charAt(0) == 'a')
                {
                    sendShake(payload.substring(2));
                }
                else if (payload.charAt(0) == 'z')
                    write("~a");
                break;
            case 'h':
                DialogData dd;
                // The first field may carry a ":" suffix, which is cut off before parsing. Bit 1
                // of the flags marks our own message, and type '0' carries control data rather
                // than text.
                List<String> dp = ChatUtils.extract(args, 4, -1);
                String flags = dp.get(0);
                int cIndex = flags.indexOf(':');
                if (cIndex != -1)
                    flags = flags.substring(0, cIndex);
                int dialogFlags = Integer.parseInt(flags);
                int roomPermission = Integer.parseInt(dp.get(1));
                boolean own = (dialogFlags & 1) == 1;

                char msgType = dp.get(2).charAt(0);
                user = target;
                String msgData = dp.get(3);
                if (msgType == '0')
                {
                    // The typing indicator is "1" after "keypress#"; it updates only an existing
                    // dialog.
                    if (msgData.startsWith("keypress#"))
                    {
                        dd = dialogDataForUser(user, false);
                        if (dd != null)
                        {
                            dd.offline = false;
                            dd.typing = msgData.substring(9).equals("1");
                            EventBus.instance.post(new Event.ChatEvent(Event.ChatEvent.Type.USER_STATUS_CHANGE, user));
                        }
                        break;
                    }
                    else if (msgData.startsWith("away#"))
                    {
                        msgData = Utils.fromCesu(msgData.substring(5));
                        setAwayStatus(target, msgData);
                        break;
                    }
                    else if (msgData.startsWith("invite"))
                    {
                        // reply that we do not follow any invite
                        write("h"+user+"#2#0#nomod");
                        break;
                    }
                    else if (msgData.startsWith("ping"))
                    {
                        // A ping is echoed as pong with the same suffix when it is shorter than 50
                        // characters; for example, "ping123" gets "h" plus the user plus
                        // "#2#0#pong123".
                        if (msgData.length() < 50)
                            write("h"+user+"#2#0#pong"+msgData.substring(4));
                        break;
                    }
                    else if (msgData.startsWith("warn#"))
                    {
                        // Needs bit 16 of the room permission. The data has the form
                        // "warn#room#text" and is shown in that room in red.
                        if ((roomPermission & 16) != 16)
                            break;
                        int second = msgData.indexOf('#', 5);
                        String roomName = msgData.substring(5, second);
                        String warning = msgData.substring(second+1);
                        if ((serverMode & 4)==0)
                            warning = Utils.fromCesu(warning);
                        cd = chatroomDataForRoom(roomName);
                        if (cd != null)
                            cd.addMessage(new ChatMessage(warning, 0xFFf00000));
                    }
                    else if (msgData.startsWith("check"))
                    {
                        dd = dialogDataForUser(user, false);
                    }
                    else
                        break;
                    // Handled control messages end here without opening a dialog or notifying.
                    return;
                }
                String message = Utils.fromCesu(dp.get(3));

                // A copy of our own NOTE: or AWAY: line is dropped.
                if (own && (message.startsWith("NOTE:") || message.startsWith("AWAY:")))
                {
                    // we ignore the forwarded local note here
                    return;
                }
                dd = dialogDataForUser(user, false);
                if (dd == null)
                {
                    // system messages without current dialog
                    if (message.startsWith("NOTE:") || message.startsWith("AWAY:"))
                        return;
                    // A NOTE: or AWAY: line from someone else does not open a dialog; any other
                    // text opens one, which also sends the "u#a#" notice.
                    dd = dialogDataForUser(user, true);
                }

                if (own)
                {
                    // Our own message with flag bit 2 clear drops the stored away message.
                    if ((dialogFlags & 2) == 0)
                    {
                        dd.awayMessage = null;
                    }
                }
                else
                {
                    dd.offline = false;
                    // TODO: if away message acknowledges the last message,
                    // suppress the display in the dialog - this is done with
                    // an extra AwayMessage-Entry which has a specific color -
                    // keep track so we can highlight the last message in the
                    // dialog
                }
                ChatMessage cmsg = new ChatMessage(own ? login : dd.name, message, msgType,
                        own, true, userInfo);
                dd.addMessage(cmsg);
                if (!own && partInvisible(Part.Type.DIALOG, dd.name))
                {
                    // whenever the dialog is NOT the front fragment we add
                    // unread
                    dd.markUnread();
                    // Texts longer than 32 characters become the first 30 plus an ellipsis, so a
                    // 40-character text shows as 31 characters; exactly 32 stays whole.
                    if (message.length() > 32)
                        message = message.substring(0, 30)+"\u2026";
                    updateNotification(dd.name + ": " + message, false);
                }
                break;
            case '>':
                // Info type 'a' to 'e' asks for a small user-info reload and 'l' or 'm' for a full
                // one. 'p' carries the new top count in args, and 'q' carries the user,
                // conversation and top count at token indexes 1, 2 and 3.
                char infoType = target.charAt(0);
                if (infoType >= 'a' && infoType <= 'e')
                {
                    EventBus.instance.post(Event.Simple.USERINFO_SMALL_RELOAD);
                    break;
                }

                if (infoType == 'l' || infoType == 'm')
                {
                    EventBus.instance.post(Event.Simple.USERINFO_FULL_RELOAD);
                    break;
                }
                else if (infoType == 'p')
                {
                    userInfo.setBadges(-1, Integer.parseInt(args));
                    updateNotification(null, false);
                }
                else if (infoType == 'q')
                {
                    tokens = ChatUtils.extract(args, 5, -1);
                    user = tokens.get(1);
                    String conversation = tokens.get(2);
                    int topCount = Integer.parseInt(tokens.get(3));
                    userInfo.setBadges(-1, topCount);
                    updateNotification(null, false);
                    EventBus.instance.post(new Event.ConversationUpdated(user, Integer.parseInt(conversation)));
                }

                break;
            case '|':
                tokens = ChatUtils.extract(args, 4, -1);
                cd = chatroomDataForRoom(target);
                if (cd!=null)
                    cd.roomRights(tokens);
                break;
            case 'u':
                String[] parts = args.split("#");
                // "e" reopens each listed dialog and skips the empty token left by a trailing '#';
                // "f" asks the UI to close the named dialog.
                if (parts[0].equals("e"))
                {
                    for (int u = 1; u < parts.length; u++)
                        if (!parts[u].isEmpty())
                        {
                            // open all user chats
                            dialogDataForUser(parts[u], true);
                        }
                }
                else if (parts[0].equals("f"))
                {
                    EventBus.instance.post(new Event.ChatEvent(Event.ChatEvent.Type.FORCE_CLOSE_DIALOG, parts[1]));
                }
                break;
            case 'p':
                name = target.toLowerCase();
                tokens = ChatUtils.extract(args, 4, -1);
                cd = chatroomData.get(name);
                if (cd!=null)
                {
                    try
                    {
                        // The display name is URL-decoded as ISO-8859-15 and then HTML-decoded; if
                        // the charset is unavailable, the raw token is used.
                        args = URLDecoder.decode(tokens.get(0), "ISO-8859-15");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        args = tokens.get(0);
                    }
                    cd.setDisplayName(Utils.htmlDecode(args));
                }
                break;
            // '!', 'J' and ';' are consumed without action so they do not reach the default
            // branch.
            case '!':
                break;
            case 'T':
                // Lines starting with "T#s#" are echoed back unchanged.
                if (line.startsWith("T#s#"))
                {
                    write(line);
                }
                break;
            case 'x':
                setOnlineStatus(target, false);
                break;
            case '=':
                // '=' sub-codes: 'i' carries "user#away text", 'g' falls through to 'k' and marks
                // the user online, 'j' clears the away message, and 'h' marks the user offline.
                switch (target.charAt(0))
                {
                    case 'i': // user with away message
                        int awayDelim = args.indexOf('#');
                        if (awayDelim != -1)
                        {
                            setAwayStatus(args.substring(0, awayDelim),
                                    args.substring(awayDelim + 1));
                        }
                        break;
                    case 'g':
                        // g is "online only"
                    case 'k':
                        setOnlineStatus(args, true);
                        break;
                    case 'j': // user without away message
                        setAwayStatus(args, null);
                        break;
                    case 'h': // user leaving
                        setOnlineStatus(args, false);
                        break;
                }
                break;
            case 'J':
                break;
            case ':':
                serverMode = Integer.parseInt(target);
                break;
            case ';':
                break;
            case 'e':
                // "eC" ends the loop without reconnecting and stops the service through
                // CHAT_REPLACED. Any other 'e' only moves a non-OFFLINE state to CONNECTING while
                // the loop keeps running.
                if (line.startsWith("eC"))
                {
                    // we are currently logged into the chat and login on another client.
                    // we have to clear everything and not reconnect!
                    setState(State.OFFLINE);
                    EventBus.instance.post(new Event.Toast(getString(R.string.chat_connection_replaced), Toast.LENGTH_SHORT));
                    networkRunning = false;
                    EventBus.instance.post(Event.Simple.CHAT_REPLACED);
                }
                else if (this.state != State.OFFLINE)
                {
                    this.setState(State.CONNECTING);
                }
                break;
            default:
                debug("Received: " + line);
        }
    }
    
    /**
     * Output bit i is set where input bit i differs from bit i-1, with bit -1 taken as false; only
     * bits 0 to 63 are read. For example, input 0,1,1,0 gives 0,1,0,1.
     */
    private BitSet enc(BitSet in)
    {
        BitSet out = new BitSet(64);
        boolean lastValue = false;
        for (int i = 0; i < 64; i++)
        {
            boolean newValue = in.get(i);
            if (lastValue != newValue)
                out.set(i);
            lastValue = newValue;
        }
        return out;
    }

    /**
     * Takes the low 8 bits of each char, most significant bit first; for example, 'A' (0x41) sets
     * bits 1 and 7.
     */
    private BitSet charToBitSet(char[] buffer)
    {
        final int length = buffer.length * 8;
        BitSet result = new BitSet(length);
        for (int i = 0; i < length; i++)
        {
            if ((0xff & buffer[i >> 3] & (1 << (7 - (i & 7)))) != 0)
                result.set(i);
        }
        return result;
    }

    /**
     * Reverses charToBitSet for the given number of bytes, packing bit 0 into the top bit of
     * result[0].
     */
    private char[] bitSetToChar(BitSet bs, int bytes)
    {
        final int bits = bytes * 8;
        char[] result = new char[bytes];
        for (int i = 0; i < bits; i++)
        {
            int bitPos = i & 7;
            int bytePos = i >> 3;
            if (bs.get(i))
                result[bytePos] |= 1 << (7 - bitPos);
        }
        return result;
    }
        
    /**
     * The recipe holds '#'-separated repeat counts, one for each of the five fixed strings. Each
     * string is turned into 64 bits, run through enc that many times and XORed into the result.
     * With fewer than five counts, nextToken throws, and networkReceiveLoop reports and drops the
     * line.
     */
    private void sendShake(String recipe)
    {
        final String order[] = {"KEYPART1", "KEYPART2", "KEYPART3", "KEYPART4",
                "KEYPART5"};
        StringTokenizer st = new StringTokenizer(recipe + "#", "#");
        BitSet shake = new BitSet(64);
        for (int i = 0; i < 5; i++)
        {
            BitSet staticClear = charToBitSet(order[i].toCharArray());
            int repeat = Integer.parseInt(st.nextToken());
            for (int r = 0; r < repeat; r++)
                staticClear = enc(staticClear);
            shake.xor(staticClear);
        }
        final char shakeChar[] = bitSetToChar(shake, 8);
        for (int i = 0; i < 8; i++)
        {
            // Bytes that equal 0, '\n' or '\r' get their top bit set, so they cannot break the
            // line framing.
            switch (shakeChar[i])
            {
                case '\0':
                case '\n':
                case '\r':
                    shakeChar[i] |= '\u0080';
            }
        }

        // The raw bytes are written under NETWORK_LOCK, bypassing write, because writeBytes would
        // keep only the low byte of each char.
        synchronized (NETWORK_LOCK)
        {
            try
            {
                if (out != null)
                {
                    lastSend = System.currentTimeMillis();
                    out.writeBytes("~b#"+26+"#");
                    for (char aShakeChar : shakeChar)
                    {
                        byte b = (byte) (aShakeChar & 0xFF);
                        out.write(b);
                    }
                    out.writeBytes("\n");
                    out.flush();
                }
            }
            catch (Exception e)
            {
                handleConnectionError(e);
            }
        }
    }
    
    /**
     * Posts the new state only on a real change; null is ignored.
     */
    private void setState(State state)
    {
        if (this.state != state && state != null)
        {
            this.state = state;
            EventBus.instance.post(state);
        }
    }
    
    public State getState()
    {
        return this.state != null ? this.state : State.OFFLINE;
    }

    /**
     * Only logs and reports a dead thread; it restarts nothing.
     */
    private void checkThreadHealth()
    {
        if (serviceFinishing)
            return;
        final Thread myToNetworkThread = toNetworkThread;
        if (myToNetworkThread==null || !myToNetworkThread.isAlive())
            warn("toNetworkThread is not alive anymore");
        final Thread myFromNetworkThread = fromNetworkThread;
            if ((networkRunning)
                    && (myFromNetworkThread==null || !myFromNetworkThread.isAlive()))
            warn("fromNetworkThread is not alive anymore");
    }
    
    private UserInfo getUserInfo()
    {
        return MonoApplication.instance.getUserInfo();
    }

    public void onSpinEvent(Event.Simple event)
    {
        // CREDENTIALS_CHANGED starts a non-initial login when no loop is running. STOP_CHAT also
        // clears the static dialogs before stopping, while CHAT_REPLACED keeps them, and RESUMED
        // resets the back-off to 1 s.
        if (event == Event.Simple.CREDENTIALS_CHANGED)
        {
            if (!networkRunning)
            {
                login(false);
            }
        }
        else if (event == Event.Simple.STOP_CHAT)
        {
            synchronized (dialogData)
            {
                dialogData.clear();
            }
            stopSelf();
        }
        else if (event == Event.Simple.CHAT_REPLACED)
        {
            stopSelf();
        }
        else if (event == Event.Simple.RESUMED)
        {
            reconnectTime = 1;
        }
    }

    public void onSpinEvent(final Event.ChatEvent event)
    {
        if (event.type == Event.ChatEvent.Type.AWAY_STATUS)
        {
            // A non-null name sends "W1#a#" plus that text while online; a null name sends "W2#a#"
            // only when the state is AWAY.
            if (event.name != null)
            {
                if (state.isOnline())
                {
                    state = State.AWAY;
                    write("W1#a#" + event.name);
                }
            }
            else if (state == State.AWAY)
            {
                state = State.ONLINE;
                write("W2#a#");
            }
        }
        else if (event.type == Event.ChatEvent.Type.CHATROOM_CLOSED)
        {
            // Closing a room or dialog removes it locally and notifies the server, with "d" plus
            // the name for rooms and "u#b#" plus the name for dialogs.
            synchronized (chatroomData) {
                chatroomData.remove(event.name.toLowerCase());
            }
            write("d" + event.name);
        }
        else if (event.type == Event.ChatEvent.Type.DIALOG_CLOSED)
        {
            synchronized (dialogData)
            {
                dialogData.remove(event.name.toLowerCase());
            }
            write("u#b#" + event.name);
        }

    }

    @SuppressWarnings("unused")
    public void onSpinEvent(final Event.PartVisibility visibility)
    {
        // A visible part becomes the current item and its chat is marked read; updateNotification
        // then redraws only if the count changed. A hidden part clears the current item only when
        // it is that same item.
        if (visibility.visible)
        {
            visibleItem = visibility;
            if (visibleItem!=null && visibleItem.data!=null && visibleItem.data instanceof ChatData)
                ((ChatData) visibleItem.data).markRead();
            updateNotification(null, true);
        }
        else
        {
            if (visibleItem != null && visibleItem.equals(visibility))
                visibleItem = null;
        }
    }
}
