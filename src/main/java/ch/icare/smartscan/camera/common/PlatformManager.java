/*
 * Picks, at run time, an implementation of a service interface by the device's SDK level, loading
 * it by class name through reflection. Subclasses register candidates with addImplementation in
 * their constructor before any createInstance call. createInstance tries candidates from the
 * highest minimum level down and returns the fallback object when none fits or loads.
 */
package ch.icare.smartscan.camera.common;

import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Selects the best implementation of an interface based on runtime OS version.
 */

public abstract class PlatformManager {

	private final Class serviceClass;
	private final Object fallback;

	// minimum SDK version -> implementation class name, highest version first
	private final SortedMap implementations;

	protected PlatformManager(Class serviceClass, Object fallback) {
		if (!serviceClass.isInterface()) {
			throw new IllegalArgumentException();
		}
		if (!serviceClass.isInstance(fallback)) {
			throw new IllegalArgumentException();
		}
		this.serviceClass = serviceClass;
		this.fallback = fallback;
		// Reverse order makes keySet iterate from the highest minimum level down, e.g. keys 9 and
		// 11 come as 11, then 9.
		implementations = new TreeMap(Collections.reverseOrder());
	}

	public Object createInstance() {
		for (Integer minVersion : (Set<Integer>) implementations.keySet()) {
			if (Build.VERSION.SDK_INT < minVersion) {
				continue;
			}
			String implementationClassName = (String) implementations.get(minVersion);
			try {
				// Each success builds a new object through the public no-argument constructor; a
				// reflection failure is logged and the next lower level is tried.
				return Class.forName(implementationClassName).asSubclass(
						serviceClass).getConstructor().newInstance();
			} catch (ClassNotFoundException e) {
				Log.w("PlatformManager", e);
			} catch (IllegalAccessException e) {
				Log.w("PlatformManager", e);
			} catch (InstantiationException e) {
				Log.w("PlatformManager", e);
			} catch (NoSuchMethodException e) {
				Log.w("PlatformManager", e);
			} catch (InvocationTargetException e) {
				Log.w("PlatformManager", e);
			}
		}
		return fallback;
	}

	protected void addImplementation(int minVersion, String className) {
		implementations.put(minVersion, className);
	}

}
