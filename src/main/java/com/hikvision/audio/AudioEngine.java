/*
 * Drives audio capture, playback and coding by combining one native codec port with a player, a
 * recorder or both, chosen by the mode given to the constructor. The expected order is construct,
 * open, setAudioParam, optional callbacks and tuning, start, stop, close. open builds the
 * AudioCodec and hands that same instance to the player and recorder, so all three share one
 * native port. startPlay and startRecord refuse to run until some setAudioParam call has
 * succeeded, and close resets the flags so a reopened engine needs parameters again. Failures are
 * reported as large negative return codes, not exceptions.
 */
package com.hikvision.audio;

import android.media.AudioManager;
import android.util.Log;

/**
 * AudioSDK- AudioEngine <BR>
 * [功能描述] 管理到实现对音频的采集、播放、编解码等操作方法
 */
public class AudioEngine
{
	/**
	 * Selects, in setSpeakerType, between earpiece routing in call mode (0) and speakerphone
	 * routing in normal mode (1).
	 */
	public static final int SPEAKER_VOICE_CALL = 0;
    public static final int SPEAKER_MUSIC = 1;

    /**
     * [功能描述]只播放音频
     * 
     * @see com.hikvision.audio.AudioEngine#AudioEngine
     */
    public static final int CAE_PLAY = 1;
    
    /**
     * [功能描述]只采集编码音频
     * 
     * @see com.hikvision.audio.AudioEngine#AudioEngine
     */
    public static final int CAE_RECORDE = 1 << 1;
    
    /**
     * [功能描述]采集编码和音频播放
     * 
     * @see com.hikvision.audio.AudioEngine#AudioEngine
     */
    public static final int CAE_INTERCOM = 3;
    
    /**
     * [功能描述]音频播放callback
     * 
     * @see com.hikvision.audio.AudioEngine#setAudioCallBack
     */
    public static final int PLAY_DATA_CALLBACK = 1;
    
    /**
     * [功能描述]音频采集编码callback(返回非直播数据)
     * 
     * @see com.hikvision.audio.AudioEngine#setAudioCallBack
     */
    public static final int RECORDE_DATA_CALLBACK = 1 << 1;
    
    /**
     * [功能描述]音频采集编码callback(返回直播数据)
     * 
     * @see com.hikvision.audio.AudioEngine#setAudioCallBack
     */
    public static final int CAPTURE_DATA_CALLBACK = 3;

    /**
     * Registered on the player only; when no player exists the registration is skipped and 0 is
     * still returned.
     */
    public static final int ERROR_INFO_CALLBACK = 4;

    /**
     * Registering this type also opens the codec's mixer, and the type is rejected in play-only
     * mode because it needs a recorder.
     */
    public static final int INTERCOM_PCMDATA_CALLBACK = 5;

    /** 下行播放方向的音频参数 */
    public static final int PARAM_MODE_PLAY = 2;

    /** 上行采集方向的音频参数 */
    public static final int PARAM_MODE_RECORDE = 1;

    /**
     * Set by open and cleared by close; every public method except getVersion checks it first.
     */
    private boolean opened = false;

    /**
     * Makes only the first successful setAudioParam after open reach the recorder, player and
     * codec; later calls only update the stored fields below.
     */
    private boolean codecApplied = false;

    /**
     * Set by a successful setAudioParam for either direction, so in intercom mode setting record
     * parameters alone already lets startPlay pass its check.
     */
    private boolean paramsSet = false;
    
    /** AudioSDK的初始化类型 */
    private int mode = 0;
    
    /** 音频格式(默认为G711A+8k+16bit+单通道) */
    private int playCodecType = AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G711A;

    /**
     * Holds an AudioBitWidth code (2 means 16-bit), not a number of bits.
     */
    private int playBitWidth = AudioCodecParam.AudioBitWidth.AUDIO_WIDTH_16BIT;
    /** 音频参数 */
    private int playSampleRate = AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_8K;

