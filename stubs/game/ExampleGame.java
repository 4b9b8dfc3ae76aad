// Example: plays the game's part. Run: mvn -q test -Dtest=ExampleGame -Dupdate.url=http://127.0.0.1:PORT/updateGame/index.php
package game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.torlanex.autoupdate.AutoUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String url = System.getProperty("update.url");
		AutoUpdate.getInstance().init(activity, activity, 0, url);
		AutoUpdate.getInstance().checkUpdate();
		if (!NativeGame.until(() -> NativeGame.came("setUpdateInfo"), 10)) {
			System.out.println("game: nothing came back from " + url);
			return;
		}
		AutoUpdate.beginDownLoad();
		NativeGame.until(() -> NativeGame.came("downLoad"), 60);
		IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
		if (install != null) {
			Intent intent = install.intent;
			System.out.println("game: install " + intent.getAction() + " " + intent.getDataString() + " " + intent.getType() + " for result " + install.requestCode);
		}
		System.out.println("game: toast " + ShadowToast.getTextOfLatestToast());
	}
}
