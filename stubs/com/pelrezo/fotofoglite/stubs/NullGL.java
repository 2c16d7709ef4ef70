package com.pelrezo.fotofoglite.stubs;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's OpenGL ES driver, which Robolectric does not have: a GL10 whose every
 * call does nothing and answers 0, false or null.
 */
public final class NullGL {

	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> {
				Class<?> type = method.getReturnType();
				return type == int.class ? 0 : type == boolean.class ? false : null;
			});

	private NullGL() {
	}
}