    /**
     * The 64000 default is one of the two bit rates validation accepts with the G.711A default
     * codec.
     */
    private int playBitRate = AudioCodecParam.AudioBitRate.AUDIO_BITRATE_64K;

    private int playChannel = AudioCodecParam.AudioChannel.AUDIO_CHANNEL_MONO;

    /**
     * Stored as a fraction from 0 to 1. setAudioParam converts nVolume 0..100 by dividing by 100,
     * so 50 becomes 0.5, and getAudioParam multiplies back by 100.
     */
    private float playVolume = 0.5f;
    
    /** 音频格式(默认为G711A+8k+16bit+单通道) */
    private int recordCodecType = AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G711A;

    /**
     * Holds an AudioBitWidth code, not a number of bits. The record direction keeps no volume
     * field.
     */
    private int recordBitWidth = AudioCodecParam.AudioBitWidth.AUDIO_WIDTH_16BIT;
    /** 音频参数 */
    private int recordSampleRate = AudioCodecParam.AudioSampleRate.AUDIO_SAMPLERATE_8K;

    private int recordBitRate = AudioCodecParam.AudioBitRate.AUDIO_BITRATE_64K;

    private int recordChannel = AudioCodecParam.AudioChannel.AUDIO_CHANNEL_MONO;

    /**
     * Created by open only in record and intercom modes; null otherwise and after close.
     */
    private AudioRecoder recorder = null;

    /**
     * Created by open only in play and intercom modes; null otherwise and after close.
     */
    private AudioPlayer player = null;

    /**
     * One native port per open, shared by the player and recorder and released last in close.
     */
    private AudioCodec codec = null;
    
    /**
     * [功能描述]AudioEngine 构造函数
     * <ul>
     * <li><b>AudioEngine.CAE_PLAY:</b> 仅播放音频</li>
     * <li><b>AudioEngine.CAE_RECORDE:</b> 仅采集编码音频</li>
     * <li><b>AudioEngine.CAE_INTERCOM:</b> 采集编码和音频播放</li>
     * </ul>
     *@param mode
     *            [IN]AudioSDK的初始化类型
     *<p>
     * @see com.hikvision.audio.AudioEngine#open()
     */
    public AudioEngine(int mode)
    {
        // An invalid mode neither throws nor is stored, so mode stays 0 and open later fails with
        // -2147483645.
        if (mode != CAE_PLAY && mode != CAE_RECORDE && mode != CAE_INTERCOM)
        {
            return;
        }
        this.mode = mode;
    }
    
    /**
     * [功能描述]AudioEngine 开启初始化
     * @return 成功返回0，失败返回错误码
     */
    public int open()
    {
        // Repeats the mode check because the constructor can leave mode at 0.
        if (mode != CAE_PLAY && mode != CAE_RECORDE && mode != CAE_INTERCOM)
        {
            return -2147483645;
        }
        // Refuses a second open without close, so the current codec, player and recorder are not
        // replaced while still holding resources.
        if (opened)
        {
            return -2147483644;
        }
        // The AudioCodec constructor acquires the native port that every later codec call uses.
        codec = new AudioCodec();

        switch (mode)
        {
            case CAE_PLAY:
                player = new AudioPlayer(codec);
                break;
            case CAE_RECORDE:
                recorder = new AudioRecoder(codec);
                break;
            case CAE_INTERCOM:
                // In intercom mode both objects get the same codec instance, so they work on one
                // port.
                player = new AudioPlayer(codec);  
                recorder = new AudioRecoder(codec);
                break;
            default:
                // Frees the port acquired just above before failing, so no port is left held after
                // a failed open.
                if (codec != null) 
                {
                    codec.releasePort();
                    codec = null;
                }
                return -2147483642;
        }

        opened = true;
        return 0;
    }
    
