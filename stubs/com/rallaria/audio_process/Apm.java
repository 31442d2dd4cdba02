// Stand-in for the echo canceller (audio processing module): a plain pass-through. The frames
// handed to ProcessCaptureStream come back unchanged; the settings are ignored.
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

    public Apm(boolean aecExtendFilter, boolean speechIntelligibilityEnhance, boolean delayAgnostic,
               boolean beamforming, boolean experimentalNs, boolean experimentalAgc, boolean echoCanceller3)
    {
        Log.d("LinkBell", "Apm created (pass-through)");
    }

    public void HighPassFilter(boolean enable)
    {
    }

    public void AECClockDriftCompensation(boolean enable)
    {
    }

    public void AECMSetSuppressionLevel(AECM_RoutingMode mode)
    {
    }

    public void AECM(boolean enable)
    {
    }

    public void NSSetLevel(NS_Level level)
    {
    }

    public void NS(boolean enable)
    {
    }

    public void VAD(boolean enable)
    {
    }

    public int ProcessRenderStream(short[] frame, int offset)
    {
        return 0;
    }

    public void SetStreamDelay(int delayMs)
    {
    }

    public int ProcessCaptureStream(short[] frame, int offset)
    {
        return 0;
    }

    public void close()
    {
        Log.d("LinkBell", "Apm closed");
    }
}
