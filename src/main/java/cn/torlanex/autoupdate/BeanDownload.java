/*
 * Mutable download record: file name, source URL, byte counts and a cross-thread stop flag.
 */
package cn.torlanex.autoupdate;

public class BeanDownload {
	public String name;
	public String url;
	public int state;
	public long loadedSize;
	public long size;
	public volatile boolean enable;
}
