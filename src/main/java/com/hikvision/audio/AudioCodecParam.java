/*
 * Holds the six codec settings as public int fields, together with nested constant tables for each
 * field's allowed values. AudioEngine.setAudioParam validates a filled instance and copies it into
 * its play or record settings, and AudioEngine.getAudioParam writes the stored settings back into
 * a caller's instance. The constants only name values: acceptance is decided by AudioEngine's
 * validation, which checks fields against literal numbers and admits only some codec, rate and
 * bit-rate combinations.
 */
package com.hikvision.audio;

/**
 * AudioSDK -音视频编码的相关参数设置<BR>
 * <BR>
 * [功能描述]：对音频编码的相关参数进行设置{@link com.hikvision.audio.AudioEngine#setAudioParam}
 */
public class AudioCodecParam
{
    /**
     * <BR>
     * [功能描述]音频编码类型
     * 
     * @see com.hikvision.audio.AudioCodecParam.AudioEncodeType AudioEncodeType
     */
    public int nCodecType;
    
    /**
     * [功能描述]音量
     */
    public int nVolume;
    
    /**
     * [功能描述]音频通道数
     * 
     * @see com.hikvision.audio.AudioCodecParam.AudioChannel
     */
    public int nChannel;
    
    /**
     * [功能描述]音频数据位宽
     * 
     * @see com.hikvision.audio.AudioCodecParam.AudioBitWidth
     */
    public int nBitWidth;
    
    /**
     * [功能描述]音频数据采样率
     * 
     * @see com.hikvision.audio.AudioCodecParam.AudioSampleRate
     */
    public int nSampleRate;
    
    /**
     * [功能描述]音频码率
     * 
     * @see com.hikvision.audio.AudioCodecParam.AudioBitRate
     */
    public int nBitRate;
    
    /**
     * [功能描述]编码类型
     */
    public static class AudioEncodeType
    {
        /**
         * [功能描述]PCM；
         */
        public static final int AUDIO_TYPE_PCM = 0;
        
        /**
         * [功能描述]G.711A；
         */
        public static final int AUDIO_TYPE_G711A = 1;
        
        /**
         * [功能描述]G.711U；
         */
        public static final int AUDIO_TYPE_G711U = 2;
        
        /**
         * [功能描述]G.722；
         */
        public static final int AUDIO_TYPE_G722 = 3;
        
        /**
         * [功能描述]G.726；
         */
        public static final int AUDIO_TYPE_G726 = 4;
        
        /**
         * [功能描述]MPEG2；
         */
        public static final int AUDIO_TYPE_MPEG2 = 5;
        
        /**
         * [功能描述]AAC；
         */
        public static final int AUDIO_TYPE_AAC = 6;
        
        /**
         * [功能描述]G.723；
         */
        public static final int AUDIO_TYPE_G723 = 7;
        
        /**
         * [功能描述]G.729；
         */
        public static final int AUDIO_TYPE_G729 = 8;
    }
    
    /**
     * [功能描述]音频通道数
     */
    public static class AudioChannel
    {
        /**
         * [功能描述]单通道；
         */
        public static final int AUDIO_CHANNEL_MONO = 1;
        
        /**
         * [功能描述]双通道；
         */
        public static final int AUDIO_CHANNEL_STEREO = 2;
    }
    
    /**
     * [功能描述]音频数据采样率
     */
    public static class AudioSampleRate
    {
        /**
         * Rates are in hertz. AudioEngine's validation first accepts any rate from 4000 to 48000,
         * then narrows it per codec, so 8000 is the only rate G.711, G.723, G.726 and G.729 pass
         * with.
         */
        public static final int AUDIO_SAMPLERATE_8K = 8000;
        
        public static final int AUDIO_SAMPLERATE_16K = 16000;
        
        public static final int AUDIO_SAMPLERATE_32K = 32000;
        
        public static final int AUDIO_SAMPLERATE_48K = 48000;
        
        /**
         * 44100 is accepted only with AAC or MPEG2; every other codec rejects it.
         */
        public static final int AUDIO_SAMPLERATE_44K = 44100;
    }
    
    /**
     * [功能描述]音频码率
     */
    public static class AudioBitRate
    {
        /**
         * Bit rates are in bits per second, and validation compares them as literals such as 64 *
         * 1000, so these names must keep their exact values.
         */
        public static final int AUDIO_BITRATE_8K = 8000;
        
        public static final int AUDIO_BITRATE_16K = 16000;
        
        public static final int AUDIO_BITRATE_24K = 24000;
        
        public static final int AUDIO_BITRATE_32K = 32000;
        
        public static final int AUDIO_BITRATE_40K = 40000;
        
        public static final int AUDIO_BITRATE_48K = 48000;
        
        public static final int AUDIO_BITRATE_56K = 56000;
        
        public static final int AUDIO_BITRATE_64K = 64000;
        
        public static final int AUDIO_BITRATE_80K = 80000;
        
        public static final int AUDIO_BITRATE_96K = 96000;
        
        public static final int AUDIO_BITRATE_112K = 112000;
        
        public static final int AUDIO_BITRATE_128K = 128000;
        
        public static final int AUDIO_BITRATE_144K = 144000;
        
        public static final int AUDIO_BITRATE_160K = 160000;
        
        public static final int AUDIO_BITRATE_192K = 192000;
        
        /**
         * 6300 and 5300 are the only bit rates validation accepts for G.723, and no other codec
         * accepts them.
         */
        public static final int AUDIO_BITRATE_63 = 6300;
        
        public static final int AUDIO_BITRATE_53 = 5300;
    }
    
    /**
     * [功能描述]音频数据位宽
     */
    public static class AudioBitWidth
    {
        /**
         * These are enumerated codes rather than bit counts (the 8-bit code is 3). Validation
         * accepts exactly these two values, so passing 8 or 16 is rejected.
         */
        public static final int AUDIO_WIDTH_8BIT = 3;
        
        public static final int AUDIO_WIDTH_16BIT = 2;
    }

    /**
     * [功能描述]音频对讲类型
     * 
     * @see com.hikvision.audio.AudioEngine#CAE_INTERCOM
     */
    public static class IntercomType
    {
        /** 半双工 */
        public static final int HALF_DUPLEX = 0;
        
        /** 全双工 */
        public static final int FULL_DUPLEX = 1;
    }

    /**
     * Values handed unchanged by AudioEngine.setMicroPhone to the recorder; their meanings are
     * listed in that method's documentation.
     */
    public static class AudioMicType
    {
        public static final int DEFAULT = 0;
        public static final int AUDIO_MIC = 1;
        public static final int AUDIO_CAMCORDER = 2;
    }
}
