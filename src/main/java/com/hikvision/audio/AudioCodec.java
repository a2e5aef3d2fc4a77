package com.hikvision.audio;

/**
 * AudioSDK - AudioCodec<BR>
 * [功能描述]:AudioCodec类，提供音频的编解码，回声消除，噪声抑制等功能，
 * 此类供AudioPlayer、AudioRecoder、AudioEngine类在内部调用
 */
class AudioCodec
{
    /**
     * [功能描述]音频PCM每帧数据数据长度-8位或8位以上位深的8KHz单通道
     */
    public static final int PCM_FRAME_80 = 80;
    
    /** [功能描述]音频PCM每帧数据数据长度-8KHz, 16位深, 单通道 */
    public static final int PCM_FRAME_160 = 160;
    
    /** [功能描述]音频PCM每帧数据数据长度-8KHz, 16位深, 双通道 */
    public static final int PCM_FRAME_320 = 320;
    
    /** [功能描述]音频PCM每帧数据数据长度-16KHz, 16位深, 双通道 */
    public static final int PCM_FRAME_640 = 640;
    
    /** [功能描述]音频每帧编码/解码数据长度 */
    public static final int FRAME_SIZE_80 = 80;
    
    /** [功能描述]单次编码结果数据最大长度 */
    public static final int FRAME_SIZE_1280 = 1280;
    
    /** [功能描述]音频每帧解码数据长度 */
    public static final int FRAME_SIZE_160 = 160;
    
    /** [功能描述]音频帧数据长度 */
    public static final int FRAME_SIZE_144 = 144;
    
    /** [功能描述]复合编码时的缓冲帧数 */
    public static final int FRAME_COUNT_10 = 10;
    
    /** [功能描述]单次编码结果数据最大长度 */
    public static final int ENCODED_FRAME_320 = 320;
    
    /** [功能描述]单次编码结果数据最大长度 */
    public static final int ENCODED_FRAME_640 = 640;
    
    /** [功能描述]单次编码结果数据最大长度,对应AEC */
    public static final int BUFFER_SIZE_4608 = 4608;
    
    /** [功能描述]音频G726一帧数据最大编码长度 */
    public static final int FRAME_SIZE_40 = 40;

    /** [功能描述]G726复合编码每次传递的音频数据长度,单位为byte */
    public static final int FRAME_SIZE_2400 = 2400;
    
    /** [功能描述]音频编解码端口 */
    private int port = -1;
    
    private static final String TAG = "AudioCodec";
    
    /**
     * The library must be loaded before the first native call. Loading it in the static block ties
     * that to class initialisation, so a missing library throws UnsatisfiedLinkError the first
     * time the class is used, not at some later call.
     */
    static
    {
        System.loadLibrary("AudioEngine");
    }
    
    /**
     * [功能描述]下行音频参数
     */
    public static class AudioParamDown
    {
        /** [功能描述]音频编码类型 */
        public int nCodecType;
        
        /** [功能描述]音量 */
        public int nVolume;
        
        /** [功能描述]音频数据采样精度 */
        public int nBitWidth;
        
        /** [功能描述]音频数据采样率 */
        public int nSampleRate;
        
        /** [功能描述]音频通道数 */
        public int nChannel;
        
        /** [功能描述]音频码率 */
        public int nBitRate;
    }
    
    /**
     * [功能描述]构造函数，内部调用<see>{@link com.hikvision.audio.AudioCodec#GetPort}</see>获取编解码库中的音频端口
     */
    public AudioCodec()
    {
        // Every native call below passes this port, so one AudioCodec instance is one native
        // session. AudioEngine hands the same instance to its player and recorder, which therefore
        // share the port.
        port = GetPort();
    }
    
    /**
     * [功能描述]释放音频端口资源
     * 
     * @return 正确返回0
     * @see com.hikvision.audio.AudioCodec#GetPort
     */
    public int releasePort()
    {
        // The port field keeps its value after freeing, so any later call on this instance still
        // passes the freed port. Call this once, after the player and recorder built on this codec
        // have been released.
        return FreePort(port);
    }
    
