package com.hikvision.audio;

/**
 * AudioSDK- AudioBaseCallBack<BR>
 * [功能描述]音频SDK回调函数基类
 */
public interface AudioBaseCallBack {

}
