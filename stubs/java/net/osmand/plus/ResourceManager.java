// Stand-in for the embedded OSM map engine: its resource manager. The stand-in renders nothing in
// the background, so there is nothing to interrupt and no busy indicator.
package net.osmand.plus;

public class ResourceManager {

	public void interruptRendering() {
	}

	public void setBusyIndicator(Object busyIndicator) {
	}
}
