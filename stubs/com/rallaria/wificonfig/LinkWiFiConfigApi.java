// Stand-in for the Wi-Fi provisioning SDK (LinkWiFiConfigApi), working with the simulated devices
// of the device SDK stand-in (com.rallaria.easycamsdk.SimWorld).
// - Smart config plays the provisioning sound raw/mix_audio (through com.rallaria.wificonfig.R)
//   with MediaPlayer, over and over until stopSmartConfig. Each playback is timed on the main
//   looper by the sound's length (the player's duration, or the WAV header where no player can be
//   made, as under Robolectric), and its start and end are reported to the PlayListener on the
//   main thread. When the first playback has ended the device of that UID has heard the Wi-Fi
//   name and password: SimWorld.joinWifi hands them over, and the device joins when they are right.
// - AP config: the phone is on the device's own AP, named PRODUCT_NAME + "_" + UID or the UID
//   alone; the device is the one that AP name names, and it gets the Wi-Fi settings at once.
// - The real SDK also sends the settings by a multicast that stopHisiMulticast ends; this stand-in
//   has no such sender, so stopHisiMulticast only logs.
package com.rallaria.wificonfig;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rallaria.easycamsdk.SimWorld;

import java.io.IOException;
import java.io.InputStream;

public class LinkWiFiConfigApi {

    public interface PlayListener
    {
        void onSinVoicePlayStart();

        void onSinVoicePlayEnd();
    }

    private static LinkWiFiConfigApi sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Object mLock = new Object();
    private PlayListener mListener;
    private Context mContext;
    private MediaPlayer mPlayer;
    private boolean mSmartConfigRunning;
    private boolean mAPConfigRunning;
    private long mSoundDurationMs;
    private int mPlayCount;
    private String mUid;
    private String mSsid;
    private String mWifiPwd;

    private LinkWiFiConfigApi()
    {
    }

