/*
 * Text-input dialog with a title, hint, confirm and cancel. The constructor inflates the layout
 * and wires both buttons to onClick, which dismisses the dialog and calls the listener with
 * CONFIRM_CODE and the trimmed input, or CANCEL_CODE and an empty string. show clears the input
 * each time, and setSize sizes the window as fractions of the screen.
 */
package com.jaltato.huodicar.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltato.huodicar.R;

/**主要通过接口回调实现点击事件
 * 通过外部调用setClickListener来设置View中的点击事件（ok和cancel）
 * 还有一个通过调用setSize设置View的宽度和高度来显示
 */
public class DialogView extends Dialog implements View.OnClickListener {

	private Context context;
	private View contentView;
	private EditText inputView;
	private TextView titleView;
	private TextView confirmButton;
	private TextView cancelButton;
	private LayoutInflater inflater;

	private ClickListenerInterface clickListener;

	public DialogView(Context context) {
		super(context);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		initViews();
		setCancelable(true);
	}
	/**
	 * view初始化
	 */
	private void initViews() {	
		contentView = inflater.inflate(R.layout.bind_dialog, null);	
		// The window feature must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(contentView);
		
		confirmButton = (TextView) contentView.findViewById(R.id.dialog_confirm_btn);
		cancelButton = (TextView) contentView.findViewById(R.id.dialog_cancel_btn);	
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		inputView = (EditText) contentView.findViewById(R.id.dialog_Edit);
		titleView = (TextView) contentView.findViewById(R.id.dialog_title);

	}
	/**
	 * 设置弹出框的长宽*/
	public void setSize(float width, float height) {
		// Arguments are fractions of screen pixels; zero or less falls back to 0.8 for width or
		// 0.5 for height. For example, width 0.9 on a 1080-pixel-wide screen gives 972.
		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		if (width <= 0) {
			lp.width = (int) (dm.widthPixels * 0.8);
		} else {
			lp.width = (int) (dm.widthPixels * width);
		}
		if (height <= 0) {
			lp.height = (int) (dm.heightPixels * 0.5);
		} else {
			lp.height = (int) (dm.heightPixels * height);
		}
		window.setAttributes(lp);
	}
	/**
	 * click interface
	 */
	public interface ClickListenerInterface {
		public void onclik(int code,String text);
	}
	/**
	 * Passed as the first argument of onclik to tell the two buttons apart.
	 */
	public static final int CONFIRM_CODE = 0x0;
	public static final int CANCEL_CODE =0x1; 
	/**
	 * 设置接口*/
	public void setClickListener(ClickListenerInterface clickListener) {
		this.clickListener = clickListener;
	}

	
	/**
	 * 设置提示信息*/
	public void setHint(String hint) {
		if(hint!=null&&inputView!=null){
			inputView.setHint(hint);
		}
	}
	/**
	 * 输入框为password*/
	public void setPasswordInput(int ia){
		// ia is applied as the raw input type; the transformation then masks the typed characters.
		if (inputView!=null) {
			inputView.setInputType(ia);
			inputView.setTransformationMethod(new PasswordTransformationMethod());
		}
	}
	/**
	 * 设置标题*/
	public void setTitleText(String text){
		if(text!=null&&titleView!=null){
			titleView.setText(text);
		}
	} 
	
	@Override
	public void onClick(View v) {
		// Dismisses before the callback; closing with the back key calls no listener, since only
		// these two buttons do.
		switch (v.getId()) {
		case R.id.dialog_confirm_btn:
			dismiss();
			if (clickListener != null) {
				String text = inputView.getText().toString().trim();
				clickListener.onclik(CONFIRM_CODE,text);
			}
			break;
		case R.id.dialog_cancel_btn:
			dismiss();
			if (clickListener != null) {
				clickListener.onclik(CANCEL_CODE,"");
			}
			break;
		}
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
	}
	
	@Override
	public void show() {
		super.show();
		// Clears earlier input on every show; the hint is kept.
		if(inputView!=null){
			inputView.setText("");
		}
	}
	
}
