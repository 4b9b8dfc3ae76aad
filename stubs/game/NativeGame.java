// Stand-in for the game's native (C++) side: a Robolectric shadow of AutoUpdate's four native callbacks.
// It prints each call with its values and keeps it in calls, for the example and the tests.
package game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.torlanex.autoupdate.AutoUpdate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AutoUpdate.class)
public class NativeGame {

	public static final List<String> calls = new CopyOnWriteArrayList<String>();

	private static void tell(String call) {
		System.out.println("game <- " + call);
		calls.add(call);
	}

	public static boolean came(String prefix) {
		for (String call : calls) {
			if (call.startsWith(prefix)) return true;
		}
		return false;
	}

	// Runs the main looper until done holds, for at most the given seconds.
	public static boolean until(BooleanSupplier done, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			Thread.sleep(10);
		}
		return false;
	}

	@Implementation
	protected static void setUpdateInfo(int isMust, int appVersion, String appSize, String updateLog) {
		tell("setUpdateInfo " + isMust + " " + appVersion + " " + appSize + " " + updateLog);
	}

	@Implementation
	protected static void setUpdateProgress(int progress) {
		tell("setUpdateProgress " + progress);
	}

	@Implementation
	protected static void downLoadFailed() {
		tell("downLoadFailed");
	}

	@Implementation
	protected static void downLoadCompleted() {
		tell("downLoadCompleted");
	}
}
