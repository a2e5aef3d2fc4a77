/*
 * Lets the user generate and share a time-limited lock password for the door lock passed in the
 * launching intent. onCreate decodes the lock, wires the views and seeds the start time from the
 * clock, rounded down to a quarter hour. The date/time popup and the validity picker update the
 * shared fields mYear..mMin and mValidTimeIndex through their listeners. The generate button packs
 * those fields and the typed admin password into bytes for DoorLockApi.GuestPasswordEncrypt. It
 * also saves the start and validity text that the share button later sends through the system
 * share chooser.
 */
package com.zennevex.smartlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zennevex.activity.TimeUtils;
import com.zennevex.utils.EasyPickerView;
import com.daltenix.DeviceProto;
import com.daltenix.DoorLock.DoorLockApi;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DoorlockAddTempPwdActivity extends Activity implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

    TextView mTvTempPwd, mTvFrom;
    EditText mEtPwd;
    PopupWindow mPopupWindow;
    PopWinPwdKb mPopWinPwdKb;
    TextView mTvSelDateTitle;
    DatePicker mDatePicker;
    TimePicker mTimePicker;
    int mYear, mMonth, mDate, mHour, mMin;
    long mTimestampFrom;
    ArrayList<String> mDataList;
    int mValidTimeIndex = 0;
    EasyPickerView mEpvValidTime;
    DeviceProto.DoorLockDev mDoorLockDev = null;
    // The start and validity of the generated password, as its share text states them.
    String mTmpPwdValid;

    /**
     * Sends the lock as its protobuf bytes under "DoorLockByteArray", which GetIntent parses back.
     */
    public static Intent BuildIntent(Context context, DeviceProto.DoorLockDev dev) {
        Intent intent = new Intent(context, DoorlockAddTempPwdActivity.class);
        intent.putExtra("DoorLockByteArray", dev.toByteArray());
        return intent;
    }

    /**
     * If the extra is missing or fails to parse, mDoorLockDev stays null; nothing else in this
     * class reads it.
     */
    private void GetIntent() {
        byte[] doorLockBytes = this.getIntent().getByteArrayExtra("DoorLockByteArray");
        if(doorLockBytes != null) {
            try {
                mDoorLockDev = DeviceProto.DoorLockDev.parseFrom(doorLockBytes);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_doorlock_add_temp_pwd);
        GetIntent();
        ViewInit();

        Calendar calendar = Calendar.getInstance();
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        // Calendar months run 0-11, but the start time is kept and shown as 1-12.
        mMonth += 1;    // 0 - 11
        mDate = calendar.get(Calendar.DAY_OF_MONTH);
        mHour = calendar.get(Calendar.HOUR_OF_DAY);
        mMin = calendar.get(Calendar.MINUTE);

        // Overwritten at once by UpdateTime, which rebuilds the timestamp from the rounded fields.
        mTimestampFrom = TimeUtils.DateToTimestamp(calendar.getTime());

        UpdateTime();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // mPopupWindow is created in ViewInit during onCreate, so it exists by the time back can
        // be pressed.
        if(mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    void ViewInit() {
        this.findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        this.findViewById(R.id.BtnGenPwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strPwd = mEtPwd.getText().toString();
                // Only the length is checked here; the digit conversion below assumes exactly six
                // characters.
                if(6 != strPwd.length()) {
                    Toast.makeText(DoorlockAddTempPwdActivity.this, "请输入6位管理员密码", Toast.LENGTH_SHORT).show();
                    return;
                }

                // ASCII digits to numeric values
                byte adminPwd[] = strPwd.getBytes();
                for(int i=0; i<6; i++) {
                    // Subtracting 0x30 turns an ASCII digit into its value, so "123456" becomes
                    // {1,2,3,4,5,6}.
                    adminPwd[i] -= 0x30;
                }

                byte time[] = new byte[5];
                // The start is packed one byte per field with the year as an offset from 2000, so
                // year 2000 + n is sent as n.
                time[0] = (byte)(mYear - 2000);
                time[1] = (byte)mMonth;
                time[2] = (byte)mDate;
                time[3] = (byte)mHour;
                time[4] = (byte)mMin;

                // The validity code is the picker index plus one, so "15分" sends 1 and "24小时"
                // sends 7.
                long tmpPwd = DoorLockApi.getInstance().GuestPasswordEncrypt(adminPwd, time, (byte)(mValidTimeIndex + 1));
                mTvTempPwd.setText(String.format("%d", tmpPwd));
                // Captured now so that sharing reports the settings this password was made with,
                // even if the pickers change afterwards.
                mTmpPwdValid = ", 有效期:从" + mTvFrom.getText().toString() + "开始 共" + mDataList.get(mValidTimeIndex);
            }
        });

        mTvTempPwd = (TextView) findViewById(R.id.TvTempPwd);

        mEtPwd = (EditText) findViewById(R.id.EtPwd);

        // TIME
        mTvFrom = (TextView) findViewById(R.id.TvFrom);
        findViewById(R.id.LayoutFrom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Seeds the pickers from the current start, so the popup opens on the rounded
                // time. Date.getYear counts from 1900, and its 0-based month matches
                // DatePicker.init.
                Date date = TimeUtils.TimestampToDate(mTimestampFrom);
                // Passing this as listener makes every date change call onDateChanged, which
                // updates the fields and label straight away.
                mDatePicker.init((date.getYear() + 1900), date.getMonth(), date.getDate(), DoorlockAddTempPwdActivity.this);
                mTimePicker.setCurrentHour(date.getHours());
                mTimePicker.setCurrentMinute(date.getMinutes());
                mTvSelDateTitle.setText("开始时间");
                mPopupWindow.showAtLocation((View) findViewById(R.id.Main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        InitPopupWindow();

        mPopWinPwdKb = new PopWinPwdKb(this);
        // The key listener is empty, so key presses on this keyboard popup change nothing here.
        mPopWinPwdKb.SetOnKeyListener(new PopWinPwdKb.OnKeyListener() {
            @Override
            public void OnKey(int KeyId) {
            }
        });

        CheckBox checkBox = (CheckBox)findViewById(R.id.CbShowTmpPwd);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean check) {
                // Checked shows the generated password in clear text; unchecked masks it.
                if(check) {
                    mTvTempPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mTvTempPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        CheckBox checkBox2 = (CheckBox)findViewById(R.id.CbShowPwd);
        checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean check) {
                if(check) {
                    mEtPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mEtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        mEpvValidTime = (EasyPickerView)this.findViewById(R.id.EpvValidTime);
        mDataList = new ArrayList<>();
        mDataList.add("15分");
        mDataList.add("30分");
        mDataList.add("1小时");
        mDataList.add("2小时");
        mDataList.add("4小时");
        mDataList.add("12小时");
        mDataList.add("24小时");

        // The list order sets the meaning of mValidTimeIndex, and therefore of the validity code
        // sent at generation and of the share text.
        mEpvValidTime.setDataList(mDataList);
        mEpvValidTime.setOnScrollChangedListener(new EasyPickerView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int i) {

            }

            @Override
            public void onScrollFinished(int i) {
                // The index is only taken when scrolling ends, so it stays 0 ("15分") until the
                // user scrolls.
                mValidTimeIndex = i;
            }
        });

        this.findViewById(R.id.BtnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share text states the start and validity the shown password was generated
                // with, not the pickers' later values.
                if(mTvTempPwd.getText().length() > 0) {
                    String text = "您的开锁密码是:" + mTvTempPwd.getText().toString();
                    text += mTmpPwdValid;
                    ShareTmpPwd("开锁密码", "将临时开锁密码分享到", text);
                } else {
                    Toast.makeText(DoorlockAddTempPwdActivity.this, "请先生成临时密码", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    void InitPopupWindow() {
        LayoutInflater layoutInflater = (LayoutInflater) super.getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.date_time_sel, null);
        // The popup is full width and as tall as its content, and it is shown at the bottom of
        // R.id.Main.
        mPopupWindow = new PopupWindow(popupView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setAnimationStyle(R.style.AnimationBottomFade);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        // A background drawable is set so that, together with outside-touchable and focusable, a
        // tap outside or back can dismiss the popup.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        mTvSelDateTitle = (TextView)popupView.findViewById(R.id.TvTitle);

        popupView.findViewById(R.id.BtnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pickers' listeners have already written each change into the fields, so
                // Cancel and OK both only dismiss.
                mPopupWindow.dismiss();
                mDatePicker.requestFocus();
            }
        });

        popupView.findViewById(R.id.BtnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopupWindow.dismiss();
                mDatePicker.requestFocus();
            }
        });

        mDatePicker = (DatePicker)popupView.findViewById(R.id.DatePicker);
        mTimePicker = (TimePicker)popupView.findViewById(R.id.TimePicker);

        // A 24-hour view gives hours 0-23, which is the range the hour byte and the HH pattern
        // expect.
        mTimePicker.setIs24HourView(true);
        mTimePicker.setOnTimeChangedListener(this);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        mYear = year;
        // DatePicker months are 0-based, so one is added to keep mMonth in the 1-12 form.
        mMonth = month;
        mMonth += 1;
        mDate = day;
        UpdateTime();
    }

    @Override
    public void onTimeChanged(TimePicker view, int hour, int minute) {
        mHour = hour;
        mMin = minute;
        UpdateTime();
    }

    void UpdateTime() {
        // round minutes down to a quarter hour
        mMin = mMin / 15;
        mMin *= 15;
        String strText = String.format("%d-%02d-%02d %02d:%02d", mYear, mMonth, mDate, mHour, mMin);
        // The timestamp is parsed from the same text the label shows, so both always agree.
        mTimestampFrom = TimeUtils.DateStrToTimestamp(strText, "yyyy-MM-dd HH:mm");
        mTvFrom.setText(strText);
    }

    // 调用系统自带的分享功能
    void ShareTmpPwd(String title, String dialogTitle, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND); // 启动分享发送的属性
        intent.setType("text/plain"); // 分享发送的数据类型
        intent.putExtra(Intent.EXTRA_SUBJECT, title); // 分享的主题
        intent.putExtra(Intent.EXTRA_TEXT, text); // 分享的内容
        // NEW_TASK lets the chooser start as its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, dialogTitle)); // 目标应用选择对话框的标题
    }
}