    /**
     * [功能描述]AudioEngine 释放资源，关闭缓冲区
     * @return 成功返回0，失败返回错误码
     */
    public int close()
    {
        if (!opened)
        {
            return -2147483644;
        }

        // Each release below overwrites this value, so the returned code comes from the last
        // object released, normally the codec port.
        int result = 0;

        // The player and recorder are released before the port they were built on is freed.
        if (player != null)
        {
            result = player.release();
            player = null;
        }

        if (recorder != null)
        {
            result = recorder.release();
            recorder = null;
        }

        if (codec != null)
        {
            result = codec.releasePort();
            codec = null;
        }

        // Clearing these flags means a reopened engine must call setAudioParam again, and its
        // first parameters are pushed to the new codec.
        paramsSet = false;
        codecApplied = false;
        opened = false;
        return result;
    }
    
    /**
     * [功能描述]AudioEngine 启动播放
     * @return 成功返回0，失败返回错误码
     * @see com.hikvision.audio.AudioEngine#stopPlay()
     */
    public int startPlay()
    {
        // Playback needs an open engine, a player and at least one successful setAudioParam.
        if (!opened || player == null || !paramsSet)
        {
            return -2147483644;
        }
        if (mode != CAE_PLAY && mode != CAE_INTERCOM)
        {
            return -2147483647;
        }

        // Only the stored codec type is passed here; the other play settings reached the player
        // through the first setAudioParam call.
        return player.startPlay(playCodecType);
    }
    
    /**
     * [功能描述]AudioEngine 停止播放
     * @return 成功返回0，失败返回错误码
     * @see com.hikvision.audio.AudioEngine#startPlay()
     */
    public int stopPlay()
    {
        // Stopping does not require parameters, only an open engine with a player.
        if (!opened || player == null)
        {
            return -2147483644;
        }
        if (mode != CAE_PLAY && mode != CAE_INTERCOM)
        {
            return -2147483647;
        }
        return player.stopPlay();
    }
    
    /**
     * [功能描述]AudioEngine 播放传入的音频数据
     * 
     * @param pAudioData
     *            [IN]音频数据
     * @param nAudioSize
     *            [IN]音频数据长度
     * @return 成功返回0，失败返回错误码
     */
    public int inputData(byte[] pAudioData, int nAudioSize)
    {
        // Does not check paramsSet, so data can be fed before parameters are set; bytes and length
        // are forwarded unchanged to the player.
        if (!opened || player == null)
        {
            return -2147483644;
        }
        if (mode != CAE_PLAY && mode != CAE_INTERCOM)
        {
            return -2147483647;
        }
        return player.inputData(pAudioData, nAudioSize);
    }
    
    /**
     * [功能描述]AudioEngine 启动录音和编码
     * @return 成功返回0，失败返回错误码
     * @see com.hikvision.audio.AudioEngine#stopRecord()
     */
    public int startRecord()
    {
        // Recording needs an open engine, a recorder and at least one successful setAudioParam.
        if (!opened || recorder == null || !paramsSet)
        {
            return -2147483644;
        }

        if (mode != CAE_RECORDE && mode != CAE_INTERCOM)
        {
            return -2147483647;
        }
        if (!paramsSet)
        {
            return -2147483646;
        }
        // Starts the recorder with the stored record codec type.
        return recorder.startRecord(recordCodecType);
    }
    
    /**
     * [功能描述]AudioEngine 停止录音
     * @return 成功返回0，失败返回错误码
     * @see com.hikvision.audio.AudioEngine#startRecord()
     */
    public int stopRecord()
    {
        if (!opened || recorder == null)
        {
            return -2147483644;
        }

        if (mode != CAE_RECORDE && mode != CAE_INTERCOM)
        {
            return -2147483647;
        }

        return recorder.stopRecord();
    }
    
