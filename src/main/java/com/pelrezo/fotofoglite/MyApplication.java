/*
 * Application subclass holding one process-wide flag, licensed, which starts false.
 */
package com.pelrezo.fotofoglite;

import android.app.Application;

public class MyApplication extends Application {
	public boolean licensed = false;
}
