package com.lanvibex.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talvedex.R;
import com.talvedex.controller.RoomController;
import com.talvedex.packet.TCPStruct;

import org.apache.http.client.methods.HttpPost;

public class DailogUtil {

	public interface  OnTextEditListener
	{
		void onTextEdited(String text);
	}
    int  MaxPri;  // 最大出价；
    public static Dialog showNumberEditDailog(Context context,String title,final String hintText,
    		final double defaultNum, boolean editEnable,final OnNumEditListenr okListener)
    {
    		
    	final Dialog alertDialog = new AlertDialog.Builder(context).create();	
    	
    	alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(R.layout.alert_dialog_num_edit);
		final EditText numEditor = (EditText) window.findViewById(R.id.alert_dialog_num_edit_editor);  // 拍品价格输入框；	
		numEditor.setEnabled(editEnable);
		if(!editEnable){
			numEditor.setText(hintText);
		}
		numEditor.setHint(hintText);
		Log.d("hintText1","@@@@"+hintText+"@@@@");
		TextView bidMoney=(TextView) window.findViewById(R.id.alert_dialog_num_edit_bid_money);
		bidMoney.setText("大写金额："+MoneyUtil.toChinese(String.valueOf(defaultNum)));
		Log.d("hintText2","大写金额："+MoneyUtil.toChinese(String.valueOf(defaultNum)));
		numEditor.addTextChangedListener(new TextWatcher() {
			private  TCPStruct.AuctionBid bid=null;
			private  TCPStruct.Auction auc=null;
			public TextWatcher init() {
				bid=RoomController.getInstance().getCurrentAuctionBid();
				auc=RoomController.getInstance().getCurrentAuction();
				return this;
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
										int count) {
				}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
											int after) {
				}
			@Override
			public void afterTextChanged(Editable s) {
				try {
					TextView tishi=(TextView) window.findViewById(R.id.alert_dialog_tishi);
					bidMoney.setText("大写金额："+MoneyUtil.toChinese(s.toString()));
					tishi.setText("金额大于幅度3倍，确定出价？");
					tishi.setTextColor(0xffff0000);
					
					double price=bid.currentPrice+auc.addPrice*3;
					if(s.length()!=0){
						double currentprice=Double.parseDouble(s.toString());
						Log.d("我去111111111111111","金额"+currentprice);
						if(currentprice>price){							
							tishi.setVisibility(View.VISIBLE);
						}else{
							tishi.setVisibility(View.GONE);
						}
					}else{
						// No amount, no warning.
						tishi.setVisibility(View.GONE);
					}					
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			}.init());
		TextView titleView = (TextView) window.findViewById(R.id.alert_dialog_num_edit_title);    // 拍品编号；
		titleView.setText(title);
		if(editEnable){
			numEditor.post(new Runnable() {				
				@Override
				public void run() {
					SystemUtil.showSoftInput(numEditor);
					
				}
			});
		}
		
		HttpPost httpPost = new HttpPost( "www.site.example" );

		// 允许对话框中的输入框弹出软键盘；
 		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		//给确定按钮设置监听器(一个抽象方法)
		window.findViewById(R.id.alert_dialog_num_edit_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				double val = 0 ;
				if (!numEditor.isEnabled()) {
					val = defaultNum ;
					Log.d("val1","@@@@"+val+"@@@@");
				}
				else {
					if (StringUtil.isNullOrEmpty(numEditor.getText().toString())) {
						val = 0;
					}else{
						// Text that is no number ("." or "-") counts as no amount.
						try {
							val = Double.parseDouble(numEditor.getText().toString()); 
						} catch (NumberFormatException e) {
							val = 0;
						}
						Log.d("val2",String.valueOf(val)+"aaa");
					}
				}

				if (okListener != null){
					okListener.onNumEdited(val);
				}
                	SystemUtil.hideSoftInput(numEditor);
                    alertDialog.dismiss(); 
				
			}
		});
		//给取消按钮设置监听器(一个抽象方法)
		window.findViewById(R.id.alert_dialog_num_edit_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SystemUtil.hideSoftInput(numEditor);
				alertDialog.dismiss();
			}
		});
		return alertDialog;
    }
    public interface OnNumEditListenr
    {    	
    	void onNumEdited(double num);     // 确定按钮输入的值；

    	
    }
    
 public static Dialog showTextDialog(Context context,String tip,String defText,
		 final  OnTextEditListener okListener)
		    	{
		    		
		    	final Dialog alertDialog = new AlertDialog.Builder(context).create();
		    	alertDialog.show();
				final Window window = alertDialog.getWindow();
				window.setContentView(R.layout.alert_dialog_text_edit);
				final EditText textEdit = (EditText) window.findViewById(R.id.alert_dialog_text_edit_editor);
				textEdit.setText(defText);
				TextView tipTextView = (TextView) window.findViewById(R.id.alert_dialog_text_tip);
				tipTextView.setText(tip);
				window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				//给确定按钮设置监听器(一个抽象方法)
				window.findViewById(R.id.alert_dialog_num_edit_ok).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String text = textEdit.getText().toString();
						Log.d("text",text);
						if (okListener != null){
							okListener.onTextEdited(text);
						}
						SystemUtil.hideSoftInput(textEdit);
                        alertDialog.dismiss(); 
						
					}
				});
				//给取消按钮设置监听器(一个抽象方法)
				window.findViewById(R.id.alert_dialog_num_edit_cancel).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						SystemUtil.hideSoftInput(textEdit);
						alertDialog.dismiss();
					}
				});
				return alertDialog;
		    }
	    
}