    /**
     * [功能描述]检验AudioParam里面的参数是否正确
     * 
     * @param param
     *            [IN] AudioParam 音频参数
     * @return 符合要求返回true，否则返回false
     * @see com.hikvision.audio.AudioCodecParam
     */
    private boolean validateParam(AudioCodecParam param)
    {
        // Runs before setAudioParam changes any state, so a rejected parameter object leaves the
        // engine's settings untouched.
        if (param == null)
        {
            return false;
        }

        // 0..8 covers the AudioEncodeType constants from PCM to G.729.
        if (param.nCodecType < 0 || param.nCodecType > 8)
        {
            return false;
        }

        // 0 passes here, but setAudioParam treats a 0 volume as "keep the previous value".
        if (param.nVolume < 0 || param.nVolume > 100)
        {
            return false;
        }

        // Only mono (1) is accepted, so AUDIO_CHANNEL_STEREO is always rejected.
        if (param.nChannel != 1)
        {
            return false;
        }

        if (param.nBitWidth != AudioCodecParam.AudioBitWidth.AUDIO_WIDTH_16BIT
                && param.nBitWidth != AudioCodecParam.AudioBitWidth.AUDIO_WIDTH_8BIT)
        {
            return false;
        }
        
        // A coarse range check; the codec branches below narrow it to exact rates.
        if (param.nSampleRate < 4000 || param.nSampleRate > 48000)
        {
            return false;
        }

        // PCM accepts 8000 or 16000 Hz and checks no bit rate, so any nBitRate, including 0,
        // passes.
        if (param.nCodecType == AudioCodecParam.AudioEncodeType.AUDIO_TYPE_PCM)
        {               
        	if (param.nSampleRate != 8000 && param.nSampleRate != 16000)
        		return false;
        }
        else if (param.nCodecType == AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G711A  
                	|| param.nCodecType == AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G711U)
        {
            // G.711A and G.711U need 8000 Hz and 16000 or 64000 bps, so the defaults (G.711A,
            // 8000, 64000) pass.
            if (param.nSampleRate != 8000)
                return false;
            
            if (param.nBitRate != 16 * 1000
                            && param.nBitRate != 64 * 1000)
                            return false;
        }
        else if (param.nCodecType == AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G722)
        {
            // G.722 needs 16000 Hz at 16000 bps.
            if (param.nSampleRate != 16000)
                return false;
            
            if (param.nBitRate != 16 * 1000)
                return false;
        }
        else if (param.nCodecType == AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G723)
        {
            // G.723 needs 8000 Hz at one of the two G.723 bit rates, 5300 or 6300.
            if (param.nSampleRate != 8000)
                return false;
            
            if (param.nBitRate != AudioCodecParam.AudioBitRate.AUDIO_BITRATE_53 
                 	&& param.nBitRate != AudioCodecParam.AudioBitRate.AUDIO_BITRATE_63)
                    return false;
        }
        else if (param.nCodecType == AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G726)
        {
            // G.726 needs 8000 Hz at 16000 bps.
            if (param.nSampleRate != 8000)
                return false;
            
            if (param.nBitRate != 16 * 1000)
                return false;
        }
        else if (param.nCodecType == AudioCodecParam.AudioEncodeType.AUDIO_TYPE_G729)
        {
            // G.729 needs 8000 Hz at 8000 bps.
            if (param.nSampleRate != 8000)
                return false;
            
            if (param.nBitRate != 8 * 1000)
                return false;
        }
        else if (param.nCodecType == AudioCodecParam.AudioEncodeType.AUDIO_TYPE_AAC)
        {
            // AAC allows more bit rates as the sample rate rises: 8000 Hz with 64000 fails, while
            // 16000 Hz with 64000 passes.
            if (param.nSampleRate == 8000)
            {
                if (param.nBitRate != 8 * 1000
                                && param.nBitRate != 16 * 1000
                                && param.nBitRate != 32 * 1000)
                    return false;
            }
            else if (param.nSampleRate == 16000)
            {
                if (param.nBitRate != 8 * 1000
                                && param.nBitRate != 16 * 1000
                                && param.nBitRate != 32 * 1000
                                && param.nBitRate != 64 * 1000)
                    return false;
            }
            else if (param.nSampleRate == 32000)
            {
                if (param.nBitRate != 8 * 1000
                                && param.nBitRate != 16 * 1000
                                && param.nBitRate != 32 * 1000
                                && param.nBitRate != 64 * 1000
                                && param.nBitRate != 128 * 1000)
                    return false;
            }
            else if (param.nSampleRate == 48000 || param.nSampleRate == 44100)
            {
                // 44100 and 48000 Hz share one list that leaves out 8000 bps.
                if (param.nBitRate != 16 * 1000
                                && param.nBitRate != 32 * 1000
                                && param.nBitRate != 64 * 1000
                                && param.nBitRate != 128 * 1000)
                    return false;
            }
            else
            {
                // Rates inside the coarse range but not listed, such as 22050, are rejected here.
                return false;
            }
        }
        else if (param.nCodecType == AudioCodecParam.AudioEncodeType.AUDIO_TYPE_MPEG2)
        {
        	// MPEG2 uses one bit-rate list at 16000 Hz and another at 32000, 44100 or 48000 Hz;
        	// 8000 Hz is rejected at the branch below.
        	if (param.nSampleRate == 16000)
            {
                if (param.nBitRate != 8 * 1000
                                && param.nBitRate != 16 * 1000
                                && param.nBitRate != 24 * 1000
                                && param.nBitRate != 32 * 1000
                                && param.nBitRate != 40 * 1000
                                && param.nBitRate != 48 * 1000
                                && param.nBitRate != 56 * 1000
                                && param.nBitRate != 64 * 1000
                                && param.nBitRate != 80 * 1000
                                && param.nBitRate != 96 * 1000
                                && param.nBitRate != 112 * 1000
                                && param.nBitRate != 128 * 1000
                                && param.nBitRate != 144 * 1000
                                && param.nBitRate != 160 * 1000)
                    return false;
            }
        	else if (param.nSampleRate != 32000 && param.nSampleRate != 44100 && param.nSampleRate != 48000)
        	{
        		return false;
        	}
            else
            {
                if (param.nBitRate != 32 * 1000
                                && param.nBitRate != 48 * 1000
                                && param.nBitRate != 56 * 1000
                                && param.nBitRate != 64 * 1000
                                && param.nBitRate != 80 * 1000
                                && param.nBitRate != 96 * 1000
                                && param.nBitRate != 112 * 1000
                                && param.nBitRate != 128 * 1000
                                && param.nBitRate != 160 * 1000
                                && param.nBitRate != 192 * 1000)
                    return false;
            }
        }

        return true;
    }
    
