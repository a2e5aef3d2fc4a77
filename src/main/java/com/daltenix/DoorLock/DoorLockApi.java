/*
 * Drives smart door locks through a gateway, on top of LSIotApi's TLV DataExchange, and queries a
 * lock server over HTTP. Gateway commands are built as TLV lists that start with a TAG_CMD item.
 * SendData relays a raw payload to a lock UID and adds its own 15-second timer, so that either the
 * lock's reply or the timeout reaches the caller, not both. Lock payloads come in two styles:
 * Canbo frames that begin 0xFF plus a command byte, and Nz frames built by NzBuildPacket around
 * BuildPacket or BuildPacketEnc, whose MAC mixes in the random values held in mRandLock and
 * mRandApp. The public Nz methods are synchronized and store their arguments in instance fields.
 * Their no-argument variants copy those fields at once, and a device result of 1 triggers one
 * resend with the same arguments.
 */
package com.daltenix.DoorLock;

import android.text.format.Time;
import android.util.Log;

import com.daltenix.Des;
import com.daltenix.HttpManager;
import com.daltenix.LSIotApi;
import com.daltenix.Tlv;
import com.daltenix.Tlv.TlvItem;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DoorLockApi implements LSIotApi.LSIotApiInterface {

	private static final String SmartLockUrl = "http://lockserver.example/smartlock/index.php/Home/SmartLock/";
	private static String mUid;
	/**
	 * Eager singleton: the instance and its mLSIotApi and mHttpManager references are created when
	 * the class loads, and every caller shares the Nz argument fields and random buffers below.
	 */
	private static DoorLockApi instance = new DoorLockApi();
	private DoorLockApiInterface mDoorLockApiInterface = null;
	Timer mSendDataTimer = null;

	int mCnt;
	String mGwUid;
	String mLockUid;
	String mStrPwd;
	String mStrTmpPwd;
	byte mValidType;
	byte[] mValidTime;
	byte mSound;
	byte mLan;
	byte mParam;
	byte[] mTime;

	private DoorLockApi() {
	}

	public static DoorLockApi getInstance() {
		return instance;
	}

	@Override
	public void Event(int EventId, Object Args) {
		// No null check here, so SetDoorLockApiInterface must be called before LSIotApi raises its
		// first event.
		mDoorLockApiInterface.Event(EventId, Args);
	}

	public void SetDoorLockApiInterface(DoorLockApiInterface DoorLockApiInterface) {
		mDoorLockApiInterface = DoorLockApiInterface;
	}

	public static final int EVT_ID_SERVER_CONNECTED = 0;
	public static final int EVT_ID_SERVER_CONNECT_LOST = 1;
	public static final int EVT_ID_DEV_UPDATE = 256;
	// 错误定义
	public static final int SUCCESS = 0;
	public static final int ERR_UNKNOW = -1; // 未定义的错误
	public static final int ERR_AUTH_FAIL = -2; // 设备端认证失败
	public static final int ERR_TIMEOUT = -3; // 请求操作超时
	public static final int ERR_DATA_FORMAT = -4; // 数据格式错误
	public static final int ERR_SEND_FAIL = -5; // 数据发送失败
	public static final int ERR_PARAM_ERROR = -6; // 命令参数错误
	public static final int ERR_PARAM_MISSING = -7; // 参数不全
	public static final int ERR_UNKNOW_USER = -8; // 未知用户
	public static final int ERR_SERVER = -9; // 服务器错误

	public interface DoorLockApiInterface {
		void Event(int EventId, Object Args);
	}

	public String GetMyUid() {
		return mLSIotApi.GetMyUid();
	}

	public boolean IsConnectedToServer() {
		return mLSIotApi.IsConnectedToServer();
	}

	public interface ScanDevRsp {
		void OnResult(LSIotApi.MsgScanDevRsp MsgScanDevRsp);
	}

	/**
	 * Wraps LSIotApi.ScanDev so that a null Rsp is tolerated; each scan result is forwarded
	 * unchanged.
	 */
	public void ScanDev(String DestUid, final LSIotApi.ScanDevRsp Rsp) {
		mLSIotApi.ScanDev(DestUid, new LSIotApi.ScanDevRsp() {
			@Override
			public void OnResult(LSIotApi.MsgScanDevRsp MsgScanDevRsp) {
				if (Rsp != null)
					Rsp.OnResult(MsgScanDevRsp);
			}
		});
	}

	public void StopScanDev() {
		mLSIotApi.StopScanDev();
	}

	public interface LoginRsp {
		void OnResult(String DevUid, int ErrCode);
	}

	public static class MsgLoginCmd {
		public String User;
		public String Pwd;
	}

	/**
	 * MsgLoginCmd must be non-null because its User and Pwd are read directly; 10000 is passed to
	 * LSIotApi.Login as its last argument, and the result only arrives through Rsp.
	 */
	public int Login(String DevUid, MsgLoginCmd MsgLoginCmd, final LoginRsp Rsp) {
		return mLSIotApi.Login(DevUid, MsgLoginCmd.User, MsgLoginCmd.Pwd, new LSIotApi.LoginRsp() {

			@Override
			public void OnResult(String DevUid, int ErrCode) {
				if (Rsp != null)
					Rsp.OnResult(DevUid, ErrCode);
			}
		}, 10000);
	}

	public static class MsgSetParamCmd {
		public Time Time;
		public Byte AssocTime; // 关联时间设置
	}

	public interface SetParamRsp {
		void OnResult(String DevUid, int ErrCode);
	}

	/**
	 * Command codes travel as the single byte of the TAG_CMD item; each value here is below 0x100,
	 * so the narrowing assignment into Value[0] keeps it intact.
	 */
	private static final int CMD_GET_SYSINFO = 0x0001;
	private static final int CMD_LOGIN = 0x0011;
	private static final int CMD_GET_PARAM = 0x0012;
	private static final int CMD_SET_PARAM = 0x0013;
	private static final int CMD_UPLOAD_DATA = 0x0015;
	private static final int CMD_UPLOAD_PARAM = 0x0014;
	private static final int CMD_SEND_DATA = 0x0016;
	private static final int CMD_RECV_DATA = 0x0017;
	private static final int CMD_DEL_ASSOC_DEV = 0x0018;

	/**
	 * Tag numbers identify TLV items both in requests and in the gateway's response lists, which
	 * are searched with Tlv.GetTlvItem.
	 */
	private static final int TAG_CMD = 0x0001;
	private static final int TAG_STATUS = 0x0002;
	private static final int TAG_SEQ = 0x0003;
	private static final int TAG_RAND = 0x0004;
	private static final int TAG_TOKEN = 0x0005;
	private static final int TAG_USER = 0x0006;
	private static final int TAG_PWD = 0x0007;
	private static final int TAG_CUSTOM = 0x0008;
	private static final int TAG_TIME = 0x0009;
	private static final int TAG_ASSOC_TIME = 0x0013; // 关联时间设置
	private static final int TAG_DATA_RELAY = 0x0010;
	private static final int TAG_433M_DEV_UID = 0x0011;
	private static final int TAG_UID6B_LIST = 0x0012; // 关联设备UID6B列表
	private static final int TAG_UID8B_LIST = 0x0014; // 关联设备UID8B列表

	LSIotApi mLSIotApi = LSIotApi.getInstance();
	HttpManager mHttpManager = HttpManager.getInstance();

	/**
	 * Sends CMD_SET_PARAM and reports the first byte of the TAG_STATUS item in the response as the
	 * result; the call's return value is whatever DataExchange returns.
	 */
	public int SetParam(String DevUid, MsgSetParamCmd MsgSetParamCmd, final SetParamRsp Rsp) {
		List<TlvItem> ParamList = new ArrayList<TlvItem>();
		{// 命令
			TlvItem TlvItem = new TlvItem();
			TlvItem.Tag = TAG_CMD;
			TlvItem.Value = new byte[1];
			TlvItem.Value[0] = CMD_SET_PARAM;

			ParamList.add(TlvItem);
		}
		// AssocTime is optional: when it is null no TLV is added, so the request carries only the
		// command item.
		if (MsgSetParamCmd.AssocTime != null) {
			TlvItem TlvItem = new TlvItem();
			TlvItem.Tag = TAG_ASSOC_TIME;
			TlvItem.Value = new byte[1];
			TlvItem.Value[0] = MsgSetParamCmd.AssocTime;

			ParamList.add(TlvItem);
		}
		return mLSIotApi.DataExchange(DevUid, ParamList, new LSIotApi.DataExchangeRsp() {
			@Override
			public void OnResult(String DevUid, int ErrCode, List<TlvItem> RspParamList) {
				if (null != Rsp) {
					// The status byte is signed, so a device status of 0xFF reaches the caller as
					// -1, the same number as ERR_UNKNOW.
					Rsp.OnResult(DevUid, Tlv.GetTlvItem(RspParamList, TAG_STATUS).Value[0]);
				}
			}
		}, 10000);
	}

	public static class MsgGetParamCmd {
		public boolean BattCap = false; // 查询电量
		public boolean Time = false; // 查询时间
		public boolean Cfg = false; // 查询锁相关配置
		public boolean RecordList = false; // 查询开锁记录信表
		public boolean AssocTime = false; // 关联时间
		public boolean AssocDevUidList = false; // 关联UID列表
	}

	public static class MsgGetParamRsp {
		public Integer BattCap; // 电量
		public Time Time; // 时间
		public byte[] Cfg; // 锁相关配置
		public byte[] RecordList; // 开锁记录信表
		public Byte AssocTime; // 关联时间
		public List<String> AssocDevUidList;
	}

	public interface GetParamRsp {
		void OnResult(String DevUid, int ErrCode, MsgGetParamRsp MsgGetParamRsp);
	}

	/**
	 * Turns a GET_PARAM response into MsgGetParamRsp; the caller always receives an object, which
	 * stays empty unless the status is 0.
	 */
	void GetParamRspProcess(String DevUid, List<TlvItem> ParamList, GetParamRsp Rsp) {
		MsgGetParamRsp MsgGetParamRsp = new MsgGetParamRsp();
		TlvItem Status = Tlv.GetTlvItem(ParamList, TAG_STATUS);
		// A response with no status item is reported as ERR_PARAM_MISSING instead of a device
		// status.
		if (null == Status) {
			if (null != Rsp)
				Rsp.OnResult(DevUid, ERR_PARAM_MISSING, MsgGetParamRsp);
			return;
		}
		if (null != Status
				&& Status.Value[0] == 0 // 成功
		) {
			{
				TlvItem AssocTime = Tlv.GetTlvItem(ParamList, TAG_ASSOC_TIME); // 关联时间设置
				if (null != AssocTime) {
					MsgGetParamRsp.AssocTime = AssocTime.Value[0];
				}
			}
			{ // 关联列表6B
				TlvItem UidList = Tlv.GetTlvItem(ParamList, TAG_UID6B_LIST);
				if (null != UidList) {
					if (null == MsgGetParamRsp.AssocDevUidList) {
						MsgGetParamRsp.AssocDevUidList = new ArrayList<String>();
					}
					// Value[0] is the entry count and 6-byte UIDs follow it; with a count of 2,
					// entries are read at offsets 1 and 7, so Value must hold at least 1 + 6 *
					// count bytes.
					for (int i = 0; i < UidList.Value[0]; i++) {
						MsgGetParamRsp.AssocDevUidList.add(LSIotApi.ByteArray2String(
								UidList.Value, 1 + i * 6, 6));
					}
				}
			}
			{ // 关联列表8B
				TlvItem UidList = Tlv.GetTlvItem(ParamList, TAG_UID8B_LIST);
				if (null != UidList) {
					if (null == MsgGetParamRsp.AssocDevUidList) {
						MsgGetParamRsp.AssocDevUidList = new ArrayList<String>();
					}
					// 8-byte UIDs append to the same list as the 6-byte ones, so a response
					// carrying both tags yields one combined list with the 6-byte entries first.
					for (int i = 0; i < UidList.Value[0]; i++) {
						MsgGetParamRsp.AssocDevUidList.add(LSIotApi.ByteArray2String(
								UidList.Value, 1 + i * 8, 8));
					}
				}
			}
			if (null != Rsp)
				Rsp.OnResult(DevUid, Tlv.GetTlvItem(ParamList, TAG_STATUS).Value[0],
						MsgGetParamRsp);
		} else {
			// A non-zero status is passed through as the error code, with the still-empty response
			// object.
			if (null != Rsp)
				Rsp.OnResult(DevUid, Tlv.GetTlvItem(ParamList, TAG_STATUS).Value[0],
						MsgGetParamRsp);
		}
	}

	/**
	 * Requests CMD_GET_PARAM; only a transport SUCCESS reaches GetParamRspProcess, and any other
	 * error code is handed to Rsp with a null response object.
	 */
	public int GetParam(String DevUid, MsgGetParamCmd MsgGetParamCmd, final GetParamRsp Rsp) {
		List<TlvItem> ParamList = new ArrayList<TlvItem>();
		{// 命令
			TlvItem TlvItem = new TlvItem();
			TlvItem.Tag = TAG_CMD;
			TlvItem.Value = new byte[1];
			TlvItem.Value[0] = CMD_GET_PARAM;

			ParamList.add(TlvItem);
		}
		byte Command1 = 0;
		if (MsgGetParamCmd.AssocTime) {
			Command1 |= 1;
		}
		if (MsgGetParamCmd.AssocDevUidList) {
			Command1 |= 1 << 1;
		}
		return mLSIotApi.DataExchange(DevUid, ParamList, new LSIotApi.DataExchangeRsp() {
			@Override
			public void OnResult(String DevUid, int ErrCode, List<TlvItem> RspParamList) {
				if (null != Rsp && null != Rsp) {
					if (ErrCode == SUCCESS) {
						GetParamRspProcess(DevUid, RspParamList, Rsp);
					} else {
						Rsp.OnResult(DevUid, ErrCode, null);
					}
				}
			}
		}, 10000);
	}

	public interface SendDataRsp {
		void OnRecvData(int ErrCode, String DevUid, List<TlvItem> RspParamList);
	}

	/**
	 * Relays Data to the lock ToUid through the gateway FromUid and waits for a CMD_RECV_DATA
	 * reply; the returned int comes from DataExchange, while the reply or ERR_TIMEOUT arrives
	 * later through Rsp.
	 */
	public int SendData(String FromUid, String ToUid, byte[] Data, final SendDataRsp Rsp) {
		final Timer SendDataTimer = new Timer(); // 每次调用各用自己的定时器
		final TimerTask TimeoutTask = new TimerTask() {
			@Override
			public void run() { // 超时
				SendDataTimer.cancel();
				if (null != Rsp) {
					Rsp.OnRecvData(ERR_TIMEOUT, null, null);
				}
			}
		};
		// The timeout is armed before the request is sent, so a reply cannot arrive before the
		// timer task exists.
		SendDataTimer.schedule(TimeoutTask, 15000);
		List<TlvItem> ParamList = new ArrayList<TlvItem>();
		{// 命令
			TlvItem TlvItem = new TlvItem();
			TlvItem.Tag = TAG_CMD;
			TlvItem.Value = new byte[1];
			TlvItem.Value[0] = CMD_SEND_DATA;

			ParamList.add(TlvItem);
		}
		{// UID
			TlvItem TlvItem = new TlvItem();
			TlvItem.Tag = TAG_433M_DEV_UID;
			// ToUid is a hex string converted to raw bytes for the TAG_433M_DEV_UID item.
			TlvItem.Value = LSIotApi.HexStringToBytes(ToUid);

			ParamList.add(TlvItem);
		}
		{// 数据
			TlvItem TlvItem = new TlvItem();
			TlvItem.Tag = TAG_DATA_RELAY;
			TlvItem.Value = Data;

			ParamList.add(TlvItem);
		}
		// DataExchange's ErrCode is not examined here; only the command byte of each response
		// decides what happens.
		return mLSIotApi.DataExchange(FromUid, ParamList, new LSIotApi.DataExchangeRsp() {
			@Override
			public void OnResult(String DevUid, int ErrCode, List<TlvItem> RspParamList) {
				if (null != Rsp) {
					TlvItem CmdItem = Tlv.GetTlvItem(RspParamList, TAG_CMD);
					if (null == CmdItem) {
						Log.d("TAG", "找不到命令");
						return;
					}
					// A CMD_SEND_DATA response leaves the timer running, so the caller keeps
					// waiting for the lock's own data or the timeout.
					if (CMD_SEND_DATA == CmdItem.Value[0]) { // 忽略
					} else if (CMD_RECV_DATA == CmdItem.Value[0]) { // 设备发来数据
						if (TimeoutTask.cancel()) { // 超时之后或重复的回复不再回调
							// Cancelling the Timer stops its background thread once the reply has
							// won; the timeout task does the same when it fires first.
							SendDataTimer.cancel();
							Rsp.OnRecvData(0, DevUid, RspParamList);
						}
					}
				}
			}
		}, 15000);
	}

	/**
	 * Extracts the relayed lock payload and strips its first byte through CanboParsePacektProcess;
	 * returns null when the response has no TAG_DATA_RELAY item, which callers report as
	 * ERR_DATA_FORMAT.
	 */
	byte[] DefaultRecvDataRspProcess(String LockUid, List<TlvItem> ParamList) {
		TlvItem Uid = Tlv.GetTlvItem(ParamList, TAG_433M_DEV_UID);
		TlvItem Data = Tlv.GetTlvItem(ParamList, TAG_DATA_RELAY);
		if (null != Data) {
			Log.d("TAG", "收到锁发送的数据:" + LSIotApi.BytesToHexString(Data.Value));
			return CanboParsePacektProcess(LockUid, LSIotApi.BytesToHexString(Data.Value), Data.Value);
		} else {
			return null;
		}
	}

	public interface DelAssocDevRsp {
		void OnResult(String Uid, int ErrCode);
	}

	/**
	 * Asks the gateway Uid to drop the associated device UidToDel, given as a hex string, and
	 * reports the response's status byte.
	 */
	public int DelAssocDev(String Uid, String UidToDel, final DelAssocDevRsp Rsp) {
		List<TlvItem> ParamList = new ArrayList<TlvItem>();
		{// 命令
			TlvItem TlvItem = new TlvItem();
			TlvItem.Tag = TAG_CMD;
			TlvItem.Value = new byte[1];
			TlvItem.Value[0] = CMD_DEL_ASSOC_DEV;

			ParamList.add(TlvItem);
		}
		{// UID
			TlvItem TlvItem = new TlvItem();
			TlvItem.Tag = TAG_433M_DEV_UID;
			TlvItem.Value = LSIotApi.HexStringToBytes(UidToDel);

			ParamList.add(TlvItem);
		}
		return mLSIotApi.DataExchange(Uid, ParamList, new LSIotApi.DataExchangeRsp() { // 请求网络发送消息到指定设备

					@Override
					public void OnResult(String DevUid, int ErrCode, List<TlvItem> RspParamList) {
						if (null != Rsp && null != Rsp) {
							Rsp.OnResult(DevUid, Tlv.GetTlvItem(RspParamList,
									TAG_STATUS).Value[0]);
						}
					}
				}, 10000);
	}

	/**
	 * Returns Data without its first byte, for example {0x55, 0x00, 0x01} becomes {0x00, 0x01};
	 * Data must be at least one byte long, otherwise the array size is negative.
	 */
	byte[] CanboParsePacektProcess(String ToUid, String CMD, byte[] Data) {
		byte[] RevData = new byte[Data.length - 1];
		System.arraycopy(Data, 1, RevData, 0, Data.length - 1);
		return RevData;
	}

	public interface CanboUnLockRsp { // 开锁
		void OnResult(int ErrCode);
	}

	/**
	 * Builds the frame 0xFF 0x20, the password length and the password bytes, then relays it with
	 * SendData; returns 0 at once and reports through Rsp.
	 */
	public int CanboUnLock(String FromUid, String ToUid, String LockPwd, final CanboUnLockRsp Rsp) {
		// The length byte and the buffer size both come from the character count, so each
		// character is expected to encode as one byte; a length above 255 wraps in the single
		// length byte.
		byte[] SendData = new byte[3 + LockPwd.length()];
		SendData[0] = (byte) 0xFF; // CMD
		SendData[1] = (byte) 0x20; // CMD
		SendData[2] = (byte) (LockPwd.length()); // Lenth
		System.arraycopy(LockPwd.getBytes(), 0, SendData, 3, LockPwd.length());

		SendData(FromUid, ToUid, SendData, new SendDataRsp() {
			@Override
			public void OnRecvData(int ErrCode, String FromUid, List<TlvItem> RspParamList) {
				if (null != Rsp) {
					if (ErrCode == SUCCESS) {
						// 解析数据
						byte[] packet = DefaultRecvDataRspProcess(FromUid,
								RspParamList);
						if (packet == null) {
							Rsp.OnResult(ERR_DATA_FORMAT);
						} else {
							Log.d("TAG", "成功收到开锁响应:"
									+ LSIotApi.BytesToHexString(packet));
							// After the first byte is stripped, index 1 of the remaining payload
							// is the lock's result, read as unsigned 0 to 255; a payload shorter
							// than two bytes throws here.
							Rsp.OnResult(packet[1] & 0xFF);
						}
					} else {
						Rsp.OnResult(ErrCode);
					}
				}
			}
		});

		return 0;
	}

	/**
	 * Derives a numeric guest password from a 6-byte admin id, at least 5 time bytes and a
	 * validity byte, by scattering bits with GetRealTime and subtracting the result from 99999999.
	 */
	public long GuestPasswordEncrypt(byte[] AdminId, byte[] Time, byte valper) {
		Log.d("TAG", "AdminId=" + LSIotApi.BytesToHexString(AdminId) + " Time="
				+ LSIotApi.BytesToHexString(Time) + " valper=" + valper);
		long dwPasswdEncrypt = 99999999;
		// The six id bytes are folded decimal-style: ((((a0*10 + a1)*10 + a2)*10 + a3)*10 + a4)*10
		// + a5, so {1,2,3,4,5,6} gives 123456; byte values above 9 carry into the higher digits.
		long dwPasswd_Encrypt = (AdminId[0] & 0xff) * 10;
		dwPasswd_Encrypt = (dwPasswd_Encrypt + (AdminId[1] & 0xff)) * 10;
		dwPasswd_Encrypt = (dwPasswd_Encrypt + (AdminId[2] & 0xff)) * 10;
		dwPasswd_Encrypt = (dwPasswd_Encrypt + (AdminId[3] & 0xff)) * 10;
		dwPasswd_Encrypt = (dwPasswd_Encrypt + (AdminId[4] & 0xff)) * 10;

		dwPasswd_Encrypt = dwPasswd_Encrypt + (AdminId[5] & 0xff);
		long dwOldPasswd_Encrypt = dwPasswd_Encrypt;
		long init_const = 0;
		long check_Sum = 0;
		{
			// Time bytes are signed, so the first two are summed as signed values before their
			// bits are scattered.
			long dwTime = Time[0] + Time[1];
			long TIME_PART0_MASK = 0x88114;
			dwTime = GetRealTime(init_const, (int) dwTime, (int) TIME_PART0_MASK);
			dwTime = GetRealTime(dwTime, Time[2], 0x244880);
			dwTime = GetRealTime(dwTime, Time[3], 0x401242);
			dwTime = GetRealTime(dwTime, Time[4], 0x822029);
			// get valper
			dwTime = GetRealTime(dwTime, valper, 0x110400);
			int count = 0;
			// check sum
			check_Sum = (dwOldPasswd_Encrypt & 0x000f)
					+ ((dwOldPasswd_Encrypt >> 4) & 0x000f);
			check_Sum += ((dwOldPasswd_Encrypt >> 8) & 0x000f);
			check_Sum += ((dwOldPasswd_Encrypt >> 12) & 0x000f);
			check_Sum += ((dwOldPasswd_Encrypt >> 16) & 0x000f);
			// Adds the five low nibbles of the folded id and keeps the low nibble at bits 20 to
			// 23; for 123456 (0x1E240) the nibbles 0+4+2+14+1 = 21, so the low nibble 5 becomes
			// 0x500000.
			check_Sum = ((check_Sum & 0x000f) << 20);
			// The scattered bits are XORed with the folded id plus that checksum.
			dwTime = dwTime ^ (dwOldPasswd_Encrypt + check_Sum);

			// count bit 0
			check_Sum = dwTime;
			// Counts zero bits among the low 24 bits of the mixed value, and only the low two bits
			// of that count are kept.
			for (byte i = 0; i < 24; i++) {
				if (0 == (check_Sum & 0x01)) {
					count++;
				}
				check_Sum >>= 1;
			}
			count = (count & 0x0003);
			// Dividing by 4096 and multiplying by 8192 shifts bits 12 and up one place left and
			// leaves bit 12 clear; bit 1 of the count then fills it, for example 5000 becomes
			// 9096, plus 4096 if that bit is set.
			dwTime = (dwTime / 4096) * 8192 + dwTime % 4096;
			if (((count >> 1) & 0x01) != 0) {
				dwTime += 4096;
			}
			// Same insertion at bit 6: bits 6 and up move one place, and bit 0 of the count fills
			// the gap.
			dwTime = (dwTime / 64) * 128 + dwTime % 64;
			if ((count & 0x01) != 0) {
				dwTime = dwTime + 64;
			}
			// The final value is 99999999 minus the mixed number.
			dwPasswdEncrypt = dwPasswdEncrypt - dwTime;
		}
		return dwPasswdEncrypt;
	}

	int DlSetTempPwd(String FromUid, String ToUid, String AdminPwd,
			String TmpPwd, final SetTempPwdRsp Rsp) {
		return 0;
	}

	public interface SetTempPwdRsp {
		void OnResult(int ErrCode);
	}

	public interface CanboSyncTimeRsp {
		void OnResult(int ErrCode);
	}

	/**
	 * Sends the frame 0xFF 0x24 followed by the first six Time bytes, so Time needs at least 6
	 * entries; the result is read the same way as in CanboUnLock.
	 */
	public int CanboSyncTime(String FromUid, String ToUid, byte[] Time,
			final CanboSyncTimeRsp Rsp) {
		byte[] SendData = new byte[8];
		SendData[0] = (byte) 0xFF; // CMD
		SendData[1] = (byte) 0x24; // CMD
		System.arraycopy(Time, 0, SendData, 2, 6);

		SendData(FromUid, ToUid, SendData, new SendDataRsp() {
			@Override
			public void OnRecvData(int ErrCode, String FromUid, List<TlvItem> RspParamList) {
				if (null != Rsp) {
					if (ErrCode == SUCCESS) {
						// 解析数据
						byte[] packet = DefaultRecvDataRspProcess(FromUid,
								RspParamList);
						if (packet == null) {
							Rsp.OnResult(ERR_DATA_FORMAT);
						} else {
							Log.d("TAG", "成功收到设置时间响应:"
									+ LSIotApi.BytesToHexString(packet));
							Rsp.OnResult(packet[1] & 0xFF);
						}
					} else {
						Rsp.OnResult(ErrCode);
					}
				}
			}
		});

		return 0;
	}

	public interface GetLogRsp {
		void OnResult(int ErrCode);
	}

	int GetLog(String FromUid, String ToUid, int Year, int Mon,
			final GetLogRsp Rsp) {
		return 0;
	}

	/**
	 * Eight bytes from the lock's last Nz reply, filled by NzParsePacektProcess and mixed into the
	 * MAC by BuildPacketEnc, so a reply must be parsed before that value means anything.
	 */
	byte[] mRandLock = new byte[8];
	/**
	 * Replaced on every BuildPacket or BuildPacketEnc call and read back by ParsePacket, so it
	 * only matches the most recent outgoing packet.
	 */
	byte[] mRandApp = new byte[8];
	byte[] mKey = new byte[16];
	/**
	 * Eight bytes from java.util.Random, each nextInt(256) value narrowed to a byte.
	 */
	byte[] GenRand() {
		byte[] Rand = new byte[8];
		Random dm = new Random();
		for (int i = 0; i < 8; i++) {
			Rand[i] = (byte) dm.nextInt(256);
		}
		return Rand;
	}
	/**
	 * Returns packet, then the first 8 key bytes (copied over the fresh random value, which also
	 * leaves mRandApp holding them), then 8 zero bytes; key needs at least 8 bytes.
	 */
	byte[] BuildPacket(byte[] packet, byte[] key) {
		mRandApp = GenRand();
		System.arraycopy(key, 0, mRandApp, 0, 8);
		byte[] input = new byte[8 + packet.length + 8];
		System.arraycopy(mRandLock, 0, input, 0, mRandLock.length);
		System.arraycopy(packet, 0, input, mRandLock.length, packet.length);
		System.arraycopy(mRandApp, 0, input, mRandLock.length + packet.length,
				mRandApp.length);
		byte[] result = new byte[8];
		byte[] mac = new byte[8 + packet.length + 8];
		System.arraycopy(packet, 0, mac, 0, packet.length);  //将包拷贝过来
		System.arraycopy(mRandApp, 0, mac, packet.length, 8);  //将随机数拷贝过来
		System.arraycopy(result, 0, mac, packet.length + mRandApp.length, 8); //填充固定8个字节
		return mac;
	}

	/**
	 * Computes a MAC over mRandLock, packet and a new mRandApp, and sends packet, mRandApp and the
	 * first 8 MAC bytes; mRandLock is covered by the MAC without being sent.
	 */
	byte[] BuildPacketEnc(byte[] packet, byte[] key) {
		mRandApp = GenRand();
		byte[] input = new byte[8 + packet.length + 8];
		System.arraycopy(mRandLock, 0, input, 0, mRandLock.length);
		System.arraycopy(packet, 0, input, mRandLock.length, packet.length);
		System.arraycopy(mRandApp, 0, input, mRandLock.length + packet.length,
				mRandApp.length);
		byte[] mac = NzGenMac(input, 0, input.length, key);
		byte[] buf = new byte[8 + packet.length + 8];
		System.arraycopy(packet, 0, buf, 0, packet.length);  //将包拷贝过来
		System.arraycopy(mRandApp, 0, buf, packet.length, 8);  //将随机数拷贝过来
		System.arraycopy(mac, 0, buf, packet.length + mRandApp.length, 8); //填充MAC
		return buf;
	}
	
	/**
	 * Checks a reply against the last mRandApp: the MAC is computed over mRandApp followed by the
	 * packet minus its last 8 bytes and compared with those 8 bytes; the packet must hold at least
	 * 8 bytes.
	 */
	boolean ParsePacket(byte[] packet, byte[] key) {
		byte[] result = new byte[packet.length];
		System.arraycopy(mRandApp, 0, result, 0, mRandApp.length);
		System.arraycopy(packet, 0, result, mRandApp.length, packet.length
				- mRandApp.length);
		byte[] mac = NzGenMac(result, 0, result.length, key);
		for (int i = 0; i < 8; i++) {
			if (mac[i] != packet[packet.length - 8 + i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns len bytes with out[i] = IV[ivoff+i] ^ input[inoff+i]; as XOR commutes, NzGenMac can
	 * pass either array as IV.
	 */
	byte[] Xor(byte[] IV, int ivoff, byte[] input, int inoff, int len) {
		byte[] out = new byte[len];
		for (int i = 0; i < len; i++) {
			out[i] = (byte) (IV[ivoff + i] ^ input[inoff + i]);
		}
		return out;
	}

	/**
	 * A CBC-style MAC: zero IV, each 8-byte block XORed in and encrypted with Des.Encrypt, then
	 * one more encryption of the final value; if an encryption throws, the trace is printed and
	 * the previous value is kept.
	 */
	byte[] NzGenMac(byte[] input, int inoff, int len, byte[] key) {
		byte[] pad = { (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		// Padding always adds 1 to 8 bytes, 0x80 followed by zeros: 11 bytes become 16 with 0x80
		// at index 11, and 16 bytes become 24 with a full pad block.
		byte[] paddedText = new byte[((8 - (len % 8)) + len)];
		System.arraycopy(input, inoff, paddedText, 0, len);
		System.arraycopy(pad, 0, paddedText, len, paddedText.length - len);
		byte[] DES_IV = new byte[8];
		for (int i = 0; i < 8; i++) {
			DES_IV[i] = (byte) (0x00);
		}
		for (int i = 0; i < paddedText.length / 8; i++) {
			DES_IV = Xor(paddedText, i * 8, DES_IV, 0, 8);
			try {
				DES_IV = Des.Encrypt(DES_IV, key);
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}
		}
		try {
			DES_IV = Des.Encrypt(DES_IV, key);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return DES_IV;
	}
	
	/**
	 * Frames a payload as a 2-byte command, 4-byte Seq and 2-byte length, all big-endian, then the
	 * payload and a 2-byte checksum; only 0xEF01 and 0xEF02 are built, and any other CMD returns
	 * null.
	 */
	byte[] NzBuildPacket(int CMD, int Seq, byte[] Payload) {
		byte[] Packet = null;
		int nCheckSum = 0;
		switch (CMD) {
		case 0xEF01:
			Packet = new byte[8 + Payload.length + 2];
			Packet[0] = (byte)((CMD >> 8) & 0xFF);  // CMD
			Packet[1] = (byte)((CMD >> 0) & 0xFF);  
			
			// Callers pass -1, which is written as FF FF FF FF.
			Packet[2] = (byte)((Seq >> 24) & 0xFF); // Seq
			Packet[3] = (byte)((Seq >> 16) & 0xFF);
			Packet[4] = (byte)((Seq >> 8) & 0xFF);
			Packet[5] = (byte)((Seq >> 0) & 0xFF);
			
			Packet[6] = (byte)((Payload.length >> 8) & 0xFF); // Payload Length
			Packet[7] = (byte)((Payload.length >> 0) & 0xFF);
			
			System.arraycopy(Payload, 0, Packet, 8, Payload.length); //拷贝载荷
			
			// Check Sum
			nCheckSum = 0;
			// The checksum is the unsigned sum of the payload bytes cut to 16 bits; {0x08, 0xFF}
			// sums to 0x0107 and is written as 01 07.
			for (int i = 0; i < Payload.length; i++) {
				nCheckSum += (0x00 | Payload[i])&0xFF; 
			}
			Packet[Packet.length-2] = (byte)((nCheckSum >> 8) & 0xFF);
			Packet[Packet.length-1] = (byte)((nCheckSum >> 0) & 0xFF);
			
			break;
		case 0xEF02:
			Packet = new byte[8 + Payload.length + 2];
			Packet[0] = (byte)((CMD >> 8) & 0xFF);  // CMD
			Packet[1] = (byte)((CMD >> 0) & 0xFF);  
			
			Packet[2] = (byte)((Seq >> 24) & 0xFF);   // Seq
			Packet[3] = (byte)((Seq >> 16) & 0xFF);
			Packet[4] = (byte)((Seq >> 8) & 0xFF);
			Packet[5] = (byte)((Seq >> 0) & 0xFF);
			
			Packet[6] = (byte)((Payload.length >> 8) & 0xFF); // Payload Length   > 256 时，高位放在前，低位放在后
			Packet[7] = (byte)((Payload.length >> 0) & 0xFF);
			
			System.arraycopy(Payload, 0, Packet, 8, Payload.length); //拷贝载荷
			
			// Check Sum
			nCheckSum = 0;
			for (int i = 0; i < Payload.length; i++) {
				nCheckSum += (0x00 | Payload[i])&0xFF; 
			}
			Packet[Packet.length-2] = (byte)((nCheckSum >> 8) & 0xFF);
			Packet[Packet.length-1] = (byte)((nCheckSum >> 0) & 0xFF);
			
			break;
		}
		return Packet;
	}
	
	/**
	 * Checks and unwraps a frame made in the NzBuildPacket layout; a short frame or a length field
	 * that disagrees with the size returns null.
	 */
	byte[] NzParsePacektProcess(String ToUid, String CMD, byte[] Data) {
		int nCMD = 0, nPayloadLen = 0, nCheckSum = 0;
		byte[] Payload = null;
		
		if (Data == null || Data.length < 10) {
			Log.d("TAG", "错误，返回的数据太短了");
			return null;
		}
		// The length field is big-endian: bytes 00 14 mean a 20-byte payload, so the whole frame
		// must be exactly 30 bytes.
		nPayloadLen = (Data[6] & 0xFF) * 256 + (Data[7] & 0xFF);
		if ((nPayloadLen + 10) != Data.length) {
			Log.d("TAG", "包格式不对 长度冲突 nPayloadLen+10=" + (nPayloadLen + 10)
					+ " Data.len=" + Data.length);
			return null;
		}
		// Check Sum
		nCheckSum = 0;
		for (int i = 0; i < nPayloadLen; i++) {
			nCheckSum += (0x00 | Data[i + 8]) & 0xFF; 
		}
		nCheckSum = nCheckSum & 0xFFFF;
		if (nCheckSum != (Data[Data.length - 2] & 0xFF) * 256  + (Data[Data.length - 1] & 0XFF)) {
			Log.d("TAG",
					"校验和不对 " + String.format("正确的CheckSum=%04X", nCheckSum));
		}
		
		Payload = new byte[nPayloadLen];
		System.arraycopy(Data, 8, Payload, 0, nPayloadLen);
		// Rebuilds the 16-bit command from the first two bytes, masking each so a negative byte
		// does not spread sign bits.
		nCMD = (0x0000|(0x00FF & Data[0]))<<8 | (0x0000|(0x00FF & Data[1]));
		switch (nCMD) {
		case 0xEF01:{
			// Stores the 8 bytes that start 16 bytes before the payload's end as the lock's random
			// value, for example bytes 4 to 11 of a 20-byte payload; a payload shorter than 16
			// bytes throws here.
			System.arraycopy(Payload , Payload.length - 16, mRandLock, 0, 8);  
			return Payload;
		}
		case 0xEF02:{
			System.arraycopy(Payload , Payload.length - 16, mRandLock, 0, 8);  
			return Payload;
		}
		}
		return null;
	}

	public interface NzAddTempPwdRsp {
		void OnResult(int ErrCode);
	}

	/**
	 * Builds and sends the add-temporary-password command from the fields stored by
	 * SetNzTempPwdArgs, copying them into locals first; meant to be called through the
	 * synchronized overload that sets those fields.
	 */
	public int NzAddTempPwd( final NzAddTempPwdRsp Rsp) {
		String mGwUid = this.mGwUid;
		String mLockUid = this.mLockUid;
		String mStrPwd = this.mStrPwd;
		String mStrTmpPwd = this.mStrTmpPwd;
		byte mValidType = this.mValidType;
		byte[] mValidTime = this.mValidTime;

		// The admin password becomes 8 BCD bytes: "1234567" pads to "1234567000000000", which
		// encodes as 12 34 56 70 00 00 00 00; bytes 4 to 7 become FF and the odd length turns byte
		// 3 into 7F, giving 12 34 56 7F FF FF FF FF; over 16 digits is cut to 16.
		int nPasswordLen = mStrPwd.length();
		String strTmp = mStrPwd + "0000000000000000";
		strTmp = strTmp.substring(0, 16);
		byte[] Pwd = Str2Bcd(strTmp);
		if(nPasswordLen > 16) nPasswordLen = 16;
		for (int i = (nPasswordLen + 1) / 2; i < 8; i++) {
			Pwd[i] = (byte) 0xFF;
		}
		if(nPasswordLen % 2 != 0) {
			Pwd[nPasswordLen / 2] |= 0x0F;
		}
		
		// The temporary password uses the same rule in 4 bytes: "1234" gives 12 34 FF FF, and
		// "123" gives 12 3F FF FF.
		int len0 = mStrTmpPwd.length();
		String strTmp1 = mStrTmpPwd + "00000000";
		strTmp1 = strTmp1.substring(0, 8);
		byte[] TmpPwd = Str2Bcd(strTmp1);
		if(len0 > 8) len0 = 8;
		for(int i = (len0 + 1) / 2; i < 4; i++) {
			TmpPwd[i] = (byte)0xFF;
		}
		if(len0 % 2 != 0) {
			TmpPwd[len0 / 2] |= 0x0F;
		}
		
		// Layout: 0x08, the four password bytes, the validity type at index 5 and the validity
		// time from index 6, so mValidTime may hold at most 10 bytes.
		byte[] tmpAdd = new byte[16];
		tmpAdd[0] = (byte) 0x08;
		System.arraycopy(TmpPwd, 0, tmpAdd, 1, TmpPwd.length);
		tmpAdd[5] = mValidType;
		System.arraycopy(mValidTime, 0, tmpAdd, 6, mValidTime.length);
		
		SendData(mGwUid, mLockUid, NzBuildPacket(0xEF02, -1, BuildPacket(tmpAdd, Pwd)), new SendDataRsp() {
            @Override
            public void OnRecvData(int ErrCode, String FromUid, List<TlvItem> RspParamList) {
                if (null != Rsp) {
                    if (ErrCode == SUCCESS) {
                        // 解析数据
                        byte[] packet = DefaultRecvDataRspProcess(FromUid, RspParamList);
                        if (packet == null) {
                            Rsp.OnResult(ERR_DATA_FORMAT);
                        } else {
                            // The first byte left after stripping is the result; it is not masked,
                            // so values of 0x80 and above arrive negative.
                            Rsp.OnResult(packet[0]);
                        }
                    } else {
                        Rsp.OnResult(ErrCode);
                    }
                }
            }
        });
	     return 0;
	}

	/** 保存Nz命令的目标和管理密码, 重发时用同一组参数 */
	private void SetNzTarget(String GwUid, String LockUid, String AdminPwd) {
		this.mGwUid = GwUid;
		this.mLockUid = LockUid;
		this.mStrPwd = AdminPwd;
	}

	/**
	 * Stores everything the no-argument NzAddTempPwd and NzAddTempPwdEnc read, so these setters
	 * must run right before that call under the object's lock.
	 */
	private void SetNzTempPwdArgs(String GwUid, String LockUid, String AdminPwd,
			String TmpPwd, byte ValidType, byte[] validTime) {
		SetNzTarget(GwUid, LockUid, AdminPwd);
		this.mStrTmpPwd = TmpPwd;
		this.mValidType = ValidType;
		this.mValidTime = validTime;
	}

	/**
	 * Fills the fields read by the no-argument NzSetLockParam and NzSetLockParamEnc.
	 */
	private void SetNzLockParamArgs(String GwUid, String LockUid, String AdminPwd, byte Sound, byte Lan,
			byte param, byte[] Time) {
		SetNzTarget(GwUid, LockUid, AdminPwd);
		this.mSound = Sound;
		this.mLan = Lan;
		this.mParam = param;
		this.mTime = Time;
	}

	/**
	 * Holding the instance monitor keeps another Nz call from overwriting the shared fields
	 * between storing them and their copy into locals; the result arrives later through Rsp.
	 */
	public synchronized int NzAddTempPwd(String GwUid, String LockUid, String AdminPwd,
			String TmpPwd, byte ValidType, byte[] validTime,
			 final NzAddTempPwdRsp Rsp) {
		SetNzTempPwdArgs(GwUid, LockUid, AdminPwd, TmpPwd, ValidType, validTime);
		NzAddTempPwd(new NzAddTempPwdRsp() {
		    @Override
		    public void OnResult(int ErrCode) {
		    	if (ErrCode != 1) {
		    		if(Rsp!=null){
		    			Rsp.OnResult(ErrCode);
		    		}
		    	} else synchronized (DoorLockApi.this) { // 返回1时用本次命令的参数重发一次
		    		SetNzTempPwdArgs(GwUid, LockUid, AdminPwd, TmpPwd, ValidType, validTime);
		    		NzAddTempPwd(new NzAddTempPwdRsp() {
						    @Override
						    public void OnResult(int ErrCode) {
						    	if(Rsp!=null){
			    					Rsp.OnResult(ErrCode);
			    				}
						    }
				    });
		    	}
		    }
		});
		return 0;
	}

	/**
	 * Same arguments as NzAddTempPwd, but the first 8 data bytes are DES-encrypted with the admin
	 * password and the frame carries a MAC from BuildPacketEnc.
	 */
	public int NzAddTempPwdEnc( final NzAddTempPwdRsp Rsp) {
		String mGwUid = this.mGwUid;
		String mLockUid = this.mLockUid;
		String mStrPwd = this.mStrPwd;
		String mStrTmpPwd = this.mStrTmpPwd;
		byte mValidType = this.mValidType;
		byte[] mValidTime = this.mValidTime;

		int nPasswordLen = mStrPwd.length();
		String strTmp = mStrPwd + "0000000000000000";
		strTmp = strTmp.substring(0, 16);
		byte[] Pwd = Str2Bcd(strTmp);
		if(nPasswordLen > 16) nPasswordLen = 16;
		for (int i = (nPasswordLen + 1) / 2; i < 8; i++) {
			Pwd[i] = (byte) 0xFF;
		}
		if(nPasswordLen % 2 != 0) {
			Pwd[nPasswordLen / 2] |= 0x0F;
		}
		
		int len0 = mStrTmpPwd.length();
		String strTmp1 = mStrTmpPwd + "00000000";
		strTmp1 = strTmp1.substring(0, 8);
		byte[] TmpPwd = Str2Bcd(strTmp1);
		if(len0 > 8) len0 = 8;
		for(int i = (len0 + 1) / 2; i < 4; i++) {
			TmpPwd[i] = (byte)0xFF;
		}
		if(len0 % 2 != 0) {
			TmpPwd[len0 / 2] |= 0x0F;
		}
		
		// tmpDec holds four password bytes, the type at index 4 and at most 11 time bytes; the
		// frame is 0x08, 8 bytes of Des.Encrypt output, then tmpDec bytes 8 to 15 in plain form.
		byte[] tmpAdd = new byte[17];
		tmpAdd[0] = (byte) 0x08;
		byte[] tmpDec = new byte[16];
		System.arraycopy(TmpPwd, 0, tmpDec, 0, TmpPwd.length);
		tmpDec[4] = mValidType;
		System.arraycopy(mValidTime, 0, tmpDec, 5, mValidTime.length);
		try {
			// If encryption throws, tmpAdd keeps only 0x08 followed by zeros and is still sent.
			byte[] tmp = Des.Encrypt(tmpDec, Pwd);
			
			System.arraycopy(tmp, 0, tmpAdd, 1, 8);
			System.arraycopy(tmpDec, 8, tmpAdd, 9, 8);
			Log.d("TAG", "加密后:"+LSIotApi.BytesToHexString(tmp));
			Log.d("TAG", "CMD:" + LSIotApi.BytesToHexString(tmpAdd));
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		SendData(mGwUid, mLockUid, NzBuildPacket(0xEF02, -1, BuildPacketEnc(tmpAdd, Pwd)), new SendDataRsp() {
            @Override
            public void OnRecvData(int ErrCode, String FromUid, List<TlvItem> RspParamList) {
                if (null != Rsp) {
                    if (ErrCode == SUCCESS) {
                        // 解析数据
                        byte[] packet = DefaultRecvDataRspProcess(FromUid, RspParamList);
                        if (packet == null) {
                            Rsp.OnResult(ERR_DATA_FORMAT);
                        } else {
                            Rsp.OnResult(packet[0]);
                        }
                    } else {
                        Rsp.OnResult(ErrCode);
                    }
                }
            }
        });
	     return 0;
	}

	/**
	 * Synchronized wrapper for the encrypted variant, with the same store, send and
	 * resend-once-on-1 flow as NzAddTempPwd.
	 */
	public synchronized int NzAddTempPwdEnc(String GwUid, String LockUid, String AdminPwd,
			String TmpPwd, byte ValidType, byte[] validTime,
			 final NzAddTempPwdRsp Rsp) {
		SetNzTempPwdArgs(GwUid, LockUid, AdminPwd, TmpPwd, ValidType, validTime);
		NzAddTempPwdEnc(new NzAddTempPwdRsp() {
		    @Override
		    public void OnResult(int ErrCode) {
		    	if (ErrCode != 1) {
		    		if(Rsp!=null){
		    			Rsp.OnResult(ErrCode);
		    		}
		    	} else synchronized (DoorLockApi.this) { // 返回1时用本次命令的参数重发一次
		    		SetNzTempPwdArgs(GwUid, LockUid, AdminPwd, TmpPwd, ValidType, validTime);
		    		NzAddTempPwdEnc(new NzAddTempPwdRsp() {
						    @Override
						    public void OnResult(int ErrCode) {
						    	if(Rsp!=null){
			    					Rsp.OnResult(ErrCode);
			    				}
						    }
				    });
		    	}
		    }
		});
		return 0;
	}

	public interface NzUnlockRsp {
		void OnResult(int ErrCode);
	}

	/**
	 * Sends the one-byte payload 0x0A, framed by BuildPacket with the BCD admin password, to the
	 * lock stored by SetNzTarget; the unsigned first payload byte is the result.
	 */
	public int NzUnlock(final NzUnlockRsp Rsp) {
		String mGwUid = this.mGwUid;
		String mLockUid = this.mLockUid;
		String mStrPwd = this.mStrPwd;

		int nPasswordLen = mStrPwd.length();
		String strTmp = mStrPwd + "0000000000000000";
		strTmp = strTmp.substring(0, 16);
		byte[] Pwd = Str2Bcd(strTmp);
		if(nPasswordLen > 16) nPasswordLen = 16;
		for (int i = (nPasswordLen + 1) / 2; i < 8; i++) {
			Pwd[i] = (byte) 0xFF;
		}
		if(nPasswordLen % 2 != 0) {
			Pwd[nPasswordLen / 2] |= 0x0F;
		}
		byte[] tmp = new byte[1];
		tmp[0] = 0x0A;
		SendData(mGwUid, mLockUid, NzBuildPacket(0xEF02, -1, BuildPacket(tmp,Pwd)), new SendDataRsp() {
            @Override
            public void OnRecvData(int ErrCode, String FromUid, List<TlvItem> RspParamList) {
                if (null != Rsp) {
                    if (ErrCode == SUCCESS) {
                        // 解析数据
                        byte[] packet = DefaultRecvDataRspProcess(FromUid, RspParamList);
                        if (packet == null) {
                            Rsp.OnResult(ERR_DATA_FORMAT);
                        } else {
                            Rsp.OnResult(packet[0] & 0xFF);
                        }
                    } else {
                        Rsp.OnResult(ErrCode);
                    }
                }
            }
        });
		return 0;
	}

	/**
	 * Stores the target and password, sends once, and on result 1 stores them again under the lock
	 * and resends; any other result goes straight to Rsp.
	 */
	public synchronized int NzUnlock(String GwUid, String LockUid, String AdminPwd, final NzUnlockRsp Rsp) {
		SetNzTarget(GwUid, LockUid, AdminPwd);
		NzUnlock(new NzUnlockRsp() {
		 @Override
		 public void OnResult(int ErrCode) {
			if (ErrCode != 1) {
				if(Rsp!=null){
					Rsp.OnResult(ErrCode);
				}
			} else synchronized (DoorLockApi.this) { // 返回1时用本次命令的参数重发一次
				SetNzTarget(GwUid, LockUid, AdminPwd);
				NzUnlock(new NzUnlockRsp() {
					    @Override
					    public void OnResult(int ErrCode) {
					    	if(Rsp!=null){
		    					Rsp.OnResult(ErrCode);
		    				}
					    }
			    });
			}
		    }
		});
		return 0;
	}

	/**
	 * Same 0x0A unlock payload as NzUnlock, but framed by BuildPacketEnc, so the MAC mixes in the
	 * lock's last random value from mRandLock.
	 */
	public int NzUnlockEnc(final NzUnlockRsp Rsp) {
		String mGwUid = this.mGwUid;
		String mLockUid = this.mLockUid;
		String mStrPwd = this.mStrPwd;

		int nPasswordLen = mStrPwd.length();
		String strTmp = mStrPwd + "0000000000000000";
		strTmp = strTmp.substring(0, 16);
		byte[] Pwd = Str2Bcd(strTmp);
		if(nPasswordLen > 16) nPasswordLen = 16;
		for (int i = (nPasswordLen + 1) / 2; i < 8; i++) {
			Pwd[i] = (byte) 0xFF;
		}
		if(nPasswordLen % 2 != 0) {
			Pwd[nPasswordLen / 2] |= 0x0F;
		}
		byte[] tmp = new byte[1];
		tmp[0] = 0x0A;
		SendData(mGwUid, mLockUid, NzBuildPacket(0xEF02, -1, BuildPacketEnc(tmp,Pwd)), new SendDataRsp() {
            @Override
            public void OnRecvData(int ErrCode, String FromUid, List<TlvItem> RspParamList) {
                if (null != Rsp) {
                    if (ErrCode == SUCCESS) {
                        // 解析数据
                        byte[] packet = DefaultRecvDataRspProcess(FromUid, RspParamList);
                        if (packet == null) {
                            Rsp.OnResult(ERR_DATA_FORMAT);
                        } else {
                            Rsp.OnResult(packet[0] & 0xFF);
                        }
                    } else {
                        Rsp.OnResult(ErrCode);
                    }
                }
            }
        });
		return 0;
	}

	/**
	 * Synchronized wrapper for NzUnlockEnc with the same resend-once-on-1 flow.
	 */
	public synchronized int NzUnlockEnc(String GwUid, String LockUid, String AdminPwd, final NzUnlockRsp Rsp) {
		SetNzTarget(GwUid, LockUid, AdminPwd);
		NzUnlockEnc(new NzUnlockRsp() {
		 @Override
		 public void OnResult(int ErrCode) {
			if (ErrCode != 1) {
				if(Rsp!=null){
					Rsp.OnResult(ErrCode);
				}
			} else synchronized (DoorLockApi.this) { // 返回1时用本次命令的参数重发一次
				SetNzTarget(GwUid, LockUid, AdminPwd);
				NzUnlockEnc(new NzUnlockRsp() {
					    @Override
					    public void OnResult(int ErrCode) {
					    	if(Rsp!=null){
		    					Rsp.OnResult(ErrCode);
		    				}
					    }
			    });
			}
		    }
		});
		return 0;
	}

	public interface NzSetLockParamRsp {
		void OnResult(int ErrCode);
	}

	/**
	 * Sends lock settings from the fields set by SetNzLockParamArgs; mTime must hold at least 6
	 * bytes.
	 */
	public int NzSetLockParam(final NzSetLockParamRsp Rsp) {
		String mGwUid = this.mGwUid;
		String mLockUid = this.mLockUid;
		String mStrPwd = this.mStrPwd;
		byte mSound = this.mSound;
		byte mLan = this.mLan;
		byte mParam = this.mParam;
		byte[] mTime = this.mTime;

		int nPasswordLen = mStrPwd.length();
		String strTmp = mStrPwd + "0000000000000000";
		strTmp = strTmp.substring(0, 16);
		byte[] Pwd = Str2Bcd(strTmp);
		if(nPasswordLen > 16) nPasswordLen = 16;
		for (int i = (nPasswordLen + 1) / 2; i < 8; i++) {
			Pwd[i] = (byte) 0xFF;
		}
		if(nPasswordLen % 2 != 0) {
			Pwd[nPasswordLen / 2] |= 0x0F;
		}
		// Layout: 0x09, sound, language, param, then six time bytes, 10 bytes in all.
		byte[] tmpAdd = new byte[10];
		tmpAdd[0] = (byte) 0x09;
		tmpAdd[1] = mSound;
		tmpAdd[2] = mLan;
		tmpAdd[3] = mParam;
		System.arraycopy(mTime, 0, tmpAdd, 4, 6);
		
		SendData(mGwUid, mLockUid, NzBuildPacket(0xEF02, -1, BuildPacketEnc(tmpAdd, Pwd)), new SendDataRsp() {
            @Override
            public void OnRecvData(int ErrCode, String FromUid, List<TlvItem> RspParamList) {
                if (null != Rsp) {
                    if (ErrCode == SUCCESS) {
                        // 解析数据
                        byte[] packet = DefaultRecvDataRspProcess(FromUid, RspParamList);
                        if (packet == null) {
                            Rsp.OnResult(ERR_DATA_FORMAT);
                        } else {
                            Rsp.OnResult(packet[0] & 0xFF);
                        }
                    } else {
                        Rsp.OnResult(ErrCode);
                    }
                }
            }
        });
		return 0;
	}

	/**
	 * Stores the settings and sends them; a result of 1 causes one resend with the same values,
	 * restored under the lock.
	 */
	public synchronized int NzSetLockParam(String GwUid, String LockUid, String AdminPwd, byte Sound, byte Lan,
			byte param, byte[] Time, final NzSetLockParamRsp Rsp) {
		SetNzLockParamArgs(GwUid, LockUid, AdminPwd, Sound, Lan, param, Time);
		NzSetLockParam(new NzSetLockParamRsp() {
		 @Override
		 public void OnResult(int ErrCode) {
			if (ErrCode != 1) {
				if(Rsp!=null){
					Rsp.OnResult(ErrCode);
				}
			} else synchronized (DoorLockApi.this) { // 返回1时用本次命令的参数重发一次
				SetNzLockParamArgs(GwUid, LockUid, AdminPwd, Sound, Lan, param, Time);
				NzSetLockParam(new NzSetLockParamRsp() {
					    @Override
					    public void OnResult(int ErrCode) {
					    	if(Rsp!=null){
		    					Rsp.OnResult(ErrCode);
		    				}
					    }
			    });
			}
		    }
		});
		return 0;
	}

	/**
	 * Builds the same 10-byte settings payload through BuildPacketEnc and reads the unsigned first
	 * reply byte as the result.
	 */
	public int NzSetLockParamEnc(final NzSetLockParamRsp Rsp) {
		String mGwUid = this.mGwUid;
		String mLockUid = this.mLockUid;
		String mStrPwd = this.mStrPwd;
		byte mSound = this.mSound;
		byte mLan = this.mLan;
		byte mParam = this.mParam;
		byte[] mTime = this.mTime;

		int nPasswordLen = mStrPwd.length();
		String strTmp = mStrPwd + "0000000000000000";
		strTmp = strTmp.substring(0, 16);
		byte[] Pwd = Str2Bcd(strTmp);
		if(nPasswordLen > 16) nPasswordLen = 16;
		for (int i = (nPasswordLen + 1) / 2; i < 8; i++) {
			Pwd[i] = (byte) 0xFF;
		}
		if(nPasswordLen % 2 != 0) {
			Pwd[nPasswordLen / 2] |= 0x0F;
		}
		byte[] tmpAdd = new byte[10];
		tmpAdd[0] = (byte) 0x09;
		tmpAdd[1] = mSound;
		tmpAdd[2] = mLan;
		tmpAdd[3] = mParam;
		System.arraycopy(mTime, 0, tmpAdd, 4, 6);
		
		SendData(mGwUid, mLockUid, NzBuildPacket(0xEF02, -1, BuildPacketEnc(tmpAdd, Pwd)), new SendDataRsp() {
            @Override
            public void OnRecvData(int ErrCode, String FromUid, List<TlvItem> RspParamList) {
                if (null != Rsp) {
                    if (ErrCode == SUCCESS) {
                        // 解析数据
                        byte[] packet = DefaultRecvDataRspProcess(FromUid, RspParamList);
                        if (packet == null) {
                            Rsp.OnResult(ERR_DATA_FORMAT);
                        } else {
                            Rsp.OnResult(packet[0] & 0xFF);
                        }
                    } else {
                        Rsp.OnResult(ErrCode);
                    }
                }
            }
        });
		return 0;
	}
	
	/**
	 * Synchronized wrapper for NzSetLockParamEnc with the same resend-once-on-1 flow.
	 */
	public synchronized int NzSetLockParamEnc(String GwUid, String LockUid, String AdminPwd, byte Sound, byte Lan,
			byte param, byte[] Time, final NzSetLockParamRsp Rsp) {
		SetNzLockParamArgs(GwUid, LockUid, AdminPwd, Sound, Lan, param, Time);
		NzSetLockParamEnc(new NzSetLockParamRsp() {
		 @Override
		 public void OnResult(int ErrCode) {
			if (ErrCode != 1) {
				if(Rsp!=null){
					Rsp.OnResult(ErrCode);
				}
			} else synchronized (DoorLockApi.this) { // 返回1时用本次命令的参数重发一次
				SetNzLockParamArgs(GwUid, LockUid, AdminPwd, Sound, Lan, param, Time);
				NzSetLockParamEnc(new NzSetLockParamRsp() {
					    @Override
					    public void OnResult(int ErrCode) {
					    	if(Rsp!=null){
		    					Rsp.OnResult(ErrCode);
		    				}
					    }
			    });
			}
		    }
		});
		return 0;
	}
	
	public interface GetRecordRsp {
		public void OnResult(int ErrCode, JSONObject RecordObject);
	}

	/**
	 * Posts Uid, Class, From and Len to the server's GetRecordEx endpoint on a new thread; Rsp is
	 * called on that thread with the reply's "Ret" value and the whole JSON.
	 */
	public void GetRecord(final String Uid, final int Class, final int From, final int Len,
			final GetRecordRsp Rsp) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("Uid", Uid));
				params.add(new BasicNameValuePair("Class", String.format("%d", Class)));
				params.add(new BasicNameValuePair("From", String.format("%d", From)));
				params.add(new BasicNameValuePair("Len", String.format("%d", Len)));
				// nvps is passed empty, so only params carries the form fields.
				String result = mHttpManager.HttpRequest(SmartLockUrl + "GetRecordEx", nvps, params);
				if (null != Rsp) {
					if (result != null) {
						try {
							JSONObject Response = new JSONObject(result);
							Rsp.OnResult(Response.getInt("Ret"), Response);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// A null reply, unparsable JSON or a missing "Ret" field all end up as
					// ERR_TIMEOUT with a null object.
					Rsp.OnResult(ERR_TIMEOUT, null);
				}
			}
		}).start();

	}

	/**
	 * Multi-lock form of GetRecord: the UIDs are joined into one field and From is sent as given.
	 */
	public void GetRecord(final List<String> UidList, final int Class, final String From,
			final GetRecordRsp Rsp) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each UID is followed by a semicolon, so ["a", "b"] becomes "a;b;" and an empty
				// list sends an empty string.
				String UidList_ = "";
				for (String Uid : UidList) {
					UidList_ = UidList_ + Uid + ";";
				}
				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("UidList", UidList_));
				params.add(new BasicNameValuePair("Class", String.format("%d", Class)));
				params.add(new BasicNameValuePair("From", From));
				String result = mHttpManager.HttpRequest(SmartLockUrl + "GetRecordEx", nvps, params);

				if (null != Rsp) {
					if (result != null) {
						try {
							JSONObject Response = new JSONObject(result);
							Rsp.OnResult(Response.getInt("Ret"), Response);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(ERR_TIMEOUT, null);
				}
			}
		}).start();
	}

	public interface GetInfoRsp {
		void OnResult(int ErrCode, JSONObject InfoObject);
	}

	/**
	 * Fetches one lock's details from the server's GetInfo endpoint on a new thread, with the same
	 * ERR_TIMEOUT fallback as GetRecord.
	 */
	public void GetInfo(final String Uid, final GetInfoRsp Rsp) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("Uid", Uid));
				String result = mHttpManager
						.HttpRequest(SmartLockUrl + "GetInfo", nvps, params);

				if (null != Rsp) {
					if (result != null) {
						try {
							JSONObject Response = new JSONObject(result);
							Rsp.OnResult(Response.getInt("Ret"), Response);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(ERR_TIMEOUT, null);
				}
			}
		}).start();
	}

	public interface GetOnlineStatusRsp {
		void OnResult(int ErrCode, JSONObject Status2Object);
	}

	/**
	 * Asks the server's GetOnlineStatus endpoint about the listed UIDs, joined as "a;b;", and
	 * reports like GetRecord.
	 */
	public void GetOnlineStatus(final List<String> UidList, final GetOnlineStatusRsp Rsp) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String UidList_ = "";
				for (String Uid : UidList) {
					UidList_ = UidList_ + Uid + ";";
				}
				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("UidList", UidList_));
				String result = mHttpManager.HttpRequest(SmartLockUrl + "GetOnlineStatus", nvps,
						params);

				if (null != Rsp) {
					if (result != null) {
						try {
							JSONObject Response = new JSONObject(result);
							Rsp.OnResult(Response.getInt("Ret"), Response);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Rsp.OnResult(ERR_TIMEOUT, null);
				}
			}
		}).start();
	}

	/**
	 * BCD转Str
	 * 
	 * @param bytes
	 * @return String
	 */
	public static String Bcd2Str(byte[] bytes) {
		// Each byte becomes its high then low nibble in decimal: {0x01, 0x23} gives "0123", and
		// the single leading "0" is dropped to give "123"; a nibble above 9 prints as two digits,
		// and at least one byte is required.
		StringBuffer temp = new StringBuffer(bytes.length * 2);

		for (int i = 0; i < bytes.length; i++) {
			temp.append((byte) ((bytes[i] & 0xf0) >>> 4));
			temp.append((byte) (bytes[i] & 0x0f));
		}
		return temp.toString().substring(0, 1)
				.equalsIgnoreCase("0") ? temp.toString().substring(1)
				: temp.toString();
	}

	/**
	 * 字符串转BCD
	 * 
	 * @param asc
	 * @return byte[]
	 */
	public static byte[] Str2Bcd(String asc) {
		// Pairs of characters become one byte; an odd-length string gains a leading "0", so "123"
		// encodes as 01 23, and an empty string gives an empty array.
		int len = asc.length();
		int mod = len % 2;
		if (mod != 0) {
			asc = "0" + asc;
			len = asc.length();
		}
		byte abt[] = new byte[len];
		if (len >= 2) {
			len = len / 2;
		}

		byte bbt[] = new byte[len];
		abt = asc.getBytes();
		int j, k;

		for (int p = 0; p < asc.length() / 2; p++) {
			if ((abt[2 * p] >= '0') && (abt[2 * p] <= '9')) {
				j = abt[2 * p] - '0';
			} else if ((abt[2 * p] >= 'a') && (abt[2 * p] <= 'z')) {
				j = abt[2 * p] - 'a' + 0x0a;
			} else {
				j = abt[2 * p] - 'A' + 0x0a;
			}
			if ((abt[2 * p + 1] >= '0') && (abt[2 * p + 1] <= '9')) {
				k = abt[2 * p + 1] - '0';
			} else if ((abt[2 * p + 1] >= 'a') && (abt[2 * p + 1] <= 'z')) {
				k = abt[2 * p + 1] - 'a' + 0x0a;
			} else {
				k = abt[2 * p + 1] - 'A' + 0x0a;
			}
			// High nibble from the first character, low from the second: "7f" gives 0x7F; letters
			// count from 10, so one past 'f' no longer fits in a nibble.
			int a = (j << 4) + k;
			byte b = (byte) a;
			bbt[p] = b;
		}
		return bbt;
	}

	// 从低位起，把b的各位依次放到掩码d中为1的位上，并或入a
	long GetRealTime(long a, int b, int d) {

		// Example: a = 0, b = 0b101, d = 0b11010; the mask bits at positions 1, 3 and 4 receive
		// b's bits 1, 0 and 1, so bits 1 and 4 are set and 18 is returned.
		for (byte i = 0; i < 32; i += 1) {
			if ((d & 0x0001) != 0) {
				if (1 == (b & 0x01)) {
					a |= (1L << i);
				}
				// b only shifts when a mask bit is used; a negative b keeps shifting in ones, so
				// every remaining mask bit gets set.
				b >>= 1;
			}
			d >>= 1;
		}
		return a;
	}

	public interface ScanDevRspHolder {
	}

	class DevCfg {
		int LoginCnt;
		String Pwd;
		String Uid;
		String User;
		byte[] Token = new byte[5];
	}

	public static class MsgGetSysInfoRsp {
		public String HWVer;
		public String Ip;
		public String Model;
		public int Port;
		public String SWVer;
		public String Uid;
	}

}
