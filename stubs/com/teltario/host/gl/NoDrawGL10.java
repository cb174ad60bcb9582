package com.teltario.host.gl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stands in for the device's OpenGL ES 1.0 driver (GL10) where there is no GPU: every call is
 * accepted and draws nothing; calls that return a value return zero, false or null. The host
 * hands it to a GLSurfaceView.Renderer's onSurfaceCreated, onSurfaceChanged and onDrawFrame.
 */
public final class NoDrawGL10 {

	private NoDrawGL10() {
	}

	public static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getDeclaringClass() == Object.class) {
							switch (method.getName()) {
							case "equals":
								return proxy == args[0];
							case "hashCode":
								return System.identityHashCode(proxy);
							default:
								return "NoDrawGL10";
							}
						}
						Class<?> type = method.getReturnType();
						if (type == boolean.class) {
							return false;
						} else if (type == int.class) {
							return 0;
						} else if (type == float.class) {
							return 0f;
						}
						return null;
					}
				});
	}
}