    /**
     * [功能描述]音频设置参数
     * @param audioParam
     *            [IN] 音频参数<see>{@link com.hikvision.audio.AudioCodecParam}</see>
     * <p>
     * @param direction
     *            [IN]指定音频参数作用方向
     * <ul>
     * <li><b>AudioEngine#PARAM_MODE_RECORDE:</b> 上行音频参数</li>
     * <li><b>AudioEngine#PARAM_MODE_PLAY:</b> 下行音频参数</li>
     * </ul>
     * @return 成功返回0，失败返回错误码
     * @see com.hikvision.audio.AudioCodecParam
     */
    public int setAudioParam(AudioCodecParam audioParam, int direction)
    {
        // A direction with no matching object in the current mode is rejected before validation;
        // for example, play parameters in record-only mode.
        if (!opened)
        {
            return -2147483644;
        }
        if (direction == PARAM_MODE_PLAY && mode == CAE_RECORDE)
        {
            return -2147483644;
        }
        if (direction == PARAM_MODE_RECORDE && mode == CAE_PLAY)
        {
            return -2147483644;
        }

        if (!validateParam(audioParam))
        {
            Log.e("AudioEngine", "audio param error");
            return -2147483645;
        }

        if (direction == PARAM_MODE_PLAY)
        {
            // The codec type is always copied. The other fields are copied only when nonzero, but
            // validation already requires a nonzero channel, bit width and sample rate, so in
            // practice only a 0 bit rate (possible with PCM) or a 0 volume keeps the old value.
            playCodecType = audioParam.nCodecType;
            
            if (0 != audioParam.nSampleRate)
            {
                playSampleRate = audioParam.nSampleRate;
            }
            if (0 != audioParam.nBitRate)
            {
                playBitRate = audioParam.nBitRate;
            }
            
            if (0 != audioParam.nChannel)
            {
                playChannel = audioParam.nChannel;
            }
            
            if (0 != audioParam.nBitWidth)
            {
                playBitWidth = audioParam.nBitWidth;
            }
            
            if (0 != audioParam.nVolume)
            {
                // Converts percent to a fraction: 75 becomes 0.75.
                this.playVolume = 1.0f * audioParam.nVolume / 100;
            }
        }
        else if (direction == PARAM_MODE_RECORDE)
        {
            // The record direction ignores nVolume.
            recordCodecType = audioParam.nCodecType;
            
            if (0 != audioParam.nSampleRate)
            {
                recordSampleRate = audioParam.nSampleRate;
            }
            
            if (0 != audioParam.nBitRate)
            {
                recordBitRate = audioParam.nBitRate;
            }
            
            if (0 != audioParam.nChannel)
            {
                recordChannel = audioParam.nChannel;
            }
            
            if (0 != audioParam.nBitWidth)
            {
                recordBitWidth = audioParam.nBitWidth;
            }
        }
        else
        {
            // Reached when direction is neither 1 nor 2, after validation has passed, and with
            // nothing stored yet.
            return -2147483645;
        }

        // One flag covers both directions; startPlay and startRecord do not check which direction
        // was set.
        paramsSet = true;
        
        // 编解码器参数只在第一次设置时下发
        if (!codecApplied)
        {
            // The same object, whatever its direction, goes to whichever of recorder and player
            // exist. In intercom mode the first call's settings therefore reach both objects, and
            // the other direction's later call is only stored.
            if (recorder != null)
                recorder.setAudioParam(audioParam);
            if (player != null)
                player.setAudioParam(audioParam);
            // codec is never null here, because opened is true only after open has created it.
            codec.setAudioParam(audioParam);
            codecApplied = true;
        }

        return 0;
    }
    