    /**
     * [功能描述]
     * <p>
     * <b>开启音频解码器</b>
     * 
     * @param codecType
     *            音频制式
     * @return 正确返回0
     */
    public int openDecoder(int codecType)
    {
        // codecType takes AudioCodecParam.AudioEncodeType values; nothing here checks its range.
        return OpenAudioDecoder(port, codecType);
    }
    
    /**
     * [功能描述]
     * <p>
     * <b>音频解码</b>
     * 
     * @param srcData 原始数据
     * @param srcLength 原始数据长度
     * @param decodedData 解码结果数据
     * @return 解码数据长度
     */
    public int decodeData(byte[] srcData, int srcLength, byte[] decodedData)
    {
        // Native code writes into the caller's array, and a Java array cannot grow, so decodedData
        // must already be large enough for one decoded result. The returned length gives the valid
        // bytes, not the array length.
        return DecodeAudioData(port, srcData, srcLength, decodedData);
    }
    
    /**
     * [功能描述]
     * <p>
     * <b>开启音频编码器</b>
     * 
     * @param codecType 编码器制式
     * @return 正确返回0
     */
    public int openEncoder(int codecType)
    {
        return OpenAudioEncoder(port, codecType);
    }
    
    /**
     * [功能描述]
     * <p>
     * <b>音频编码</b>
     * 
     * @param srcPcmData 原始数据
     * @param srcLength 原始数据长度
     * @param dstData 编码结果
     * @return 编码结果长度
     */
    public int encodeData(byte[] srcPcmData, int srcLength, byte[] dstData)
    {
        // dstData must be sized for the encoded result before the call. Only the returned number
        // of bytes is valid output.
        return EncodeAudioData(port, srcPcmData, srcLength, dstData);
    }
    
    /**
     * [功能描述]
     * <p>
     * <b>设置音频参数</b>
     * 
     * @param audioParam 设置音频参数
     * @return 正确返回0
     */
    public int setAudioParam(AudioCodecParam audioParam)
    {
        // The object itself is handed to native code, which can only reach it through its field
        // names and types. The public fields of AudioCodecParam are therefore part of the native
        // contract and must keep their names and types.
        return SetAudioParam(port, audioParam);
    }

    /**
     * [功能描述]
     * <p>
     * <b>设置AEC索引</b>
     * 
     * @param aecIndex AEC索引
     * @return 正确返回0
     */
    public int setAecRefIndex(int aecIndex)
    {
        // The index is passed through without any check.
        return SetAecBufRefIndex(port, aecIndex);
    }
    
    /**
     * [功能描述]
     * <p>
     * <b>设置是否写文件</b>
     * 
     * @param isWrite 是否写文件
     * @return 正确返回0
     */
    public int setWriteFile(boolean isWrite)
    {
        return SetWriteFile(port, isWrite);
    }
    
    /**
     * [功能描述]
     * <p>
     * <b>设置音量</b>
     * 
     * @param volume 音量
     * @return 正确返回0
     */
    public int setVolume(int volume)
    {
        return SetVolume(port, volume);
    }
    
    /**
     * [功能描述]
     * <p>
     * <b>开启音频叠加器</b>
     * 
     * @return 正确返回0
     */
    public int openAmer()
    {
        // AudioEngine opens the mixer when an INTERCOM_PCMDATA_CALLBACK is registered.
        return OpenAMer(port);
    }
    
    /**
     * [功能描述]
     * <p>
     * <b>设置对讲模式</b>
     * 
     * @param type
     *            <ul>
     *            <li>半双工</li>
     *            <li>全双工</li>
     *            </ul>
     * @return 正确返回0
     */
    public int setIntercomType(int type)
    {
        // type takes AudioCodecParam.IntercomType values, HALF_DUPLEX 0 or FULL_DUPLEX 1, and is
        // not range-checked here.
        return SetIntercomType(port, type);
    }
    
    /**
     * [功能描述]开启回声消除
     * 
     * @return 正确返回0
     */
    public int openAecHF()
    {
        return OpenAecHF(port);
    }
    
    /**
     * [功能描述]
     * <p>
     * <b>开启音频增益功能</b>
     * 
     * @return 正确返回0
     */
    public int openAGC()
    {
        return OpenAGC(port);
    }

