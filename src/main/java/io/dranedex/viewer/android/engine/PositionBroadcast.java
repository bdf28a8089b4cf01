/*
 * Streams the viewer's position to a socket.io server while broadcasting is on. When the socket
 * connects, the connect listener registers this device with "record" and starts a loop on the
 * given Handler. Every mBroadcastDelay milliseconds the loop sends GetPostData under the session
 * id delivered by "rid", or reconnects if the socket has dropped. Subclasses supply the payload
 * and the error display. The socket listeners and the loop share state through volatile fields,
 * and recycle ends the session, detaches the listeners and closes the socket.
 */
package io.dranedex.viewer.android.engine;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Handler;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import io.dranedex.viewer.android.engine.geometry.Matrix4x4;
import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.geometry.Rotation3D;
import io.dranedex.viewer.android.engine.utils.Utils;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PositionBroadcast {
    /**
     * Set when a payload goes out under the current session; the reconnect handler only
     * re-registers sessions that have sent data.
     */
    private volatile boolean anyDataSended = false;
    private Runnable mBroadcastSend = new Runnable() {
        @Override
        public void run() {
        // Clearing mBroadcastStarted ends the loop, because this run then skips reposting itself.
        if (mBroadcastStarted) {
            // While paused, the loop keeps ticking but sends nothing and makes no reconnect
            // attempts.
            if (!mPaused) {
                if (mSocket.connected()) {
                    if (SessionId != null) {
                        JSONObject d = GetPostData();
                        if (d != null) {
                            anyDataSended = true;
                            mSocket.emit("data", d, SessionId);
                        }
                        // Re-arms the error display after each tick that has a session, whether or
                        // not a payload was sent.
                        mBroadcastShowConnectionError = true;
                    }
                } else {
                    mSocket.connect();
                }
            }
            // The loop reposts itself, so a second post would double the send rate.
            handler.postDelayed(this, mBroadcastDelay);
        }
        }
    };
    private final String UrlId;
    /**
     * Milliseconds between loop ticks.
     */
    private int mBroadcastDelay = 25;
    private final String DeviceName;
    private Socket mSocket;
    /**
     * First argument of the latest "rid" event, of any type, passed back unchanged with each
     * "data" emit; null means nothing is sent.
     */
    private volatile Object SessionId = null;
    private volatile boolean mBroadcastStarted;
    private final Handler handler;
    private boolean mIsBroadcast;
    private volatile boolean mBroadcastShowConnectionError;
    private boolean mPaused;

    public PositionBroadcast(boolean isBroadcast, String viewerId, Handler handler)
    {
        this.handler = handler;
        UrlId = viewerId;

        mIsBroadcast = isBroadcast;
        mPaused = false;

        // Uses the Bluetooth adapter name when an adapter exists; otherwise the manufacturer is
        // prefixed to the model unless the model already starts with it, so manufacturer M and
        // model Z5 give "M Z5" before Capitalize.
        BluetoothAdapter m = BluetoothAdapter.getDefaultAdapter();
        DeviceName = m != null ? m.getName() :  Utils.Capitalize(Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : (Build.MANUFACTURER + " " + Build.MODEL));

        mBroadcastStarted = false;

        mBroadcastShowConnectionError = true;

        try {
            // The URL comes from the viewer.broadcastUrl system property, with a built-in default.
            mSocket = IO.socket(System.getProperty("viewer.broadcastUrl", "http://broadcast.example:80"));
        }
        catch (URISyntaxException e) {
            // ignore
        }

        // Listeners are attached before any connect, so the first connect event reaches them.
        mSocket.on("connect", SocketConnectEvent);
        mSocket.on("connect_error", SocketConnectErrorEvent);
        mSocket.on("rid", ReceiveIdEvent);
        mSocket.on("reconnect", ReconnectRequestEvent);

        if (mIsBroadcast)
            mSocket.connect();
    }

    /**
     * Emits "stop" only when connected, then detaches the same listener objects that the
     * constructor attached, since off matches them by identity.
     */
    public void recycle()
    {
        SessionId = null;
        anyDataSended = false;
        if (mSocket.connected()) {
            mSocket.emit("stop");
        }
        mSocket.off("connect", SocketConnectEvent);
        mSocket.off("connect_error", SocketConnectErrorEvent);
        mSocket.off("rid", ReceiveIdEvent);
        mSocket.off("reconnect", ReconnectRequestEvent);
        mSocket.close();
        mBroadcastStarted = false;
    }

    public void setIsBroadcast(boolean b) {
        if (b == mIsBroadcast)
            return;
        // Clearing the flag lets the next connect event send "record" again and start one fresh
        // loop.
        mBroadcastStarted = false;
        handler.removeCallbacks(mBroadcastSend); // The next connect starts the only send loop.
        mIsBroadcast = b;
        if (mIsBroadcast)
        {
            mBroadcastShowConnectionError = true;
            mSocket.connect();
        }
        else
        {
            SessionId = null;
            anyDataSended = false;
            // Tells the server to end the session before the socket drops.
            mSocket.emit("stop");
            mSocket.disconnect();
        }
    }

    public boolean getIsBroadcast() { return mIsBroadcast; }

    public void setPaused(boolean isPaused) { mPaused = isPaused; }

    /**
     * A single Rotation3D shared by every call and every instance.
     */
    private static Rotation3D rotation = new Rotation3D();

    /**
     * Returns null when position or transformation is missing or a put fails; when GetPostData
     * returns null, that tick sends nothing.
     */
    public static JSONObject PackViewerStateToJSON(Point3D position, Matrix4x4 transformation) {
        if (position == null || transformation == null)
            return null;
        JSONObject d = new JSONObject();
        try {
            // T is monotonic milliseconds from System.nanoTime, not wall-clock time.
            d.put("T", System.nanoTime() / 1000000);
            d.put("X", position.X);
            d.put("Y", position.Y);
            d.put("Z", position.Z);
            float[] t = transformation.m;
            // Matrix array elements 0, 2, 4, 6, 8 and 10 feed the rotation, whose angles are read
            // back as RX, RY and RZ.
            rotation.FromRotateMatrix(t[0], t[2], t[4], t[6], t[8], t[10]);
            d.put("RX", rotation.GetRX());
            d.put("RY", rotation.GetRY());
            d.put("RZ", rotation.GetRZ());
        }
        catch (JSONException e)
        {
            d = null;
        }
        return d;
    }

    public abstract JSONObject GetPostData();

    public abstract void ShowConnectionError();

    private Emitter.Listener SocketConnectEvent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // The guard keeps repeated connect events, such as one after a reconnect, from
            // starting a second loop.
            if (!mBroadcastStarted)
            {
                mSocket.emit("record", UrlId, DeviceName);
                mBroadcastStarted = true;
                handler.post(mBroadcastSend); // The socket's events come on its own thread.
            }
        }
    };

    private Emitter.Listener SocketConnectErrorEvent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Shows the error once until the flag is re-armed by a tick that has a session or by
            // turning broadcasting on.
            if (mBroadcastShowConnectionError) {
                ShowConnectionError();
                mBroadcastShowConnectionError = false;
            }
        }
    };

    private Emitter.Listener ReceiveIdEvent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // An "rid" event without arguments leaves the session unchanged.
            if (args.length > 0)
                SessionId = args[0];
        }
    };

    private Emitter.Listener ReconnectRequestEvent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Only a session that has already sent data is dropped and re-registered; the loop
            // sends nothing until a new "rid" arrives.
            if (SessionId != null && anyDataSended)
            {
                SessionId = null;
                anyDataSended = false;
                mSocket.emit("record", UrlId, DeviceName);
            }
        }
    };

}
