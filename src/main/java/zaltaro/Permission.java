package zaltaro;

/**
 * What the project lets the user do: the permission flags of the project info (1 road travel, 2 fly
 * path, 4 drive, 8 walk, 16 script, 32 scenario, 64 context, 128 slides, 256 forum, 512 traffic and
 * environment, 1024 visibility lists), the administrator password and mode, and the last password
 * the user typed for a protected item.
 */
public class Permission {
	private short permissionFlags = 0;
	private String adminPassword = "";
	private int isAdmin = 0;
	private String userPassword = "";
//=====================================================
	public synchronized void setPermissionFlags(short flags) {
//=====================================================
		permissionFlags = flags;
	}
//=====================================================
	public synchronized void setAdminPassword(String password) {
//=====================================================
		adminPassword = (password == null) ? "" : password;
	}
//=====================================================
	public String getAdminPassword() {
//=====================================================
		return adminPassword;
	}
//=====================================================
	/** 1 while administrator mode is on, 0 otherwise. */
	public synchronized void setIsAdmin(int admin) {
//=====================================================
		isAdmin = admin;
	}
//=====================================================
	public int getIsAdmin() {
//=====================================================
		return isAdmin;
	}
//=====================================================
	public boolean adminCheck() {
//=====================================================
		return isAdmin == 1;
	}
//=====================================================
	/** 1 when the flag bit is granted, 0 otherwise. */
	public int permissionsCheck(int bit) {
//=====================================================
		return ((permissionFlags & bit) != 0) ? 1 : 0;
	}
//=====================================================
	public synchronized void permissionsUpdatePassword(String password) {
//=====================================================
		userPassword = (password == null) ? "" : password;
	}
//=====================================================
	/** 1 when the item's password is the one the user typed, or administrator mode is on. */
	public int permissionsCheckPassword(String itemPassword) {
//=====================================================
		if (adminCheck() || userPassword.equals(itemPassword)) {
			return 1;
		}
		return 0;
	}
//=====================================================
}
