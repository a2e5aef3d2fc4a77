package com.hikvision.audio;

/**
 * AudioSDK -AudioEngineCallBack<br>
 * [功能描述] 音频数据回调 <br>
 * <br>
 * 回调分{@link com.hikvision.audio.AudioEngine#PLAY_DATA_CALLBACK
 * PlayDataCallBack}、
 * {@link com.hikvision.audio.AudioEngine#RECORDE_DATA_CALLBACK
 * RecordDataCallBack}、
 * {@link com.hikvision.audio.AudioEngine#CAPTURE_DATA_CALLBACK
 * CaptureDataCallBack}、{@link com.hikvision.audio.AudioEngine#ERROR_INFO_CALLBACK
 * ErrorInfoCallBack}、{@link com.hikvision.audio.AudioEngine#INTERCOM_PCMDATA_CALLBACK
 * AMerDataCallBack}回调类别，可通过 {@link com.hikvision.audio.AudioEngine#setAudioCallBack
 * setAudioCallBack}的type参数进行注册对应的回调
 */
public class AudioEngineCallBack
{
    /**
     * AudioSDK -PlayDataCallBack<br>
     * [功能描述] 音频播放数据回调
     */
    public static interface PlayDataCallBack extends AudioBaseCallBack
    {
        /**
         * [功能描述] 音频播放数据回调接口
         * 
         * @param pAudioData
         *            [IN] 音频播放数据
         * @param nAudioSize
         *            [IN] 音频播放数据长度
         */
        void onPlayDataCallBack(byte[] pAudioData, int nAudioSize);
    }
    
    /**
     * AudioSDK -RecordDataCallBack<br>
     * [功能描述] 音频采集数据回调
     */
    public static interface RecordDataCallBack extends AudioBaseCallBack
    {
        /**
         * [功能描述] 音频采集数据回调接口
         * 
         * @param pAudioData
         *            [IN] 音频采集数据
         * @param nAudioSize
         *            [IN] 音频采集数据长度
         */
        void onRecordDataCallBack(byte[] pAudioData, int nAudioSize);
    }

    /**
     * AudioSDK -CaptureDataCallBack<br>
     * [功能描述] 音频采集编码(返回直播数据)
     */
    public static interface CaptureDataCallBack extends AudioBaseCallBack
    {
        /**
         * [功能描述] 音频截取数据回调接口
         * 
         * @param pAudioData
         *            [IN] 音频截取数据
         * @param nAudioSize
         *            [IN] 音频截取数据长度
         */
        public void onCaptureDataCallBack(byte[] pAudioData, int nAudioSize);
    }

    /**
     * AudioSDK -ErrorInfoCallBack<br>
     * [功能描述] 音频错误信息
     */
    public static interface ErrorInfoCallBack extends AudioBaseCallBack
    {
        /**
         * [功能描述] 音频错误信息接口
         * 
         * @param info
         *            [IN] 错误码
         * @param revertInf
         *            [IN] 错误信息
         */
        public void onErrorInfo(String info, String revertInf);
    }

    /**
     * AudioSDK -AMerDataCallBack<br>
     * [功能描述] 对讲PCM数据回调
     */
    public static interface AMerDataCallBack extends AudioBaseCallBack
    {
        /**
         * [功能描述] 对讲PCM数据回调接口
         * 
         * @param pAudioData
         *            [IN] 音频数据
         * @param nAudioSize
         *            [IN] 音频数据长度
         */
        public void onAMerDataCallBack(byte[] pAudioData, int nAudioSize);
    }
}
