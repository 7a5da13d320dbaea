package com.bramevel.util;

/**
 * Logger that Log forwards to once Log.createInstance has been called.
 */
public interface ILSLogger {

	void v(String tag, String msg);

	void d(String tag, String msg);

	void i(String tag, String msg);

	void e(String tag, String msg);
}
