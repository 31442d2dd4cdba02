// Stand-in for the echo canceller (audio processing module): a plain pass-through. The frames
// handed to ProcessCaptureStream come back unchanged; the settings are only kept.
package com.rallaria.audio_process;

import android.util.Log;

public class Apm {

    public enum AECM_RoutingMode
    {
        QuietEarpieceOrHeadset, Earpiece, LoudEarpiece, Speakerphone, LoudSpeakerphone
    }

    public enum NS_Level
    {
        Low, Moderate, High, VeryHigh
    }

    private boolean mHighPassFilter;
    private boolean mAECClockDriftCompensation;
    private AECM_RoutingMode mAECMRoutingMode = AECM_RoutingMode.Speakerphone;
    private boolean mAECM;
    private NS_Level mNSLevel = NS_Level.Moderate;
    private boolean mNS;
    private boolean mVAD;
    private int mStreamDelay;
    private boolean mClosed;

    public Apm(boolean aecExtendFilter, boolean speechIntelligibilityEnhance, boolean delayAgnostic,
               boolean beamforming, boolean experimentalNs, boolean experimentalAgc, boolean echoCanceller3)
    {
        Log.d("LinkBell", "Apm created (pass-through)");
    }

    public void HighPassFilter(boolean enable)
    {
        mHighPassFilter = enable;
    }

    public void AECClockDriftCompensation(boolean enable)
    {
        mAECClockDriftCompensation = enable;
    }

    public void AECMSetSuppressionLevel(AECM_RoutingMode mode)
    {
        mAECMRoutingMode = mode;
    }

    public void AECM(boolean enable)
    {
        mAECM = enable;
    }

    public void NSSetLevel(NS_Level level)
    {
        mNSLevel = level;
    }

    public void NS(boolean enable)
    {
        mNS = enable;
    }

    public void VAD(boolean enable)
    {
        mVAD = enable;
    }

    public int ProcessRenderStream(short[] frame, int offset)
    {
        return 0;
    }

    public void SetStreamDelay(int delayMs)
    {
        mStreamDelay = delayMs;
    }

    public int ProcessCaptureStream(short[] frame, int offset)
    {
        return 0;
    }

    public void close()
    {
        mClosed = true;
        Log.d("LinkBell", "Apm closed");
    }
}
