/*
 * Downloads bean.url into RES_LOAD_FOLDER + name + ".tmp", blocking the calling thread and posting
 * refreshProgress to handler after each chunk. When loadedSize is above 0 it asks for the rest
 * with a Range header and appends to the temp file, so a paused download resumes. Clearing enable
 * from another thread stops it before the next read, and errors are only printed.
 */
package cn.torlanex.autoupdate.utils;

import android.content.Context;
import android.os.Handler;

import cn.torlanex.autoupdate.AutoUpdateHandler;
import cn.torlanex.autoupdate.BeanDownload;
import cn.torlanex.autoupdate.UpdateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Network {

	public static void download2File(Context context, BeanDownload bean, Handler handler) {
		new File(UpdateUtils.RES_LOAD_FOLDER).mkdirs();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(bean.url).openConnection();
			if (bean.loadedSize > 0) {
				conn.setRequestProperty("Range", "bytes=" + bean.loadedSize + "-");
			}
			InputStream in = conn.getInputStream();
			// The total is the bytes already on disk plus this reply's length, for example 32768 +
			// 32768 = 65536.
			bean.size = bean.loadedSize + conn.getContentLengthLong();
			FileOutputStream out = new FileOutputStream(UpdateUtils.RES_LOAD_FOLDER + bean.name + ".tmp", bean.loadedSize > 0);
			byte[] buf = new byte[4096];
			int n;
			try {
				while (bean.enable && (n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					bean.loadedSize += n;
					handler.sendEmptyMessage(AutoUpdateHandler.refreshProgress);
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
