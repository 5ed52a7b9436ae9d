/*
 * Handles sign-in either with an account and password typed into the form or through a WeChat or
 * QQ account obtained with ShareSDK. Both paths end in requestLogin, which shows a progress
 * dialog, sends the request and, on success, stores the user in Global, saves what is needed to
 * sign in again in Config, and opens either the shared item from the launching intent or
 * MainFrame. Third-party sign-in goes through authorize, which uses the platform's cached user
 * data when valid and otherwise requests the user, arriving back in onComplete and then
 * thirdLogin.
 */
package com.talvedex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.lanvibex.activity.BaseActivity;
import com.lanvibex.http.HttpNetwork;
import com.lanvibex.http.HttpRequestPacket;
import com.lanvibex.http.HttpResponsePacket;
import com.lanvibex.util.Config;
import com.lanvibex.util.ToastUtil;
import com.lanvibex.util.UIHandlerUtil;
import com.talvedex.Global;
import com.talvedex.R;
import com.talvedex.packet.HttpRequest;
import com.talvedex.packet.HttpStruct;
import com.talvedex.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class Login extends BaseActivity implements PlatformActionListener
{
    private EditText passText;
    private EditText accountText;
    private TextView register;
    private ImageView iv_delete_acount;
    private ImageView iv_delete_password;
    /**
     * Shared by every login attempt: requestLogin closes any earlier dialog before replacing it,
     * and both the response and error paths close it.
     */
    private Dialog progressDialog;

	@Override
	protected void initView()
	{
	    // ShareSDK is initialized first, before any Platform object is created from this screen.
	    ShareSDK.initSDK(this);
	    
		setContentView(R.layout.login);
		setupTitle("\u767b\u5f55");

		iv_delete_password = (ImageView)findViewById(R.id.iv_delete_password);
		iv_delete_acount = (ImageView)findViewById(R.id.iv_delete_acount);
		accountText = (EditText) findViewById(R.id.login_account);
		passText = (EditText) findViewById(R.id.login_password);
		// Prefilled with the account and password saved by the last successful password login.
		accountText.setText(Config.getInstance().get("username"));
		passText.setText(Config.getInstance().get("password"));
		
		// The text watchers are attached only further down, so these prefilled values do not
		// trigger them, and the clear icons' visibility is set here by hand.
		if (!"".equals(accountText.getText().toString())) {
		    iv_delete_acount.setVisibility(View.VISIBLE);
		}
		if (!"".equals(passText.getText().toString())) {
		    iv_delete_password.setVisibility(View.VISIBLE);
		}
		
		register = (TextView) findViewById(R.id.register_login);
       /*register*/

		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Login.this,Register.class);
				startActivity(intent);
			}
		});

	    /*forget password*/
		findViewById(R.id.btn_forget).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Login.this,ForgetPasswordMobile.class);
				startActivity(intent);
			}
		});
		
		/*button to clear content*/
		iv_delete_acount.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                accountText.setText("");
                iv_delete_acount.setVisibility(View.GONE);
            }
        });
		
		iv_delete_password.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                passText.setText("");
                iv_delete_password.setVisibility(View.GONE);
            }
        });
		
		/****show clear buttons only when edittext has content*****/
		accountText.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the clear icon whenever the field has text and hides it when the field is
                // empty; the password watcher below mirrors this.
                String content = s.toString();
                if ("".equals(content)) {
                    iv_delete_acount.setVisibility(View.GONE);
                }else {
                    iv_delete_acount.setVisibility(View.VISIBLE);
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                
                
            }
        });
		
		passText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = s.toString();
                if ("".equals(content)) {
                    iv_delete_password.setVisibility(View.GONE);
                }else {
                    iv_delete_password.setVisibility(View.VISIBLE);
                }
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                
                
            }
        });

		// The WeChat button is hidden when the WeChat app is missing or its API is unsupported;
		// INVISIBLE keeps its space in the layout, unlike GONE.
		IWXAPI wx_api = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID");
		Log.d("\u5fae\u4fe1\u767b\u5f551", "weixingdenglu");
		if(wx_api.isWXAppInstalled()==false||wx_api.isWXAppSupportAPI()==false)
		{
			findViewById(R.id.login_by_wechat).setVisibility(View.INVISIBLE);

			Log.d("\u5fae\u4fe1\u767b\u5f552", "weixingdenglu");
		}

	}

	/**
	 * Dispatches the three login buttons by id. The password path rejects an empty account or
	 * password with a toast and sends nothing.
	 */
	@Override
	public void onButtonClick(View btn)
	{
	    // 登录
		if (btn.getId() == R.id.login_login_btn)
        {
            HttpRequest.LoginRequest login = new HttpRequest.LoginRequest();
            login.account = accountText.getText().toString();
            login.password = passText.getText().toString();

            if (TextUtils.isEmpty(login.account) || TextUtils.isEmpty(login.password))
            {
                ToastUtil.showToast("\u8bf7\u8f93\u5165\u5e10\u53f7\u548c\u5bc6\u7801");
            }
            else
            {
                requestLogin(login);
            }
		}
		else if (btn.getId() == R.id.login_by_wechat)
		{
			Log.d("\u5fae\u4fe1\u767b\u5f553", "weixingdenglu");
		    // authorize either logs in at once from cached WeChat data or starts the platform's
		    // user request.
		    authorize(new Wechat(this));
			Log.d("\u5fae\u4fe1\u767b\u5f554", "weixingdenglu");

		}
		else if (btn.getId() == R.id.login_by_qq)
		{
		    authorize(new QQ(this));
		}
	}

    /**
     * Packs the platform user's name (sent as both name and realname), sex code and avatar into a
     * ThirdLogin request keyed by uuid and type. An empty or null uuid means no request is sent
     * and nothing is shown.
     */
    private void thirdLogin(int type,String uuid,String name,int sex,String head)
    {
        if (!TextUtils.isEmpty(uuid))
        {
            Map<String,String> info = new HashMap<String,String>();
            info.put("name",name);
            info.put("realname",name);
            info.put("sex",Integer.toString(sex));
            info.put("head",head);
            HttpRequest.ThirdLogin login = new HttpRequest.ThirdLogin(uuid,type,info);
            requestLogin(login);
        }
    }

    /**
     * Runs one login request of either kind. The request's class decides what is saved on success
     * and whether a failed reply leads to registration.
     */
    private void requestLogin(final HttpRequestPacket loginCmd)
    {
        // The dialog is opened inside a Handler callback sent through UIHandlerUtil rather than
        // directly in the caller.
        UIHandlerUtil.sendEmptyMessage(0,new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                ToastUtil.closeDialog(progressDialog);
                // Any earlier dialog is closed first, so repeated attempts do not stack dialogs.
                progressDialog =  ToastUtil.showLoadDialog(Login.this,"\u6b63\u5728\u767b\u5f55\uff0c\u8bf7\u7a0d\u540e...",false);
                return false;
            }
        });

        HttpNetwork.getInstance().request(loginCmd,new HttpNetwork.NetResponseCallback()
        {
            @Override
            public void onResponse(HttpRequestPacket request,HttpResponsePacket response)
            {
                if (response.code == HttpNetwork.SUCCESS_RESPONCE_CODE)
                {
                    HttpStruct.UserInfo userInfo = (HttpStruct.UserInfo) response.getData(request.getResponseType());
                    // A success code with no user data skips saving and navigation; only the
                    // server's message toast follows.
                    if (userInfo != null)
                    {
                        Global.uid = userInfo.id;
                        Global.userInfo = userInfo;
                        Log.d("ret.name","++++++++"+userInfo.name+"--------");
                        Log.d("aa","++++++++"+Global.userInfo+"--------");
                        Log.d("ret.isVip","++++++++"+userInfo.isVip+"--------");

                        // Password logins save the account and password for prefilling next time,
                        // while third-party logins save the uuid and platform type instead. The
                        // third_login flag records which pair is current.
                        if (loginCmd instanceof HttpRequest.LoginRequest)
                        {
                            HttpRequest.LoginRequest login = (HttpRequest.LoginRequest) loginCmd;
                            Config.getInstance().set("username",login.account);
                            Config.getInstance().set("password",login.password);
                            Config.getInstance().setBoolean("third_login",false);
                        }
                        else
                        {
                            HttpRequest.ThirdLogin login = (HttpRequest.ThirdLogin) loginCmd;
                            Config.getInstance().set("uuid",login.uuid);
                            Config.getInstance().setInt("uuid_type",login.type);
                            Config.getInstance().setBoolean("third_login",true);
                        }

                        // When the launching intent carries a ShareInfo under extInfo,
                        // WXEntryActivity.jumpActivity receives it instead of MainFrame opening;
                        // either way this screen then finishes.
                        HttpStruct.ShareInfo extInfo = (HttpStruct.ShareInfo) getIntent().getSerializableExtra("extInfo");
                        if (extInfo != null)
                            WXEntryActivity.jumpActivity(Login.this,extInfo);
                        else
                            startActivity(new Intent(Login.this,MainFrame.class));
                        finish();
                    }
                    
                    // The server's message is shown for every success-code reply, including after
                    // finish().
                    ToastUtil.showToast(response.message);
                }
                else
                {
                    if (loginCmd instanceof HttpRequest.ThirdLogin)
                    {
                        // For a third-party login, code -2 opens Register with the ThirdLogin
                        // request attached; any other failure code only shows the message.
                        if (response.code == -2)
                        {
                            HttpRequest.ThirdLogin login = (HttpRequest.ThirdLogin) loginCmd;
                            Intent intent = new Intent(Login.this,Register.class);
                            intent.putExtra("ThirdLogin",login);
                            startActivity(intent);
                        }
                        else
                        {
                            ToastUtil.showToast(response.message);
                        }
                    }
                    else
                    {
                        ToastUtil.showToast(response.message);
                    }
                }

                ToastUtil.closeDialog(progressDialog);
            }
        },new HttpNetwork.NetErrorCallback()
        {
            @Override
            public void onError(HttpRequestPacket cmd,String errorMsg)
            {
                ToastUtil.showToast("\u767b\u5f55\u5931\u8d25\uff0c\u670d\u52a1\u5668\u672a\u54cd\u5e94");
                ToastUtil.closeDialog(progressDialog);
            }
        });
    }

    /**
     * If the platform holds a valid session with a non-empty user id, the login request is built
     * straight from the cached data. Otherwise this activity becomes the platform's listener and
     * showUser(null) requests the current user, whose result arrives in onComplete.
     */
    private void authorize(Platform plat)
    {
        if (plat.isValid())
        {
            String userId = plat.getDb().getUserId();
            if (!TextUtils.isEmpty(userId))
            {
                // Sex defaults to 1 and becomes 0 when the cached gender is "1", "w", "f" or the
                // escaped literal. For example, "m" or an empty gender keeps 1, and "f" gives 0.
                int sex = 1;
                if (!TextUtils.isEmpty(plat.getDb().getUserGender()))
                {
                    if ((plat.getDb().getUserGender()).equals("1"))
                    {
                        sex = 0;
                    }
                    else if ((plat.getDb().getUserGender()).equals("\u5973"))
                    {
                        sex = 0;
                    }
                    else if ((plat.getDb().getUserGender()).equals("w"))
                    {
                        sex = 0;
                    }
                    else if ((plat.getDb().getUserGender()).equals("f"))
                    {
                        sex = 0;
                    }
                }

                // Platform type is 1 for WeChat and 2 for any other platform, which here is QQ.
                thirdLogin(plat.getName().equals(Wechat.NAME) ? 1:2,userId,plat.getDb().getUserName(),sex,plat.getDb().getUserIcon()); // 可能需要获取个人信息。
                // Returning skips the interactive user request below.
                return;
            }
        }

        plat.setPlatformActionListener(this);
        plat.SSOSetting(false);
        plat.showUser(null);
    }

    @Override
    public void onCancel(Platform platform,int i)
    {
        // The toast is shown from a Handler callback posted through UIHandler rather than directly
        // in this listener method.
        UIHandler.sendEmptyMessage(0,new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                ToastUtil.showToast("\u7528\u6237\u53d6\u6d88\u7b2c\u4e09\u65b9\u767b\u5f55");
                return false;
            }
        });
    }

    @Override
    public void onComplete(Platform plat,int action,HashMap<String,Object> res)
    {
        // Only the user-info action is handled. Its gender mapping and type code match authorize,
        // and thirdLogin drops the result if the user id is empty.
        if (action == Platform.ACTION_USER_INFOR)
        {
            int sex = 1;
            if (!TextUtils.isEmpty(plat.getDb().getUserGender()))
            {
                if ((plat.getDb().getUserGender()).equals("1"))
                {
                    sex = 0;
                }
                else if ((plat.getDb().getUserGender()).equals("\u5973"))
                {
                    sex = 0;
                }
                else if ((plat.getDb().getUserGender()).equals("w"))
                {
                    sex = 0;
                }
                else if ((plat.getDb().getUserGender()).equals("f"))
                {
                    sex = 0;
                }
            }

            String userId = plat.getDb().getUserId();
            thirdLogin(plat.getName().equals(Wechat.NAME) ? 1:2,userId,plat.getDb().getUserName(),sex,plat.getDb().getUserIcon()); // 可能需要获取个人信息。
        }
    }

    @Override
    public void onError(Platform platform,int i,Throwable throwable)
    {
        // Any platform failure shows one generic toast; the error code and throwable are not used.
        UIHandler.sendEmptyMessage(0,new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                ToastUtil.showToast("\u7b2c\u4e09\u65b9\u767b\u5f55\u5931\u8d25");
                return false;
            }
        });
    }
}
