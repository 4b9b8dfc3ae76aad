/*
 * Posts the prepared JSON parameters to the version URL of the AutoUpdate instance. setParams must
 * be called before run, and any exception is only printed.
 */
package cn.torlanex.autoupdate;

import cn.torlanex.autoupdate.http.AnsynHttpRequest;

public class UpdateThread implements Runnable {
	private String _params;
	public void setParams(String params) {
		_params = params;
	}
	
	@Override
	public void run() {
		try {
			AnsynHttpRequest.httpPost(AutoUpdate.getInstance().getVersionUrl(), _params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
