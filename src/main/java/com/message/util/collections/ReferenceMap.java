package com.message.util.collections;

import org.apache.commons.collections4.map.AbstractReferenceMap.ReferenceStrength;

/**
 * A map whose keys and values are held by hard, soft or weak references, chosen by the int
 * strengths HARD (0), SOFT (1) and WEAK (2); entries whose referent was collected disappear.
 * Backed by commons-collections4's ReferenceMap.
 */
public class ReferenceMap<K, V> extends org.apache.commons.collections4.map.ReferenceMap<K, V> {
	private static final long serialVersionUID = 1L;

	public static final int HARD = 0;
	public static final int SOFT = 1;
	public static final int WEAK = 2;

	public ReferenceMap(int keyType, int valueType) {
		super(ReferenceStrength.resolve(keyType), ReferenceStrength.resolve(valueType));
	}
}
