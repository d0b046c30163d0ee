/*
 * Holds one app entry in public mutable fields: text fields, install links, os, an id and a
 * TableLayout.
 */
package com.norsano.recorder;

import android.widget.TableLayout;

public class MoreApp {
	
	public String  icon;
	public String  name;
	public String  install_google_play;
	public String  install_amazon_appstore;
	public String  install_apple_appstore;
	public String  install_windows_store;
	public String  install_direct;
	public String  os;
	public int id;
	public TableLayout tableLayout;
}
