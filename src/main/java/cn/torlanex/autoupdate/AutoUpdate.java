/*
 * Runs an in-app update flow as one process-wide instance. checkUpdate posts device and version
 * data from a background thread, and checkUpdateComplete parses the server's JSON reply and passes
 * the update info to native code through the main-thread handler. The static begin, pause, resume,
 * reDownLoad and beginInstall methods post handler messages that start or control a
 * DownloadThread. One BeanDownload is shared by the download thread and the main thread, and its
 * state field drives refreshProgress, which reports a percentage, reports failure, or checks the
 * file's MD5 and opens the installer. init must run first, because the handler and the UpdateUtils
 * lookups read the stored context.
 */
package cn.torlanex.autoupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.torlanex.autoupdate.utils.Network;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.DecimalFormat;

import org.json.JSONObject;

public class AutoUpdate {

	public static final int REFRESH = 1;
	/**
	 * Request code passed to startActivityForResult when the installer is launched, so the
	 * activity can recognise that result.
	 */
	public static final int CODE = 10;

	private BeanDownload bean;
	/**
	 * volatile is needed for the double-checked locking in getInstance, so another thread never
	 * sees a partly constructed instance.
	 */
	private volatile static AutoUpdate _instanse;
	private AutoUpdate() {
		
	}
	public static AutoUpdate getInstance() {
		if (_instanse == null) {
			synchronized (AutoUpdate.class) {
				if (_instanse == null) {
					_instanse = new AutoUpdate();
				}
			}
		}
		return _instanse;
	}
	
	/**
	 * Set by init and read by AutoUpdateHandler's constructor and every UpdateUtils lookup.
	 */
	private Context   _context;
	public Context getContext() {
		return _context;
	}
	
	private int _reqNet;
	public int getReqNet() {
		return _reqNet;
	}
	
	private String _versionUrl;
	public String getVersionUrl() {
		return _versionUrl;
	}
	
	private Activity _activity;
	private AutoUpdateHandler handler;
	
	/**
	 * Set from the server reply in checkUpdateComplete and copied into the bean by
	 * initBeanDownload, so a download uses the URL from the last check.
	 */
	private String _downloadUrl;
	
	/**
	 * Lowercased expected digest from the reply, which installDownload compares against the
	 * downloaded file's hash.
	 */
	private String _fileMd5;
	
	private String _packageName;
	
	/**
	 * Makes refreshProgress launch the installer once per completed download; DownloadThread
	 * clears it each time a download finishes.
	 */
	private boolean isInstalling = false;
	
	/**
	 * Must be called before any other method. _context is assigned before the handler is built
	 * because the AutoUpdateHandler constructor reads the context through getInstance.
	 */
	public void init(Activity activity,Context context,int reqNet,String versionUrl) {
		_activity  = activity;
		_context   = context;
		_reqNet    = reqNet;
		_versionUrl = versionUrl;
		handler = new AutoUpdateHandler();
	}
	
	/**
	 * Builds the request body on the calling thread and sends it from a new thread. Any exception
	 * while building, such as a JSONException, is dropped silently, and then no check is sent.
	 */
	public void checkUpdate() {//不带参数
		
		try {
			UpdateThread t = new UpdateThread();
			JSONObject json = new JSONObject();
			json.put("ChannelID",  UpdateUtils.getChannelID("channelId"));
			json.put("IMEI",       UpdateUtils.getIMEI());
			json.put("IMSI",       UpdateUtils.getIMSI());
			json.put("APPVersion", UpdateUtils.getVersionCode());
			
			t.setParams(json.toString());

			Thread thread = new Thread(t);
			thread.start();

		}catch (Exception e) {}
	}
	
	/**
	 * Runs on the main thread through the HttpRequestComplete message. If a required key is
	 * missing, getInt or getString throws, the error is logged and nothing is posted. Update info
	 * is posted only when isUpdate is 1 and the download URL is non-empty.
	 */
	public void checkUpdateComplete(String httpRequest) {
		
		Log.e("httpRequest:", httpRequest);
		try {
			JSONObject json = new JSONObject(httpRequest);
			
			int    isUpdate    = json.getInt("isUpdate");    //1:需要升级
			int    isMust      = json.getInt("isMust");      //是否强制更新
			int    appVersion  = json.getInt("APPVersion");  //版本号
			String appSize     = json.getString("apkSize");  //apk文件大小
			_downloadUrl       = json.getString("downloadUrl");  //下载地址
			String updateLog   = json.getString("updateLog");//更新内容
			if(json.has("fileMd5"))
			{
				_fileMd5 = json.getString("fileMd5").toLowerCase();		
			}
			else{
				_fileMd5= "";
			}
			if(json.has("packageName"))
			{
				_packageName = json.getString("packageName").toLowerCase();	
			}
			else{
				_packageName = "";
			}
			
			if(isUpdate == 1 && _downloadUrl!= null && _downloadUrl.length()>0){//需要更新
				
				Message msg = new Message();
				msg.what = AutoUpdateHandler.setUpdateInfo;
				msg.obj = new AutoUpdateHandler.UpdateInfoMessage(isMust,appVersion,appSize,updateLog,_downloadUrl);
				// A new handler is also bound to the main looper, so setUpdateInfo is delivered on
				// the main thread.
				new AutoUpdateHandler().sendMessage(msg);
			}
		} catch (Exception e) {
			Log.e("checkUpdateComplete-error:", e.toString());
		}
	}
	
