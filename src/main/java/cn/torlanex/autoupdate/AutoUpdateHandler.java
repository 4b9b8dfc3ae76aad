/*
 * Routes update and download events onto the main thread. handleMessage maps each message code to
 * the matching method on the AutoUpdate instance, and UpdateInfoMessage carries the parsed update
 * details that setUpdateInfo receives.
 */
package cn.torlanex.autoupdate;

import android.os.Handler;
import android.os.Message;

public class AutoUpdateHandler extends Handler {
	
	/**
	 * Codes are only compared with msg.what. Senders must attach a String to HttpRequestComplete
	 * and an UpdateInfoMessage to setUpdateInfo, or the cast throws.
	 */
	public static final int HttpRequestComplete = 10000;
	public static final int setUpdateInfo       = 20000;
	public static final int refreshProgress     = 30000;
	
	public static final int beginDownLoad       = 40001;
	public static final int pauseDownLoad       = 40002;
	public static final int resumeDownLoad      = 40003;
	public static final int installDownLoad     = 40004;
	public static final int reDownLoad          = 40005;

	public static final int NetWorkError = 10001;
	
	/**
	 * Binds to the main looper of the instance's context. If AutoUpdate.init has not run,
	 * getContext returns null and construction throws.
	 */
	public AutoUpdateHandler() {
		super(AutoUpdate.getInstance().getContext().getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {

		
		super.handleMessage(msg);
		switch (msg.what) {
		case HttpRequestComplete: {
			AutoUpdate.getInstance().checkUpdateComplete((String)msg.obj);
			break;
		}
		case setUpdateInfo: {
			UpdateInfoMessage msgInfo = (UpdateInfoMessage)msg.obj;
			AutoUpdate.setUpdateInfo(msgInfo.isMust,msgInfo.appVersion,msgInfo.appSize,msgInfo.updateLog);
			break;
		}
		case refreshProgress: {
			AutoUpdate.getInstance().refreshProgress();
			break;
		}
		case beginDownLoad:{
			AutoUpdate.getInstance().initBeanDownload();
			break;
		}
		case pauseDownLoad:{
			AutoUpdate.getInstance().pauseDownload();
			break;
		}
		case resumeDownLoad:{
			AutoUpdate.getInstance().doDownload();
			break;
		}
		case reDownLoad:{
			AutoUpdate.getInstance().reloadDownload();
			break;
		}
		case installDownLoad:{
			AutoUpdate.getInstance().installDownload();
			break;
		}
		}
	}

	/**
	 * downLoadUrl travels with the message but is not passed to the native setUpdateInfo.
	 */
	public static class UpdateInfoMessage{
		public int isMust;
		public int appVersion;
		public String appSize;
		public String updateLog;
		public String downLoadUrl;
		public UpdateInfoMessage(int isMust,int appVersion, String appSize,String updateLog,String downLoadUrl) {
			this.isMust = isMust;
			this.appVersion = appVersion;
			this.appSize = appSize;
			this.updateLog = updateLog;
			this.downLoadUrl = downLoadUrl;
		}
	}
	
}
