/*
 * Connects a Unity game to a third-party account and payment SDK. Unity calls the public methods
 * here (InitSDK, Login, Pay, SubmitUserInfo, OnGameQuit and others), which do the SDK work on the
 * UI thread. Results go back to Unity as one JSON string per event, sent through doCallBack.
 * Startup waits for privacy consent, which is stored in the "permission_info" preferences: the
 * first launch shows the privacy prompt, agreeing saves a flag and initializes the SDK, and
 * refusing closes the activity. The volatile sdkInitialized flag is shared by every entry point,
 * and Login refuses to run until it is set.
 */
package com.landeria.sdk.xhigame;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalverex.Jp.Listeners.OnLoginListener;
import com.dalverex.Jp.Listeners.OnpayListener;
import com.dalverex.Jp.dalverexSDK;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PrivacyHelper is built with this activity as its listener, so the user's choice comes back
 * through onAgreePrivacy or onRefusePrivacy.
 */
public class MainActivity extends UnityPlayerActivity implements PrivacyHelper.PrivacyEventListener {
    static final String TAG = "new_dalverex";
	static final String SDK_NAME = "new_dalverex";
	/**
	 * Key that names the event in every outgoing message, for example "OnInitSucceed".
	 */
	static String CALL_BACK_FUNCTION_NAME = "functionName";
	static String CALL_BACK_MESSAGE_NAME = "message";
	static String CALL_BACK_RESULT = "Result";
	/**
	 * Volatile so that the write made inside InitSDK's UI-thread Runnable is seen by Login and
	 * InitSDK when they are called from other threads.
	 */
	private volatile boolean sdkInitialized = false;

	private PrivacyHelper pvHelper;

	/**
	 * Set by CheckPermissions from the live permission check and by onRequestPermissionsResult
	 * from the dialog result.
	 */
	private boolean isGrantedReadPhoneState = false;
	/**
	 * Both are created once in onCreate and reused; every write goes through commit, which saves
	 * synchronously.
	 */
	private SharedPreferences settings = null;
	private SharedPreferences.Editor editor = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pvHelper = new PrivacyHelper(this, this, TAG);
		// This file holds the privacy flag and denied-permission markers.
		settings = getSharedPreferences("permission_info", MODE_PRIVATE);
		editor = settings.edit();
		// The default 0 is returned when the key was never written, which marks the first launch.
		int IsFirstComeIntoApp = settings.getInt("is_first_come_into_app", 0);
		// 首次进入显示隐私对话框
		if (IsFirstComeIntoApp == 0) {
			pvHelper.showPrivacy();
		} else {
			InitSDK();
		}
    }

	@Override
	public void onAgreePrivacy() {
		// The flag is committed before InitSDK runs, so later launches skip the privacy prompt
		// even if initialization goes wrong.
		editor.putInt("is_first_come_into_app", 1);
		editor.commit();
		InitSDK();
	}

	@Override
	public void onRefusePrivacy() {
		// Nothing was saved, so the flag is still 0 and the prompt shows again on the next launch.
		finish();
	}

	@Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
		// The SDK is told before the activity's own teardown runs.
		dalverexSDK.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 1 matches the request made in CheckPermissions.
		if (requestCode == 1) {
			// If the request was interrupted, the arrays are empty and the loop does nothing, but
			// the SDK is still initialized below.
			for (int i = 0; i < permissions.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					// Storing 1 under the permission name makes CheckPermissions skip the request on
					// later launches.
					this.editor.putInt(permissions[i], 1);
				}
				if (Manifest.permission.READ_PHONE_STATE.equals(permissions[i])) {
					isGrantedReadPhoneState = grantResults[i] == PackageManager.PERMISSION_GRANTED;
				}
			}
			// One commit saves all the denial markers together; InitSDK then runs whatever the
			// user chose, so a denial never blocks startup.
			this.editor.commit();
			InitSDK();
		}
	}

	/**
	 * Once initialized, this only resends OnInitSucceed on the caller's thread. Otherwise it posts
	 * the work to the UI thread. For example, onCreate posts the init, and a later
	 * CheckPermissions call just repeats the success message.
	 */
	public void InitSDK() {
		if (sdkInitialized) {
			sdkInitSuccess();
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A second call posted before this one ran finds it set and only resends OnInitSucceed.
				if (!sdkInitialized) {
					dalverexSDK.sdkInitialize(MainActivity.this);
				}
				// The flag is set and OnInitSucceed is sent after sdkInitialize returns; no
				// failure path is checked here.
				sdkInitialized = true;
				sdkInitSuccess();
			}
		});
	}
