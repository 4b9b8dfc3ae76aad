/*
 * Static helpers that read device identifiers, the app's version code and its channel meta-data
 * through the context of the AutoUpdate instance, and that prepare files on external storage. Each
 * lookup catches its expected exception and falls back to an empty string or 0, so checkUpdate
 * still builds its request.
 */
package cn.torlanex.autoupdate;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;

public class UpdateUtils {
	public final static String versionUrl = "http://updates.example/updateGame/index.php";
	/**
	 * An absolute folder under /sdcard that ends in a separator, so callers append a file name
	 * directly.
	 */
	public static final String RES_LOAD_FOLDER = File.separator +"sdcard"+File.separator +"hqxxy"+File.separator;
	
	/**
	 * Set by createFile and kept as static state for later callers.
	 */
	public static File      updateDir  = null;
	public static File      updateFile = null;
	
    /**
     * True only when the SIM reports READY. Any exception, including a missing context, returns
     * false.
     */
    public static boolean isCanUseSim()
    {
        try
        {   
        	TelephonyManager mgr = (TelephonyManager) AutoUpdate.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (TelephonyManager.SIM_STATE_READY==mgr.getSimState())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
	
	/**
	 * Returns an empty string when no SIM is ready. Any exception from the telephony call, such as
	 * a missing permission, is ignored and the empty value is kept.
	 */
	public static String getIMSI()
	{
	    String imsi = "";
	    if (!isCanUseSim())
	    {
	         return imsi;
	    }
	    try
	    {
	        TelephonyManager telephonyManager = (TelephonyManager)AutoUpdate.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
	        imsi = telephonyManager.getSubscriberId();
	    }
	    catch (Exception e)
	    {
	    }
	    return imsi;
	}
	
	/**
	 * Unlike getIMSI, this makes no SIM check. A failure also leaves the empty string.
	 */
	public static String getIMEI()  
	{
		String imei = "";  
	    try
	    {
	       TelephonyManager telephonyManager = (TelephonyManager)AutoUpdate.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
	       imei = telephonyManager.getDeviceId();
	    }
	    catch (Exception e)
	    {
	    }
	    return imei;
	}
	
	/**
	 * Returns 0 if the package lookup fails.
	 */
	public static int getVersionCode(){
		int versionCode = 0;
		try {
			PackageInfo pi = AutoUpdate.getInstance().getContext().getPackageManager().getPackageInfo(AutoUpdate.getInstance().getContext().getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	/**
	 * Reads an int from the application meta-data. Bundle.getInt gives 0 for an absent key, and 0
	 * is also returned when the package is not found.
	 */
	public static int getChannelID(String name){
		ApplicationInfo appInfo;
		int value = 0;
		try {
			appInfo = AutoUpdate.getInstance().getContext().getPackageManager().getApplicationInfo(AutoUpdate.getInstance().getContext().getPackageName(), PackageManager.GET_META_DATA);
			value = appInfo.metaData.getInt(name);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	
	/**
	 * Acts only when external storage is mounted. It then builds url/ and url/name.apk and creates
	 * the folder and an empty file if they are missing. Returns false if storage is not mounted or
	 * if creating the file throws.
	 */
	public static boolean createFile(String url, String name) {
        boolean flag = false;
        String filePath = "";
        String folderPath = "";
        String sdCardExist = Environment.getExternalStorageState();
        if (sdCardExist.equals(Environment.MEDIA_MOUNTED)) {
            folderPath = url + "/";
            filePath = url + "/" + name + ".apk";
            
            updateDir  = new File(folderPath);
            updateFile = new File(filePath);

            if (!updateDir.exists()) {
            	updateDir.mkdirs();
            }
            if (!updateFile.exists()) {
            	try {
            		updateFile.createNewFile();
                } catch (Exception e) {
                	e.printStackTrace();
                    return false;
                }
            }
            flag = true;
        }
        return flag;
    }

    public static void delFile(String name) {
        File file = new File(name);
        if (file.exists()) {
            file.delete();
        }
    }
	
}
