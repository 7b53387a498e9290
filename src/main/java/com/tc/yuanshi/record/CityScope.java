/*
 * Plain holder pairing an id and name with four float bounds, set once by the constructor and read
 * through package-private fields.
 */
package com.tc.yuanshi.record;

public class CityScope {
	public CityScope(int id, String name, float maxla, float minla, float maxlo,
			float minlo) {
		super();
		this.id = id;
		this.name = name;
		this.maxla = maxla;
		this.minla = minla;
		this.maxlo = maxlo;
		this.minlo = minlo;
	}

	String name;
	float maxla;
	float minla;
	float maxlo;
	float minlo;
	int id;
}