    /**
     * [功能描述]获取音频参数
     * 
     * @param audioParam
     *            [OUT]音频参数
     * @param direction
     *            [IN]指定音频参数作用方向
     * @return 成功返回0，失败返回错误码
     * @see com.hikvision.audio.AudioEngine#setAudioParam
     */
    public int getAudioParam(AudioCodecParam audioParam, int direction)
    {
        // Fills the caller's object in place; nothing is allocated.
        if (!opened)
        {
            return -2147483644;
        }

        if (audioParam == null)
        {
            return -2147483645;
        }

        if (direction == PARAM_MODE_PLAY && mode == CAE_RECORDE)
        {
            return -2147483644;
        }
        if (direction == PARAM_MODE_RECORDE && mode == CAE_PLAY)
        {
            return -2147483644;
        }

        if (direction == PARAM_MODE_PLAY)
        {
            audioParam.nCodecType = playCodecType;
            audioParam.nBitRate = playBitRate;
            audioParam.nBitWidth = playBitWidth;
            audioParam.nChannel = playChannel;
            audioParam.nSampleRate = playSampleRate;
            // The cast truncates toward zero rather than rounding.
            audioParam.nVolume = (int) (playVolume * 100);
        }
        else if (direction == PARAM_MODE_RECORDE)
        {
            // The record direction leaves the caller's nVolume unchanged.
            audioParam.nCodecType = recordCodecType;
            audioParam.nBitRate = recordBitRate;
            audioParam.nBitWidth = recordBitWidth;
            audioParam.nChannel = recordChannel;
            audioParam.nSampleRate = recordSampleRate;
        }
        else
        {
            return -2147483645;
        }

        return 0;
    }
    