/**
 * Only asks for permissions when both are ungranted and neither was denied before; in that case
 * initialization waits for onRequestPermissionsResult. Any exception falls back to initializing
 * directly.
 */
public void CheckPermissions(){
	Log.d(TAG, "---Call CheckPermissions---");
	int is_READ_PHONE_STATE_denied = settings.getInt(Manifest.permission.READ_PHONE_STATE, 0);
	int is_WRITE_EXTERNAL_STORAGE_denied = settings.getInt(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
	try {
		isGrantedReadPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
		boolean isRWStorageDenied = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
		// Any one true term is enough. For example, phone state ungranted and never denied, but
		// storage already granted, makes !isRWStorageDenied true, so the SDK initializes with no
		// dialog.
		if (isGrantedReadPhoneState || is_READ_PHONE_STATE_denied != 0 || !isRWStorageDenied || is_WRITE_EXTERNAL_STORAGE_denied != 0) {
			InitSDK();
			return;
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			return;
		}
	} catch (Exception e) {
		InitSDK();
	}
}
	public void Login() {
		Log.d(TAG, "Login:");
        // Before init, the user only sees a toast and Unity gets no login message.
        if (!sdkInitialized) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(MainActivity.this, "SDK初始化中,稍后再试", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
		runOnUiThread(new Runnable() {
			public void run() {
				dalverexSDK.getInstance().Login(MainActivity.this,new OnLoginListener() {
					@Override
					public void onLoginSuccessful(String sdkUID, String token) {
						Log.d(TAG, "login_sdkuid: " + sdkUID);
						Log.d(TAG, "login_sign received");
						// Keeps the last SDK user id; name and timestamp are sent to Unity as
						// empty strings.
						MainActivity.this.sdkUID=sdkUID;
						onLoginSuccess(sdkUID, "", token, "");
					}

					@Override
					public void onLoginFailed(String msg) {
						onLoginFail(msg);
					}
				});
			}
		});
	}

public void Logout(){
	Log.d(TAG, "---Logout---");
	runOnUiThread(new Runnable() {
		public void run() {
		}
	});
}
	public void OnGameQuit() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Only the positive button sends a message to Unity (OnGameQuitConfirmResult with
				// an empty Result); cancel just closes the dialog.
				new AlertDialog.Builder(MainActivity.this).setTitle("退出")
						.setMessage("是否退出游戏?")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								onQuitConfirmResultCallBack("");
							}})
						.setNegativeButton("取消", null)
						.show();
			}
		});
	}

	public void ShowCenter() {
		runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}

	public void ToggleFloatBall(final int index) {
		runOnUiThread(new Runnable() {
			public void run() {
			}});
	}

	public void Pay(String dataStr) throws JSONException {
		Log.d(TAG, "---充值---"+dataStr);
		// getString throws JSONException when any listed key is missing or null, so a payload
		// without, say, "vip" fails before the SDK is reached.
		JSONObject jsonObject = new JSONObject(dataStr);
		jsonObject.getString("productId");
		final String billno = jsonObject.getString("billno");
		jsonObject.getString("roleId");
		jsonObject.getString("roleName");
		jsonObject.getString("level");
		jsonObject.getString("serverId");
		jsonObject.getString("serverName");
		jsonObject.getString("balance");
		jsonObject.getString("currency");
		jsonObject.getString("vip");
		String money           = jsonObject.getString("price");
		jsonObject.getString("productName");
		String extraInfo             = jsonObject.getString("extraInfo");
		// The product is the text before the first '|' of the trimmed extraInfo: " gem60|abc "
		// gives "gem60", and text with no '|' is used whole.
		final String payProduct = extraInfo.trim().split("\\|")[0];
		// The price must be an integer string: "6" passes, while "6.00" throws
		// NumberFormatException and no payment starts.
		Integer.parseInt(money);
		runOnUiThread(new Runnable() {
			public void run() {
				dalverexSDK.getInstance().Payment(MainActivity.this,payProduct,
						billno, extraInfo, new OnpayListener() {
							@Override
							public void success(final String cporderid) {
								Log.d(TAG, "success: " + cporderid);
								onBuyProductSucceed(cporderid);
							}

							@Override
							public void failed(final String message) {
								Log.d(TAG, "failed: " + message);
								// Failures always carry an empty orderId and code 0; only the
								// SDK's message varies.
								onBuyProductFailed("",message,0);
							}
						});
			}
		});
	}

	/**
	 * Every key must be present and vip must parse as an int. Only sceneId "enterServer" reaches
	 * SelectRole, which runs on the caller's thread rather than being posted to the UI thread.
	 */
	public void SubmitUserInfo(String dataStr) throws JSONException {
		Log.d(TAG, "---上传角色数据---:"+dataStr);
		JSONObject jsonObject = new JSONObject(dataStr);
		String server             = jsonObject.getString("serverId");
		String serverName         = jsonObject.getString("serverName");

		String roleName           = jsonObject.getString("roleName");

		String roleId             = jsonObject.getString("roleId");
		String balance            = jsonObject.getString("balance");
		String vip                = jsonObject.getString("vip");
		String level              = jsonObject.getString("level");
		String forceId            = jsonObject.getString("forceId");
		String roleCreateTime     = jsonObject.getString("roleCreateTime");
		String forceName          = jsonObject.getString("forceId");
		String sex          = jsonObject.getString("sex");
		String powerStr        =jsonObject.getString("power");
		String sceneId = jsonObject.getString("sceneId");
		Integer.parseInt(vip);
		if ("enterServer".equals(sceneId)) {
				dalverexSDK.getInstance().SelectRole(server, roleId , level, vip, roleName, serverName);
		}
	}

	public void GetChannelID() {}
	public void GetChannelType() {}
	private String sdkUID = "";

	/**
	 * Returns versionCode as a decimal string, or "0" when the package lookup throws.
	 */
	public String GetAppBuildVersion() {
		int ver = 0;
		try {
			PackageInfo pinfo=getPackageManager().getPackageInfo(getPackageName(), 0);
			ver = pinfo.versionCode;
		} catch (Exception e) {
			Log.e(TAG, "Ver Exception", e);
		}
		return ver + "";
	}
    private void sdkInitSuccess() {
		Log.d(TAG, "initSDK回调初始化成功");
		// Gives, for example, {"functionName":"OnInitSucceed","SdkName":"new_dalverex"}.
		JSONObject msgObj = new JSONObject();
		try {
			msgObj.put(CALL_BACK_FUNCTION_NAME, "OnInitSucceed");
			msgObj.put("SdkName", SDK_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
		doCallBack(msgObj);
	}
	private void onInitFail(String result) {
		Log.d(TAG, "SDK初始化失败"+result);
		JSONObject msgObj = new JSONObject();
		try {
			msgObj.put(CALL_BACK_FUNCTION_NAME, "OnInitFailed");
			msgObj.put(CALL_BACK_MESSAGE_NAME, result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		doCallBack(msgObj);
	}

	private void onLoginSuccess(String userId, String name, String token, String timeStamp) {
		Log.d(TAG, "onLoginSuccess:" + userId);
		JSONObject msgObj = new JSONObject();
		try {
			msgObj.put(CALL_BACK_FUNCTION_NAME, "OnLoginSucceed");
			msgObj.put("userId", userId);
			msgObj.put("name", name);
			msgObj.put("token", token);
			msgObj.put("timestamp", timeStamp);
		} catch (Exception e) {
			Log.d(TAG, "onLoginSuccess Exception:" + e.getStackTrace().toString());
		}
		doCallBack(msgObj);
	}
	private void onLoginFail(String result) {
		Log.d(TAG, "onLoginFail:" + result);
		JSONObject msgObj = new JSONObject();
		try {
			msgObj.put(CALL_BACK_FUNCTION_NAME, "OnLoginFailed");
			msgObj.put(CALL_BACK_MESSAGE_NAME, result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		doCallBack(msgObj);
	}
	private void onLoginCancel() {
		JSONObject msgObj = new JSONObject();
		try {
			msgObj.put(CALL_BACK_FUNCTION_NAME, "OnLoginCancelled");
		} catch (Exception e) {
			e.printStackTrace();
		}
		doCallBack(msgObj);
	}
	private void onLogoutSuccess() {
		JSONObject msgObj = new JSONObject();
		try {
			msgObj.put(CALL_BACK_FUNCTION_NAME, "OnLogoutSucceed");
		} catch (Exception e) {
			e.printStackTrace();
		}
		doCallBack(msgObj);
	}
	private void onLogoutFail(String result) {
		JSONObject msgObj = new JSONObject();
		try {
			msgObj.put(CALL_BACK_FUNCTION_NAME, "OnLogoutFailed");
			msgObj.put(CALL_BACK_MESSAGE_NAME, result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		doCallBack(msgObj);
	}
	private void onSwitchAccountSuccess(String userId, String name, String token) {
		JSONObject msgObj = new JSONObject();
		try {
			msgObj.put(CALL_BACK_FUNCTION_NAME, "OnSwitchAccountSuccess");
			msgObj.put("userId", userId);
			msgObj.put("name", name);
			msgObj.put("token", token);
		} catch (Exception e) {
			e.printStackTrace();
		}
		doCallBack(msgObj);
	}
	private void onSwitchAccountCancel() {
		JSONObject msgObj = new JSONObject();
		try {
			msgObj.put(CALL_BACK_FUNCTION_NAME, "OnSwitchAccountCancel");
		} catch (Exception e) {
			e.printStackTrace();
		}
		doCallBack(msgObj);
	}
	private void onSwitchAccountFailed(String msg) {
		JSONObject msgObj = new JSONObject();
		try {
			msgObj.put(CALL_BACK_FUNCTION_NAME, "OnSwitchAccountFailed");
			msgObj.put("msg", msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		doCallBack(msgObj);
	}
	private void onBuyProductSucceed(String orderId) {
		JSONObject msgObj = new JSONObject();
		try {
			msgObj.put(CALL_BACK_FUNCTION_NAME, "OnBuyProductSucceed");
			msgObj.put("OrderID", orderId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		doCallBack(msgObj);
	}
	/**
	 * The failure message goes under "message", next to "orderId" and the numeric "rc".
	 */
	private void onBuyProductFailed(String orderId, String result, int code) {
		JSONObject msgObj = new JSONObject();
		try {
			msgObj.put(CALL_BACK_FUNCTION_NAME, "OnBuyProductFailed");
			msgObj.put(CALL_BACK_MESSAGE_NAME, result);
			msgObj.put("orderId", orderId);
			msgObj.put("rc", code);
		} catch (Exception e) {
			e.printStackTrace();
		}
		doCallBack(msgObj);
	}
	void onQuitConfirmResultCallBack(String result) {
		JSONObject msg = new JSONObject();
		Log.d(TAG, "========= onQuitConfirmResultCallBack =========");
		try {
			msg.put(CALL_BACK_FUNCTION_NAME, "OnGameQuitConfirmResult");
			msg.put(CALL_BACK_RESULT, result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		doCallBack(msg);
	}
	/**
	 * All events go to the same target, method OnMessage on GameObject SDKInterface, so the Unity
	 * side must look at functionName to tell them apart.
	 */
	private void doCallBack(JSONObject msgObj) {
		String objName = "SDKInterface";
		String funcName = "OnMessage";
		UnityPlayer.UnitySendMessage(objName, funcName, msgObj.toString());
	}
	private void PrintLuaLog(String tag, String msg) {
		JSONObject msgObj = new JSONObject();
		try {
			msgObj.put(CALL_BACK_FUNCTION_NAME, "PrintSDKLog");
			msgObj.put("tag", tag);
			msgObj.put("msg", msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		doCallBack(msgObj);
	}
	public void joinQQGroup(String key) {
		joinQQGroupInterface(key);
	}
	/**
	 * The key is added to the URI as it is, with no encoding. If no installed app handles the URI,
	 * startActivity throws, a toast is shown on the UI thread and false is returned; joinQQGroup
	 * ignores this return value.
	 */
	private boolean joinQQGroupInterface(String key) {
		Intent intent = new Intent();
		intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D" + key));
		try {
			startActivity(intent);
			return true;
		} catch (Exception e) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(MainActivity.this, "未安装QQ", Toast.LENGTH_SHORT).show();
				}
			});
			return false;
		}
	}
}