    /**
     * [功能描述]
     * <p>
     * <b>开启降噪设置</b>
     *
     * @param isOpenTest
     * <ul>
     *           <li>true开启降噪测试模式</li>
     *           <li>false关闭降噪测试模式</li>
     *           </ul>
     * @return 正确返回0
     */
    public int setFastDenoiseMode(boolean isOpenTest)
    {
        return FastDenoiseMode(port, isOpenTest);
    }

    /**
     * [功能描述]
     * <p>
     * 获取端口
     * </p>
     * 
     * @see com.hikvision.audio.AudioCodec#FreePort
     */
    private native int GetPort();
    
    /**
     * [功能描述]
     * <p>
     * 关闭端口
     * </p>
     * 
     * @see com.hikvision.audio.AudioCodec#GetPort
     */
    private native int FreePort(int port);
    
    /**
     * [功能描述]
     * <p>
     * 开启音频解码器
     * </p>
     * 
     * @param nCodecType
     *            编解码类型
     * @see com.hikvision.audio.AudioCodec#CloseAudioDecoder
     */
    private native int OpenAudioDecoder(int port, int nCodecType);
    
    /**
     * [功能描述]
     * <p>
     * 关闭音频解码器
     * </p>
     * 
     * @see com.hikvision.audio.AudioCodec#OpenAudioDecoder
     */
    private native int CloseAudioDecoder(int port);
    
    /**
     * [功能描述]
     * <p>
     * 解码方法
     * </p>
     * 
     * @param srcData
     *            需要解码的音频数据
     * @param srcLength
     *            需要解码的数据长度
     * @param dstData
     *            解码之后的数据
     */
    private native int DecodeAudioData(int port, byte[] srcData, int srcLength, byte[] dstData);
    
    /**
     * [功能描述]
     * <p>
     * 开启音频编码
     * </p>
     * 
     * @param nCodecType
     *            编解码类型
     * @see com.hikvision.audio.AudioCodec#CloseAudioEncoder
     */
    private native int OpenAudioEncoder(int port, int nCodecType);
    
    /**
     * [功能描述]
     * <p>
     * 关闭编码器
     * </p>
     * 
     * @see com.hikvision.audio.AudioCodec#OpenAudioEncoder
     */
    private native int CloseAudioEncoder(int port);
    
    /**
     * [功能描述]
     * <p>
     * 编码方法
     * </p>
     * 
     * @param srcPCMData
     *            待编码的数据
     * @param srcPcmLength
     *            待编码的数据的长度
     * @param dstData
     *            编码之后的数据
     */
    private native int EncodeAudioData(int port, byte[] srcPCMData, int srcPcmLength, byte[] dstData);
    
    /**
     * [功能描述]
     * <p>
     * 设置音频参数
     * </p>
     * 
     * @param audioParam
     *            AudioParam
     */
    private native int SetAudioParam(int port, AudioCodecParam audioParam);
    
    /**
     * [功能描述]
     * <p>
     * 设置录音端参考
     * </p>
     * 
     * @param channelIndex
     *            通道索引
     */
    private native int SetAecBufRefIndex(int port, int channelIndex);
    
    /**
     * [功能描述]
     * <p>
     * 设置写文件
     * </p>
     * 
     * @param isWriteFile true:写文件
     */
    private native int SetWriteFile(int port, boolean isWriteFile);
    
    /**
     * [功能描述]
     * <p>
     * 设置音量
     * </p>
     * 
     * @param volume
     *            音量
     */
    private native int SetVolume(int port, int volume);
    
    /**
     * [功能描述]
     * <p>
     * 开启音频叠加器
     * </p>
     */
    private native int OpenAMer(int port);
    
    /**
     * [功能描述]
     * <p>
     * 设置对讲
     * </p>
     * 
     * @param intercomType
     *            对讲类型
     * @see com.hikvision.audio.AudioCodecParam.IntercomType
     */
    private native int SetIntercomType(int port, int intercomType);
    
    /**
     * [功能描述]
     * <p>
     * 回声消除
     * </p>
     * 
     */
    private native int OpenAecHF(int port);
    
    /**
     * [功能描述]
     * <p>
     * 增益
     * </p>
     * 
     */
    private native int OpenAGC(int port);

    /**
     * [功能描述]
     * <p>
     * 降噪测试
     * </p>
     *
     */
    private native int FastDenoiseMode(int port, boolean isTestMode);

}
