/*
 * A bottom popup keypad for entering a password. Digit and # keys append to an edit field and the
 * * key deletes the last character. Each press is also reported to an optional OnKeyListener as
 * one of the KEY_ID values. Callers read the entry with GetPwd and reset it with Empty.
 */
package com.zennevex.smartlock;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

public class PopWinPwdKb extends PopupWindow implements View.OnClickListener {


    /**
     * Key codes passed to OnKeyListener.OnKey. Codes 0 to 9 equal the digit pressed, and onClick
     * passes -1 for a view it does not map.
     */
    public static int KEY_ID0 = 0;
    public static int KEY_ID1 = 1;
    public static int KEY_ID2 = 2;
    public static int KEY_ID3 = 3;
    public static int KEY_ID4 = 4;
    public static int KEY_ID5 = 5;
    public static int KEY_ID6 = 6;
    public static int KEY_ID7 = 7;
    public static int KEY_ID8 = 8;
    public static int KEY_ID9 = 9;
    public static int KEY_ID_STAR = 10;
    public static int KEY_ID_NUM = 11;
    public static int KEY_ID_OK  = 12;
    public static int KEY_ID_BACK = 13;

    OnKeyListener mOnKeyListener = null;
    Context mContext;
    TextView mTvTitle;
    EditText mEtPwd;

    public PopWinPwdKb( Context context ) {
        super();
        View view = LayoutInflater.from( context).inflate(R.layout.popwind_pwd_kb, null);
        setContentView (view);
        setWidth( ViewGroup.LayoutParams.MATCH_PARENT );
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // A non-null background together with outside-touchable lets a tap outside the popup
        // dismiss it. Focusable lets the popup take input focus while it is shown.
        setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ));
        setAnimationStyle( R.style.AnimationBottomFade);

        setOutsideTouchable( true );
        setFocusable( true );

        // A view keeps only one click listener, so the BtnOk registration at the end of the
        // constructor replaces this one and OK presses go to onClick.
        view.findViewById(R.id.BtnOk).setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mTvTitle = (TextView) view.findViewById(R.id.TvTitle);
        mEtPwd = (EditText) view.findViewById(R.id.EtPwd );
        view.findViewById(R.id.Num0).setOnClickListener(this);
        view.findViewById(R.id.Num1).setOnClickListener(this);
        view.findViewById(R.id.Num2).setOnClickListener(this);
        view.findViewById(R.id.Num3).setOnClickListener(this);
        view.findViewById(R.id.Num4).setOnClickListener(this);
        view.findViewById(R.id.Num5).setOnClickListener(this);
        view.findViewById(R.id.Num6).setOnClickListener(this);
        view.findViewById(R.id.Num7).setOnClickListener( this );
        view.findViewById(R.id.Num8).setOnClickListener(this);
        view.findViewById(R.id.Num9).setOnClickListener(this);
        view.findViewById(R.id.NumStar).setOnClickListener(this);
        view.findViewById(R.id.NumNum).setOnClickListener(this);
        view.findViewById(R.id.BtnOk).setOnClickListener(this);
    }

    /**
     * Called after the edit field has already been updated for the pressed key, so GetPwd inside
     * the callback sees the new text.
     */
    public interface OnKeyListener{
        void OnKey( int keyid );
    }
    public void SetOnKeyListener( OnKeyListener keyListener ){
        mOnKeyListener = keyListener;
    }

    public void Empty(){
        mEtPwd.setText( "" );
    }
    public String GetPwd(){
        return mEtPwd.getText().toString();
    }

    @Override
    public void onClick(View v) {
        int id = -1;
        switch ( v.getId() ){
            case R.id.Num0:
                id = KEY_ID0;
                mEtPwd.append( "0" );
                break;
            case R.id.Num1:
                id = KEY_ID1;
                mEtPwd.append("1");
                break;
            case R.id.Num2:
                id = KEY_ID2;
                mEtPwd.append("2");
                break;
            case R.id.Num3:
                id = KEY_ID3;
                mEtPwd.append("3");
                break;
            case R.id.Num4:
                id = KEY_ID4;
                mEtPwd.append("4");
                break;
            case R.id.Num5:
                id = KEY_ID5;
                mEtPwd.append("5");
                break;
            case R.id.Num6:
                id = KEY_ID6;
                mEtPwd.append("6");
                break;
            case R.id.Num7:
                id = KEY_ID7;
                mEtPwd.append("7");
                break;
            case R.id.Num8:
                id = KEY_ID8;
                mEtPwd.append("8");
                break;
            case R.id.Num9:
                id = KEY_ID9;
                mEtPwd.append("9");
                break;
            case R.id.NumNum:
                id = KEY_ID_NUM;
                mEtPwd.append("#");
                break;
            // The star key acts as backspace: "123" becomes "12". An empty field stays empty, but
            // the listener is still told KEY_ID_STAR.
            case R.id.NumStar:
                id = KEY_ID_STAR;

                String Pwd = mEtPwd.getText().toString();
                if ( Pwd.length() > 0 ){
                    mEtPwd.setText( Pwd.substring(0, Pwd.length()-1) );
                }
                break;
            // OK changes no text; it is only reported to the listener.
            case R.id.BtnOk:
                id = KEY_ID_OK;
                break;
        }
        // With no listener set, key presses still edit the field.
        if ( mOnKeyListener != null ){
            mOnKeyListener.OnKey(id);
        }
    }
}
