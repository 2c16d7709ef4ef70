package com.pelrezo.fotofoglite;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycles objects: newObject hands back a freed one while there is one, otherwise a new one from
 * the factory. free keeps at most maxSize objects for reuse and lets the rest go.
 */
public class Pool<T> {

	public interface PoolObjectFactory<T> {
		public T createObject();
	}

	private final List<T> freeObjects;
	private final PoolObjectFactory<T> factory;
	private final int maxSize;

	public Pool(PoolObjectFactory<T> factory, int maxSize) {
		this.factory = factory;
		this.maxSize = maxSize;
		this.freeObjects = new ArrayList<T>(maxSize);
	}

	public T newObject() {
		if (freeObjects.size() == 0)
			return factory.createObject();
		return freeObjects.remove(freeObjects.size() - 1);
	}

	public void free(T object) {
		if (freeObjects.size() < maxSize)
			freeObjects.add(object);
	}
}