    public static synchronized LinkWiFiConfigApi getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new LinkWiFiConfigApi();
        }
        return sInstance;
    }

    public void setListener(PlayListener listener)
    {
        synchronized (mLock)
        {
            mListener = listener;
        }
    }

    /** Starts playing the provisioning sound for the device uid; 0 = started, -1 = no sound. */
    public int startSmartConfig(Context context, String uid, String ssid, String wifiPwd, String devPwd, boolean testTool)
    {
        synchronized (mLock)
        {
            stopPlaying();
            mContext = context.getApplicationContext();
            mPlayer = createPlayer(mContext);
            mSoundDurationMs = mPlayer != null ? mPlayer.getDuration() : 0;
            if (mSoundDurationMs <= 0)
            {
                mSoundDurationMs = wavDurationMs(mContext);
            }
            if (mSoundDurationMs <= 0)
            {
                Log.d("LinkBell", "SmartConfig: no provisioning sound");
                releasePlayer();
                return -1;
            }
            mUid = uid;
            mSsid = ssid;
            mWifiPwd = wifiPwd;
            mPlayCount = 0;
            mSmartConfigRunning = true;
            Log.d("LinkBell", "SmartConfig start, uid:" + uid + ", ssid:" + ssid + ", sound " + mSoundDurationMs + "ms, test tool:" + testTool);
        }
        mHandler.post(mPlayStartRunnable);
        return 0;
    }

    public void stopSmartConfig()
    {
        synchronized (mLock)
        {
            if (mSmartConfigRunning)
            {
                Log.d("LinkBell", "SmartConfig stop after " + mPlayCount + " playbacks");
            }
            stopPlaying();
        }
    }

    public void stopHisiMulticast()
    {
        Log.d("LinkBell", "stopHisiMulticast: no multicast sender in this stand-in");
    }

    /** Hands the Wi-Fi settings to the device whose AP the phone is on; 0 = handed over. */
    public int startAPConfig(Context context, String ssid, String wifiPwd, String devPwd, String bcastAddr)
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String apSsid = wifiInfo == null || wifiInfo.getSSID() == null ? "" : wifiInfo.getSSID().replace("\"", "");
        String uid = deviceOfAP(apSsid);
        if (uid == null)
        {
            Log.d("LinkBell", "APConfig: no device on AP " + apSsid);
            return -1;
        }
        synchronized (mLock)
        {
            mAPConfigRunning = true;
        }
        Log.d("LinkBell", "APConfig start, uid:" + uid + ", ssid:" + ssid + ", to " + bcastAddr);
        SimWorld.get().joinWifi(uid, ssid, wifiPwd);
        return 0;
    }

    public void stopAPConfig()
    {
        synchronized (mLock)
        {
            if (mAPConfigRunning)
            {
                Log.d("LinkBell", "APConfig stop");
            }
            mAPConfigRunning = false;
        }
    }

    // the AP is named PRODUCT_NAME + "_" + UID or the UID alone (spaces removed)
    private static String deviceOfAP(String apSsid)
    {
        if (SimWorld.get().device(apSsid) != null)
        {
            return apSsid;
        }
        int pos = apSsid.indexOf('_');
        while (pos >= 0)
        {
            String uid = apSsid.substring(pos + 1);
            if (SimWorld.get().device(uid) != null)
            {
                return uid;
            }
            pos = apSsid.indexOf('_', pos + 1);
        }
        return null;
    }

    private final Runnable mPlayStartRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            PlayListener listener;
            synchronized (mLock)
            {
                if (!mSmartConfigRunning)
                {
                    return;
                }
                if (mPlayer != null)
                {
                    try
                    {
                        mPlayer.seekTo(0);
                        mPlayer.start();
                    }
                    catch (RuntimeException e)
                    {
                        Log.d("LinkBell", "SmartConfig: play fail " + e);
                    }
                }
                listener = mListener;
                mHandler.postDelayed(mPlayEndRunnable, mSoundDurationMs);
            }
            if (listener != null)
            {
                listener.onSinVoicePlayStart();
            }
        }
    };

    private final Runnable mPlayEndRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            PlayListener listener;
            synchronized (mLock)
            {
                if (!mSmartConfigRunning)
                {
                    return;
                }
                mPlayCount++;
                if (mPlayCount == 1)
                {
                    // the device has heard the whole sound
                    SimWorld.get().joinWifi(mUid, mSsid, mWifiPwd);
                }
                listener = mListener;
                // again, until stopSmartConfig
                mHandler.post(mPlayStartRunnable);
            }
            if (listener != null)
            {
                listener.onSinVoicePlayEnd();
            }
        }
    };

    private void stopPlaying()
    {
        mSmartConfigRunning = false;
        mHandler.removeCallbacks(mPlayStartRunnable);
        mHandler.removeCallbacks(mPlayEndRunnable);
        releasePlayer();
    }

    private void releasePlayer()
    {
        if (mPlayer != null)
        {
            try
            {
                mPlayer.stop();
            }
            catch (RuntimeException e)
            {
                Log.d("LinkBell", "SmartConfig: stop " + e);
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    private static MediaPlayer createPlayer(Context context)
    {
        try
        {
            return MediaPlayer.create(context, R.raw.mix_audio);
        }
        catch (RuntimeException e)
        {
            Log.d("LinkBell", "SmartConfig: no player " + e);
            return null;
        }
    }

    // the length of the WAV sound from its header: data chunk size / byte rate
    private static long wavDurationMs(Context context)
    {
        InputStream in = null;
        try
        {
            in = context.getResources().openRawResource(R.raw.mix_audio);
            byte[] header = new byte[12];
            if (!readFully(in, header, 12) || !"RIFF".equals(new String(header, 0, 4, "US-ASCII"))
                    || !"WAVE".equals(new String(header, 8, 4, "US-ASCII")))
            {
                return 0;
            }
            long byteRate = 0;
            byte[] chunk = new byte[8];
            while (readFully(in, chunk, 8))
            {
                String id = new String(chunk, 0, 4, "US-ASCII");
                long size = le32(chunk, 4);
                if ("fmt ".equals(id))
                {
                    byte[] fmt = new byte[(int) size];
                    if (!readFully(in, fmt, (int) size))
                    {
                        return 0;
                    }
                    byteRate = le32(fmt, 8);
                    if ((size & 1) != 0)
                    {
                        in.skip(1);
                    }
                }
                else if ("data".equals(id))
                {
                    return byteRate > 0 ? size * 1000 / byteRate : 0;
                }
                else
                {
                    in.skip(size + (size & 1));
                }
            }
            return 0;
        }
        catch (IOException | RuntimeException e)
        {
            Log.d("LinkBell", "SmartConfig: cannot read the sound " + e);
            return 0;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private static boolean readFully(InputStream in, byte[] buf, int len) throws IOException
    {
        int off = 0;
        while (off < len)
        {
            int n = in.read(buf, off, len - off);
            if (n < 0)
            {
                return false;
            }
            off += n;
        }
        return true;
    }

    private static long le32(byte[] b, int off)
    {
        return (b[off] & 0xFFL) | ((b[off + 1] & 0xFFL) << 8) | ((b[off + 2] & 0xFFL) << 16) | ((b[off + 3] & 0xFFL) << 24);
    }
}
