// Stand-in for the embedded OSM map engine: its settings, only the map rotation mode (0 = none).
package net.osmand.plus;

public class OsmandSettings {
	public final Preference<Integer> ROTATE_MAP = new Preference<Integer>(0);

	public static class Preference<T> {
		private final T value;

		Preference(T value) {
			this.value = value;
		}

		public T get() {
			return value;
		}
	}
}
