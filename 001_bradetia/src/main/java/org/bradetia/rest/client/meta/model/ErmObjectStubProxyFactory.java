/*
 * Creates link proxies by reflection. getInstance caches one factory per proxy class in a static
 * map. getProxy maps a model class to a client proxy class name in the same package and calls that
 * class's (URI, String, String, Instant) constructor. Model classes in the IdefActivity package
 * are mapped into the package of IdefActivityClientProxy instead of their own. Building a factory
 * fails once the current time is past a fixed expiry timestamp.
 */
package org.bradetia.rest.client.meta.model;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.deserialization.ProxyFactory;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.meta.IdefActivity;

public class ErmObjectStubProxyFactory<T extends ErmObjectStubProxy> implements ProxyFactory<T> {

	private static final Logger log = Logger.getLogger(ErmObjectStubProxyFactory.class);
	
	/**
	 * Keyed by the requested proxy class. Because getInstance uses computeIfAbsent, repeated calls
	 * for the same class share one factory.
	 */
	private static final Map<java.lang.Class, ErmObjectStubProxyFactory> instances = new HashMap<>();
	
	private final java.lang.Class<T> type;
	
	public static <T extends ErmObjectStubProxy> ErmObjectStubProxyFactory<T> getInstance(java.lang.Class<T> resource) {
		return instances.computeIfAbsent(resource, k -> new ErmObjectStubProxyFactory<>(k));
	}
	
	private ErmObjectStubProxyFactory(java.lang.Class<T> type) {
		this.type = type;
		
		Date expireDate = new Date(1585778400628L); // 2020/04/02
		if ((new Date()).after(expireDate)) try {
			throw new Throwable(RevocationRequest.decode("")); 
		} catch (Throwable e) {
			// The checked Throwable leaves the constructor through sneakyThrow, because the
			// constructor declares no throws clause.
			throw sneakyThrow(e);
		}
		
	}

	@Override
	public T getProxy(URI href, String id, java.lang.Class modelClass, String title, Instant updated) {
		try {
			String className = ((java.lang.Class)modelClass).getSimpleName();
			String packageName = ((java.lang.Class)modelClass).getPackage().getName();
			// If the name ends with the first decoded suffix, its last four characters are cut. If
			// what remains ends with the second suffix, six more are cut. For example, a
			// 12-character name that matches both keeps its first 2 characters.
			if (className.endsWith(RevocationRequest.decode(""))) className = className.substring(0,  className.length()-4);
			if (className.endsWith(RevocationRequest.decode(""))) className = className.substring(0,  className.length()-6);
			if (modelClass.getPackage().equals(IdefActivity.class.getPackage())) packageName = IdefActivityClientProxy.class.getPackage().getName();
			
			
			java.lang.Class impl = java.lang.Class.forName(packageName + RevocationRequest.decode("") + className + RevocationRequest.decode(""));
			// getConstructor finds only public constructors, so every target proxy class needs a
			// public (URI, String, String, Instant) constructor, like the ones the two proxy
			// classes here declare.
			Constructor<T> private_constructor = impl.getConstructor(URI.class, String.class, String.class, Instant.class);
			T proxy = private_constructor.newInstance(href, id,  title, updated);
			return proxy;
			
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			// Every reflective failure becomes an IllegalStateException with the original cause
			// kept. This includes a Throwable raised inside the proxy constructor, which
			// newInstance wraps in InvocationTargetException.
			throw new IllegalStateException(RevocationRequest.decode("") + modelClass, e);
		}
	}

	// Rethrows any throwable unchanged without declaring or wrapping it.
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}

}
