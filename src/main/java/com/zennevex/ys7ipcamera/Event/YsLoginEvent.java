/*
 * Event carrying a login result code; LOGIN_SUCCESS marks success.
 */
package com.zennevex.ys7ipcamera.Event;

/**
 * 登录萤石结果事件
 */
public class YsLoginEvent 
{
	public static final int LOGIN_SUCCESS = 0;
	public int Result;
	
	public YsLoginEvent(int Result)
	{
		this.Result = Result;
	}
}