    /**
     * [功能描述]音频回调函数设置
     * 
     * @param callback
     *            [IN]设置回调函数
     * @param type
     *            [IN]回调函数类型
     * @return 正确返回0,失败返回错误码
     */
    public int setAudioCallBack(AudioBaseCallBack callback, int type)
    {
        // Unlike the other methods, this one reports a closed engine with -2147483646.
        if (!opened)
        {
            return -2147483646;
        }
        // These checks make sure a player exists for PLAY_DATA and a recorder exists for the
        // RECORDE, CAPTURE and INTERCOM_PCMDATA types before the casts below.
        if (type == AudioEngine.PLAY_DATA_CALLBACK && mode == CAE_RECORDE)
        {
            return -2147483644;
        }
        if (mode == CAE_PLAY && (type == AudioEngine.RECORDE_DATA_CALLBACK || type == AudioEngine.CAPTURE_DATA_CALLBACK
                || type == AudioEngine.INTERCOM_PCMDATA_CALLBACK))
        {
            return -2147483644;
        }

        switch (type)
        {
            case PLAY_DATA_CALLBACK:
                // Each case casts to the interface for its type, so a callback of another
                // interface causes a ClassCastException.
                player.setPlayDataCallBack((AudioEngineCallBack.PlayDataCallBack) callback);
                break;
            case RECORDE_DATA_CALLBACK:
                recorder.setRecordDataCallBack((AudioEngineCallBack.RecordDataCallBack) callback);
                break;
            case CAPTURE_DATA_CALLBACK:
                recorder.setCaptureDataCallBack((AudioEngineCallBack.CaptureDataCallBack) callback);
                break;
            case ERROR_INFO_CALLBACK:
                // In record-only mode there is no player, and this type is accepted without
                // registering anything.
                if (player != null)
                    player.setErrorInfoCallBack((AudioEngineCallBack.ErrorInfoCallBack) callback);
                break;
            case INTERCOM_PCMDATA_CALLBACK:
                // The callback is set before the mixer is opened; the mixer's return value is
                // ignored and 0 is returned.
                recorder.setAMerDataCallBack((AudioEngineCallBack.AMerDataCallBack) callback);
                if (codec != null)
                    codec.openAmer();
                break;
            default:
                // Unknown types return -2147483645 without registering anything.
                return -2147483645;
        }
        return 0;
    }
    
    /**
     * [功能描述]设置录音麦克风类型
     * @param type
     *            [IN]
     * <ul>
     * <li><b>com.hikvision.audio.AudioCodecParam.AudioMicType.DEFAULT</b> 0：Android原生接口</li>
     * <li><b>com.hikvision.audio.AudioCodecParam.AudioMicType.AUDIO_MIC</b> 1：系统MIC</li>
     * <li><b>com.hikvision.audio.AudioCodecParam.AudioMicType.AUDIO_CAMCORDER</b> 2：系统camcorder</li>
     * </ul>
     * @return 正确返回0,失败返回错误码
     * @see com.hikvision.audio.AudioCodecParam
     */
    public int setMicroPhone(int type)
    {
        if (!opened)
        {
            return -2147483644;
        }
        if (mode == CAE_PLAY)
        {
            return -2147483644;
        }
        if (recorder == null)
        {
            return -2147483644;
        }
        
        // The type is forwarded unchecked; the recorder's return value becomes this method's
        // result.
        return recorder.setMicroPhone(type);
    }
    
    /**
     * [功能描述]回声消除参数设置（AEC索引设置）
     * @param refIndex
     *            [IN]参考索引
     * @return 正确返回0,失败返回错误码
     */
    public int setAECParam(int refIndex)
    {
        if (!opened)
        {
            return -2147483644;
        }
        
        if (codec == null)
        {
            return -2147483644;
        }
        
        // refIndex is forwarded to the native codec without any range check.
        return codec.setAecRefIndex(refIndex);
    }
    
    /**
     * [功能描述]音频数据写本地文件功能打开或关闭
     * @param isWriteFile
     *            [IN]
     * <ul>
     * <li><b>true:</b> 录音保存到默认路径</li>
     * <li><b>false:</b> 关闭录音保存功能</li>
     * </ul>
     * @return 正确返回0,失败返回错误码
     */
    public int setWriteFile(boolean isWriteFile)
    {
        if (!opened)
        {
            return -2147483644;
        }
        if (codec == null)
        {
            return -2147483644;
        }
        // Forwarded straight to the native codec; no engine state records the setting.
        return codec.setWriteFile(isWriteFile);
    }
    
