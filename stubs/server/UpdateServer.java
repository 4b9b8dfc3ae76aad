// Stand-in for the update server behind UpdateUtils.versionUrl (updateGame/index.php), which can't be had here.
// A POST is the update check: it reads the posted APPVersion and answers what checkUpdateComplete reads.
// A GET serves the offered APK, from the offset of a "Range: bytes=N-" header when there is one.
// Run: java stubs/server/UpdateServer.java PORT APK VERSION [MIN_VERSION]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer implements HttpHandler {

	private final byte[] _apk;
	private final String _name;
	private final String _md5;
	private final int _version;
	private final int _minVersion;
	private final HttpServer _server;
	public volatile String lastCheck;

	public UpdateServer(int port, String apk, int version, int minVersion) throws Exception {
		_apk = Files.readAllBytes(new File(apk).toPath());
		_name = new File(apk).getName();
		_md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(_apk)));
		_version = version;
		_minVersion = minVersion;
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.createContext("/", this);
		_server.setExecutor(Executors.newCachedThreadPool());
		_server.start();
		System.out.println("update server: http://127.0.0.1:" + port() + "/updateGame/index.php offers " + _name + " version " + version);
	}

	public int port() {
		return _server.getAddress().getPort();
	}

	public void stop() {
		_server.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		if ("POST".equals(ex.getRequestMethod())) {
			lastCheck = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			System.out.println("update server: check " + lastCheck);
			Matcher m = Pattern.compile("\"APPVersion\":(\\d+)").matcher(lastCheck);
			int posted = m.find() ? Integer.parseInt(m.group(1)) : 0;
			String answer = "{\"isUpdate\":" + (posted < _version ? 1 : 0) + ",\"isMust\":" + (posted < _minVersion ? 1 : 0)
					+ ",\"APPVersion\":" + _version + ",\"apkSize\":" + _apk.length
					+ ",\"downloadUrl\":\"http://" + ex.getRequestHeaders().getFirst("Host") + "/" + _name + "\""
					+ ",\"updateLog\":\"" + _name + " version " + _version + "\",\"fileMd5\":\"" + _md5 + "\"}";
			byte[] body = answer.getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
		} else {
			String range = ex.getRequestHeaders().getFirst("Range");
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			System.out.println("update server: " + _name + " from byte " + from);
			if (from > 0) {
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (_apk.length - 1) + "/" + _apk.length);
			}
			ex.sendResponseHeaders(from > 0 ? 206 : 200, _apk.length - from);
			send(ex.getResponseBody(), _apk, from);
		}
		ex.close();
	}

	protected void send(OutputStream out, byte[] apk, int from) throws IOException {
		out.write(apk, from, apk.length - from);
	}

	public static void main(String[] args) throws Exception {
		new UpdateServer(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 0);
	}
}
