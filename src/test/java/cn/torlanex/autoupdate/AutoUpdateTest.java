/*
 * Robolectric tests that drive AutoUpdate against a local UpdateServer. check() runs the version
 * check; each test then downloads, pauses, resumes, restarts or installs, and reads the outcome
 * from NativeGame.calls, the files in RES_LOAD_FOLDER, started activities and toasts. Download
 * threads post to the main looper, which runs only when idled, so tests use finish(). setUp clears
 * AutoUpdate's singleton and leftover files so the tests stay independent.
 */
package cn.torlanex.autoupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import game.NativeGame;
import server.UpdateServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {

	/**
	 * Where AutoUpdate is expected to save the finished APK, under this fixed name whatever file
	 * name the server offers.
	 */
	private static final String APK = UpdateUtils.RES_LOAD_FOLDER + "hqxxy.apk";
	/**
	 * 64 KiB, filled from seed 7 in setUp, so 65536 is the size the server reports and every run
	 * downloads the same bytes.
	 */
	private final byte[] _apk = new byte[64 * 1024];
	/**
	 * Offsets are added from server threads, so the list is concurrent.
	 */
	private final List<Integer> _froms = new CopyOnWriteArrayList<Integer>();
	/**
	 * While it is closed, the first download gets half the file and then stalls; once it is open,
	 * every send goes out whole.
	 */
	private final CountDownLatch _gate = new CountDownLatch(1);
	private Activity _activity;
	private UpdateServer _server;
	private File _apkFile;

	@Before
	public void setUp() throws Exception {
		// Clears the singleton so that init and checkUpdate start afresh in each test.
		Field instance = AutoUpdate.class.getDeclaredField("_instanse");
		instance.setAccessible(true);
		instance.set(null, null);
		NativeGame.calls.clear();
		// Leftover files would shift the resume offsets and the install checks.
		UpdateUtils.delFile(APK);
		UpdateUtils.delFile(APK + ".tmp");
		new Random(7).nextBytes(_apk);
		_activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		if (_server != null) _server.stop();
	}

	// Starts the update server stand-in offering _apk; its first download sends half the file, then waits for _gate.
	private void check(int version, int minVersion) throws Exception {
		_apkFile = File.createTempFile("new", ".apk");
		_apkFile.deleteOnExit();
		Files.write(_apkFile.toPath(), _apk);
		_server = new UpdateServer(0, _apkFile.getPath(), version, minVersion) {
			@Override
			protected void send(OutputStream out, byte[] bytes, int from) throws IOException {
				_froms.add(from);
				if (_gate.getCount() == 0) {
					super.send(out, bytes, from);
					return;
				}
				// Writes half of the whole file and ignores from; in these tests the gate is shut
				// only for the first request, which asks from 0.
				out.write(bytes, 0, bytes.length / 2);
				out.flush();
				try {
					// Holds the connection open, so the client is still mid-download when the test
					// pauses.
					_gate.await();
				} catch (InterruptedException e) {
				}
			}
		};
		// Port 0 let the system pick a free port, which is read back here.
		AutoUpdate.getInstance().init(_activity, _activity, 0, "http://127.0.0.1:" + _server.port() + "/updateGame/index.php");
		AutoUpdate.getInstance().checkUpdate();
		// Idles the main looper for up to 10 seconds until AutoUpdate logs under httpRequest:,
		// which marks the check reply as handled.
		assertTrue(NativeGame.until(() -> !ShadowLog.getLogsForTag("httpRequest:").isEmpty(), 10));
	}

	// Lets the download threads end, and the main looper take what they sent.
	private static void finish() throws InterruptedException {
		// The joins wait up to 10 seconds per download thread, and the second idle delivers the
		// messages those threads left behind.
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof AutoUpdate.DownloadThread) t.join(10000);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void checkUpdateSendsDeviceAndGivesUpdateInfo() throws Exception {
		TelephonyManager phone = (TelephonyManager) _activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("860000000000001");
		shadowOf(phone).setSubscriberId("460000000000002");
		check(2, 2);
		assertEquals("{\"ChannelID\":1001,\"IMEI\":\"860000000000001\",\"IMSI\":\"460000000000002\",\"APPVersion\":1}", _server.lastCheck);
		// isMust is 1 because the posted version 1 is below minVersion 2, and 65536 is the file
		// length.
		assertEquals("[setUpdateInfo 1 2 65536 " + _apkFile.getName() + " version 2]", NativeGame.calls.toString());
	}

	@Test
	public void checkUpdateGivesNothingWithoutANewerVersion() throws Exception {
		// The posted version 1 is not below 1, so the server answers isUpdate 0.
		check(1, 0);
		assertTrue(NativeGame.calls.isEmpty());
	}

	@Test
	public void downloadCompletesAndInstallsOnlyTheRightFile() throws Exception {
		check(2, 0);
		_gate.countDown();
		AutoUpdate.beginDownLoad();
		finish();
		int completed = NativeGame.calls.indexOf("downLoadCompleted");
		// The last progress report before completion must be 100.
		assertEquals("setUpdateProgress 100", NativeGame.calls.get(completed - 1));
		assertArrayEquals(_apk, Files.readAllBytes(new File(APK).toPath()));
		IntentForResult install = shadowOf(_activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, install.intent.getAction());
		assertEquals("file://" + APK, install.intent.getDataString());
		assertEquals("application/vnd.android.package-archive", install.intent.getType());
		assertEquals(AutoUpdate.CODE, install.requestCode);

		// A single byte no longer matches the server's fileMd5, so install must refuse with a
		// toast and start nothing.
		Files.write(new File(APK).toPath(), new byte[] { 1 });
		AutoUpdate.beginInstall();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("文件MD5值不一致", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(_activity).getNextStartedActivityForResult());

		new File(APK).delete();
		AutoUpdate.beginInstall();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("安装失败", ShadowToast.getTextOfLatestToast());
	}

	// Pauses once half the file is on disk.
	private void pause() throws Exception {
		AutoUpdate.beginDownLoad();
		File tmp = new File(APK + ".tmp");
		// The stalled first response leaves exactly half the file in the temp file.
		assertTrue(NativeGame.until(() -> tmp.length() == _apk.length / 2, 10));
		AutoUpdate.beginPauseDownLoad();
		shadowOf(Looper.getMainLooper()).idle();
		// Opening the gate only after the pause lets the stalled server thread return, so the
		// download thread can end.
		_gate.countDown();
		finish();
		// A pause must report neither downLoadFailed nor downLoadCompleted.
		assertFalse(NativeGame.came("downLoad"));
		assertTrue(tmp.length() < _apk.length);
	}

	@Test
	public void resumeGoesOnFromTheBytesOnDisk() throws Exception {
		check(2, 0);
		pause();
		int onDisk = (int) new File(APK + ".tmp").length();
		AutoUpdate.beginResumeDownLoad();
		finish();
		// The first GET asked from 0, and the resumed one from the bytes already in the temp file.
		assertEquals("[0, " + onDisk + "]", _froms.toString());
		assertTrue(NativeGame.came("downLoadCompleted"));
		assertArrayEquals(_apk, Files.readAllBytes(new File(APK).toPath()));
	}

	@Test
	public void reDownLoadStartsOverFromZero() throws Exception {
		check(2, 0);
		pause();
		AutoUpdate.reDownLoad();
		finish();
		// Both GETs asked from 0, so reDownLoad does not reuse the partial temp file.
		assertEquals("[0, 0]", _froms.toString());
		assertTrue(NativeGame.came("downLoadCompleted"));
		assertArrayEquals(_apk, Files.readAllBytes(new File(APK).toPath()));
	}

	@Test
	public void downloadThatCannotBeHadFails() throws Exception {
		check(2, 0);
		// With the server gone the GET fails, which must end in downLoadFailed and leave no
		// finished APK.
		_server.stop();
		AutoUpdate.beginDownLoad();
		finish();
		assertEquals("downLoadFailed", NativeGame.calls.get(NativeGame.calls.size() - 1));
		assertFalse(new File(APK).exists());
	}

	@Test
	public void progressTextAndShare() {
		BeanDownload bean = new BeanDownload();
		// Size 0 must give 0% and 0 rather than fail on the division.
		assertEquals("0%", AutoUpdate.getProgressTxt(bean));
		assertEquals(0, AutoUpdate.getProgressInt(bean, 200));
		bean.size = 1000;
		bean.loadedSize = 453;
		// 453 of 1000 bytes gives 45.3%, and 453 * 200 / 1000 = 90.6 comes out as 90.
		assertEquals("45.3%", AutoUpdate.getProgressTxt(bean));
		assertEquals(90, AutoUpdate.getProgressInt(bean, 200));
	}

	@Test
	public void createFileNeedsMountedStorageAndDelFileRemovesIt() throws Exception {
		String dir = Files.createTempDirectory("update").toString() + "/hqxxy";
		// With storage not mounted, createFile returns false and makes no folder; once storage is
		// mounted it creates dir/game.apk.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(UpdateUtils.createFile(dir, "game"));
		assertFalse(new File(dir).exists());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(UpdateUtils.createFile(dir, "game"));
		assertTrue(new File(dir + "/game.apk").isFile());
		UpdateUtils.delFile(dir + "/game.apk");
		assertFalse(new File(dir + "/game.apk").exists());
	}
}