	/**
	 * Runs on the main thread for each refreshProgress message. Example: loadedSize 512 of size
	 * 2048 gives floor(512*100.0/2048) = 25. A size of 0 reports 0 instead of dividing by zero.
	 */
	public void refreshProgress() {
		// State 3 means the last run neither completed nor was paused, so failure is reported and
		// no percentage is sent.
		if(bean.state == 3 )
		{
			AutoUpdate.downLoadFailed();
			return;
		}
		Log.e("refreshProgress", String.valueOf(bean.loadedSize));
		Log.e("downloadSize", String.valueOf(bean.size));
	
		int result = (bean.size>0)?(int) Math.floor(bean.loadedSize * 100 * 1.0 / bean.size):0;
		setUpdateProgress(result);
		// Several refreshes can arrive after completion. Only the first one, while isInstalling is
		// false, starts the install.
		if(bean.state == 1 )
		{
			if(isInstalling)return;
			isInstalling = true;
			AutoUpdate.downLoadCompleted();
			installDownload();
		}
		
	}
	
	
	/**
	 * Starts a new download under a fixed file name with the URL from the last check. State 2 is
	 * only the starting value; DownloadThread sets 0 once it runs.
	 */
	public void initBeanDownload(){
	
		bean = new BeanDownload();
		bean.name = "hqxxy.apk"; //提供文件名称再告知
		bean.url = _downloadUrl; //提供下载地址再告知
		bean.state = 2; // 0暂停 1安装 2继续 3重试
		bean.loadedSize = 0;
		bean.size = 0;
		bean.enable = true;
		doDownload();
	}
	
	/**
	 * Only clears the enable flag. If the running thread then returns incomplete with enable
	 * false, it sets state 2 so the download can be resumed.
	 */
	public void pauseDownload(){
		bean.enable = false;
		handler.sendEmptyMessage( AutoUpdateHandler.refreshProgress );
	}
	

	/**
	 * The refresh is queued before the thread starts so the UI shows current progress at once.
	 * Unlike reloadDownload, this keeps loadedSize and size.
	 */
	public void doDownload() {
		handler.sendEmptyMessage( AutoUpdateHandler.refreshProgress );
		DownloadThread dt = new DownloadThread();
		dt.start();
	}
	
	/**
	 * Zeroes the counters before starting, so a retry reports progress from zero.
	 */
	public void reloadDownload(){
		bean.loadedSize = 0;
		bean.size = 0;
		bean.enable = true;
		doDownload();
	}
	
	/**
	 * Calls download2File synchronously and then classifies the result. It is complete when size
	 * is known and loadedSize equals it, paused when enable was cleared, and failed otherwise. It
	 * then posts a refresh so the main thread reacts.
	 */
	class DownloadThread extends Thread {
		
