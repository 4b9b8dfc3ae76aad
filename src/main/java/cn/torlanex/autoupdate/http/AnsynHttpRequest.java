/*
 * Posts params as a UTF-8 JSON body, blocking the calling thread, and reads the whole reply into
 * one string. Either the reply text under HttpRequestComplete or the exception text under
 * NetWorkError goes to a new AutoUpdateHandler as a single Message, so each call sends exactly one
 * result.
 */
package cn.torlanex.autoupdate.http;

import android.os.Message;

import cn.torlanex.autoupdate.AutoUpdateHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AnsynHttpRequest {

	public static void httpPost(String url, String params) {
		Message msg = new Message();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(params.getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				answer.write(buf, 0, n);
			}
			in.close();
			msg.what = AutoUpdateHandler.HttpRequestComplete;
			msg.obj = answer.toString("UTF-8");
		} catch (Exception e) {
			msg.what = AutoUpdateHandler.NetWorkError;
			msg.obj = e.toString();
		}
		new AutoUpdateHandler().sendMessage(msg);
	}
}
