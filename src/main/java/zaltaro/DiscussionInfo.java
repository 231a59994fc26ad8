/*
 * Holds a name, two long ids and a byte area value, filled through setters and read back through
 * getters; setters lock on the instance while getters read the fields without locking.
 */
package zaltaro;

class DiscussionInfo {
	/**
	 * Defaults are an empty name and zero for both ids and the area until a setter replaces them.
	 */
	private String name = "";
	private long id = 0;
	private long pointId = 0;
	/**
	 * The area is a signed byte, so a value set from 200 reads back as -56.
	 */
	private byte area = 0;
//=====================================================
	public synchronized void setName(String content) {
//=====================================================
		name = content;
	}
//=====================================================
	public synchronized void setId(long content) {
//=====================================================
		id = content;
	}
//=====================================================
	public synchronized void setPointId(long content) {
//=====================================================
		pointId = content;
	}
//=====================================================
	public synchronized void setArea(byte content) {
//=====================================================
		area = content;
	}
//=====================================================
	public String getName() {
//=====================================================
		return name;
	}
//=====================================================
	public long getId() {
//=====================================================
		return id;
	}
//=====================================================
	public long getPointId() {
//=====================================================
		return pointId;
	}
//=====================================================
	public byte getArea() {
//=====================================================
		return area;
	}
//=====================================================
}
