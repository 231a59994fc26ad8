package zaltaro;

/**
 * A vehicle of the project, as the project info gives it: its name and the server's index for it.
 */
class VehicleInfo {
	private String name = "";
	private int index = 0;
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
