/*
 * Stores one discussion's id, title and password with two links: nextDiscussion to the following
 * discussion of the same list, and comments to the root of its comment tree. Callers build the
 * list by setting nextDiscussion and walk it with getNextDiscussion until null. The setters lock
 * the discussion object, while the getters read without locking.
 */
package zaltaro;

/**
 * One discussion of a forum point: a node of a singly linked list of the point's discussions,
 * holding its comment tree. Every field holds an empty string, zero or null until it is set.
 */
public class ForumDiscussion {
	private int id = 0;
	/**
	 * An empty string until setTitle runs, so a discussion read before that shows a blank title.
	 */
	private String title = "";
	private String password = "";
	/**
	 * The first top-level comment; the rest of that level follows its nextComment chain, and null
	 * means the discussion has no comments.
	 */
	private ForumComment comments = null;
	/**
	 * The next discussion of the list; null on the last one, which is where a walk stops.
	 */
	private ForumDiscussion nextDiscussion = null;
//=====================================================
	public synchronized void setID(int content) {
//=====================================================
		id = content;
	}
//=====================================================
	public synchronized void setTitle(String content) {
//=====================================================
		title = content;
	}
//=====================================================
	public synchronized void setPassword(String content) {
//=====================================================
		password = content;
	}
//=====================================================
	public synchronized void setComments(ForumComment content) {
//=====================================================
		comments = content;
	}
//=====================================================
	public synchronized void setNextDiscussion(ForumDiscussion content) {
//=====================================================
		nextDiscussion = content;
	}
//=====================================================
	public int getID() {
//=====================================================
		return id;
	}
//=====================================================
	public String getTitle() {
//=====================================================
		return title;
	}
//=====================================================
	public String getPassword() {
//=====================================================
		return password;
	}
//=====================================================
	public ForumComment getComments() {
//=====================================================
		return comments;
	}
//=====================================================
	public ForumDiscussion getNextDiscussion() {
//=====================================================
		return nextDiscussion;
	}
//=====================================================
}