		@Override
		public void run(){
			bean.state = 0;
			// Reset here because pauseDownload may have cleared it before a resume.
			bean.enable = true;
			Network.download2File(_context, bean,handler);
			if(bean.size > 0 && bean.loadedSize == bean.size)
			{
				String localPath= UpdateUtils.RES_LOAD_FOLDER + bean.name ;
				// Renames the .tmp sibling to the final name, which is the path installDownload
				// hashes.
				File tmpFile = new File(localPath+ ".tmp");
			    tmpFile.renameTo(new File(localPath));
			    bean.enable = false;
			    isInstalling = false;
			    bean.state = 1;
			}
			else if(bean.enable == false){
				bean.state = 2;
			}else{
				bean.state = 3;
			}
			handler.sendEmptyMessage( AutoUpdateHandler.refreshProgress );
		}
	} 
	
	
	 /**
	  * Maps the whole file read-only and feeds it to MD5; signum 1 keeps the BigInteger positive.
	  * A missing file throws FileNotFoundException, and any other failure is printed and null is
	  * returned.
	  */
	 private static String getMd5ByFile(String sFile) throws FileNotFoundException {
	        String value = null;
	        File file = new File(sFile);
	        FileInputStream in = new FileInputStream(file);
	        try {
	            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
	            MessageDigest md5 = MessageDigest.getInstance("MD5");
	            md5.update(byteBuffer);
	            BigInteger bi = new BigInteger(1, md5.digest());
	            // keep leading zeros so the hex string is always 32 chars
	            value = String.format("%032x", bi);
	        } catch (Exception e) {

	            e.printStackTrace();
	        } finally {
	            if (null != in) {
	                try {
	                    in.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }

	        return value;
	    }
	
	
	/**
	 * Keeps at most one decimal: 1 of 3 gives 33.3% and 1 of 4 gives 25%. Size 0 gives 0%.
	 */
	public static String getProgressTxt(BeanDownload bean){
		
		String resStr = "0%";
		if(bean.size != 0){
			double result = bean.loadedSize * 1.0 / bean.size;
			DecimalFormat decFormat = new DecimalFormat("#.#%");
			resStr = decFormat.format(result);
		}
		return resStr;
	}
	
	/**
	 * Converts bytes to whole kilobytes by shifting right 10, which truncates: 3072 gives 3k and
	 * 1023 gives 0k. A size of 0 or less gives the unknown label.
	 */
	private String formatSizeTxt(long size){
		String sizeTxt = "未知";
		if(size > 0){
			size = size >> 10; //k math
			sizeTxt = String.valueOf(size)+"k";
		}
		return sizeTxt;
	}
	
	/**
	 * Scales progress to 0..max with truncation: 1 of 3 with max 1000 gives 333. Returns 0 until
	 * size is known.
	 */
	public static int getProgressInt(BeanDownload bean, int max){
		int result = 0;
		if(bean.size > 0){
			result = (int) (bean.loadedSize * max * 1.0 / bean.size);
		}
		return result;
	}
	
	/**
	 * Maps the state to a button label. Any unlisted state keeps the install label.
	 */
	private String getTxt(BeanDownload bean){
		String txt = "安装";
		switch(bean.state){
		case 0:
			txt = "暂停";
			break;
		case 2:
			txt = "继续";
			break;
		case 1:
			txt = "安装";
			break;
		case 3:
			txt = "重载";
			break;
		}
		return txt;
	}
	
	
	/**
	 * False only when a pause has been requested while the state is still 0.
	 */
	private boolean isEnable(BeanDownload bean){
		boolean enable = true;
		if(bean.enable == false && bean.state == 0){
			enable = false;
		}
		return enable;
	}
	
	/**
	 * Hashes the file at the final path and opens the package installer through ACTION_VIEW with
	 * the APK MIME type, but only when the hash matches _fileMd5. A null hash makes toLowerCase
	 * throw, which lands in the catch and shows the failure toast.
	 */
	public void installDownload(){
		String localPath= UpdateUtils.RES_LOAD_FOLDER + bean.name ;
		try {
			String versionMd5 = getMd5ByFile(localPath);
			if(_fileMd5.equals(versionMd5.toLowerCase()))
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);  
				intent.setDataAndType(Uri.parse("file://" + localPath), "application/vnd.android.package-archive");  
				_activity.startActivityForResult(intent, AutoUpdate.CODE);
			}
			else
			{
				Toast.makeText(_context, "文件MD5值不一致", Toast.LENGTH_LONG).show();
			}
	    
		}catch (Exception e) {			
			Log.e("installDownload-error:", e.toString());
			Toast.makeText(_context, "安装失败", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * These statics post to the instance's main-looper handler, so they can be called from any
	 * thread once init has run. The work itself runs in handleMessage.
	 */
	public static void beginDownLoad() {
		AutoUpdate.getInstance().handler.sendEmptyMessage( AutoUpdateHandler.beginDownLoad );//下载(开始/暂停)
	}
	
	public static void beginPauseDownLoad() {
		AutoUpdate.getInstance().handler.sendEmptyMessage( AutoUpdateHandler.pauseDownLoad );//暂停
	}
	
	public static void beginResumeDownLoad() {
		AutoUpdate.getInstance().handler.sendEmptyMessage( AutoUpdateHandler.resumeDownLoad );//继续
	}
	
	public static void reDownLoad() {
		AutoUpdate.getInstance().handler.sendEmptyMessage( AutoUpdateHandler.reDownLoad );//重载
	}
	
	public static void beginInstall() {
		AutoUpdate.getInstance().handler.sendEmptyMessage( AutoUpdateHandler.installDownLoad );//安装
	}
	
	/**
	 * Implemented in native code through JNI. All four are called on the main thread.
	 */
	public static native void setUpdateInfo(int isMust, int appVersion, String appSize,String updateLog);
	
	public static native void setUpdateProgress(int progress);
	
	public static native void downLoadFailed();
	public static native void downLoadCompleted();
}
