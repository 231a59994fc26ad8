/*
 * Holds one road's name, index, length, speed and altitude as plain fields, written through
 * synchronized setters and read through unsynchronized getters, in the same shape as FlyPathInfo
 * with length added.
 */
package zaltaro;

/**
 * A road of the project, as the project info gives it: its name, the server's index for it, its
 * length, speed and altitude.
 */
class RoadInfo {
	/**
	 * An empty string until setName runs; a null passed to setName is kept and returned by
	 * getName.
	 */
	private String name = "";
	/**
	 * Zero until setIndex runs, so getIndex cannot tell an unset road from one whose index is
	 * zero.
	 */
	private int index = 0;
	/**
	 * Starts at zero like speed and altitude; setLength stores any float, negative values and NaN
	 * included.
	 */
	private float length = 0;
	private float speed = 0;
	private float altitude = 0;
//=====================================================
	public synchronized void setName(String content) {
//=====================================================
		name = content;
	}
//=====================================================
	public synchronized void setIndex(int content) {
//=====================================================
		index = content;
	}
//=====================================================
	public synchronized void setLength(float content) {
//=====================================================
		length = content;
	}
//=====================================================
	public synchronized void setSpeed(float content) {
//=====================================================
		speed = content;
	}
//=====================================================
	public synchronized void setAltitude(float content) {
//=====================================================
		altitude = content;
	}
//=====================================================
	public String getName() {
//=====================================================
		return name;
	}
//=====================================================
	public int getIndex() {
//=====================================================
		return index;
	}
//=====================================================
}