    /**
     * [功能描述]调节播放音量
     * @param nVolume
     *            [IN]音量
     * @return 正确返回0,失败返回错误码
     */
    public int setVolume(int nVolume){
        if(!opened){
            return -2147483644;
        }
        if(codec == null){
            return -2147483644;
        }
        // Goes straight to the native codec and does not update playVolume, so getAudioParam keeps
        // reporting the volume from setAudioParam.
        return codec.setVolume(nVolume);
    }
    
    /**
     * [功能描述]设置对讲模式
     * @param type
     *            [IN]
     * <ul>
     * <li><b>AudioCodecParam.IntercomType.HALF_DUPLEX</b>半双工模式</li>
     * <li><b>AudioCodecParam.IntercomType.FULL_DUPLEX</b>全双工模式</li>
     * </ul>
     * @return 正确返回0,失败返回错误码
     */
    public int setIntercomType(int type)
    {
        if (!opened)
        {
            return -2147483644;
        }
        if (codec == null)
        {
            return -2147483644;
        }
        // The type is forwarded unchecked; AudioCodecParam.IntercomType lists the two values.
        return codec.setIntercomType(type);
    }

    /**
     * [功能描述]设置扬声器类型
     * @param type
     *            [IN]扬声器类型
     *
     * @return 正确返回0,失败返回错误码
     */
    public int setSpeakerType(AudioManager audioManager, int type)
    {
        if (!opened)
        {
            return -2147483644;
        }

        if (player == null)
        {
            return -2147483644;
        }

        // The player is asked first, and audioManager is used only when the player returns 0; it
        // must be non-null in that case.
        int ret = player.setSpeakerType(type);
        if (ret == 0)
        {
            // Types the player accepted but that match no case here return -2147483645 and leave
            // the AudioManager unchanged.
            switch (type)
            {
                case SPEAKER_VOICE_CALL:
                    // Voice-call routing turns the speakerphone off and sets MODE_IN_CALL.
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    break;
                case SPEAKER_MUSIC:
                    // Music routing turns the speakerphone on and restores MODE_NORMAL.
                    audioManager.setSpeakerphoneOn(true);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    break;
                default:
                    ret = -2147483645;
            }
        }
        return ret;
    }
    
    /**
     * [功能描述]开启回声消除
     * 
     * @return 正确返回0,失败返回错误码
     */
    public int openAecHF()
    {
        if(!opened)
        {
            return -2147483644;
        }
        if(codec == null)
        {
            return -2147483644;
        }
        // Needs only an open engine; the native codec's result is returned unchanged.
        return codec.openAecHF();
    }
    
    /**
     * [功能描述]开启音频增益
     * 
     * @return 正确返回0,失败返回错误码
     */
    public int openAGC()
    {
        if(!opened)
        {
            return -2147483644;
        }
        if(null == codec)
        {
            return -2147483644;
        }
        // Needs only an open engine; the native codec's result is returned unchanged.
        return codec.openAGC();
    }

    /**
     * [功能描述]设置快速降噪模式
     *
     * @param isOpenTest
     *            [IN]是否开启
     * @return 正确返回0,失败返回错误码
     */
    public int setFastDenoiseMode(boolean isOpenTest)
    {
        if(!opened)
        {
            return -2147483644;
        }
        if(null == codec)
        {
            return -2147483644;
        }
        // isOpenTest is forwarded unchanged to the native codec.
        return codec.setFastDenoiseMode(isOpenTest);
    }
    
    /**
     * [功能描述]获取音频库的版本信息
     * @return 音频库版本号
     */
    public int getVersion()
    {
        // Returns a fixed constant without calling the native library, so it works before open.
        return 50398240;
    }
}
