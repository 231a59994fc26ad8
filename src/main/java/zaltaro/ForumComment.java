/*
 * Stores one comment and its two tree links, which callers set through the setters. A walk goes
 * from a comment down through getComments to its first reply, then across that reply's siblings
 * through getNextComment until it meets null. The setters lock the comment object, while the
 * getters read the fields without locking.
 */
package zaltaro;

/**
 * One comment of a discussion: a node of the comment tree, linked to its next sibling and to its
 * first reply. Every field holds an empty string, zero or null until it is set.
 */
public class ForumComment {
	/**
	 * Zero until setID runs, so a comment read before that reports id zero.
	 */
	private int id = 0;
	private int pid = 0;
	/**
	 * An empty string until setPassword; getPassword returns whatever was stored, null included.
	 */
	private String password = "";
	/**
	 * An empty string until setContent; the setter stores null as given.
	 */
	private String content = "";
	/**
	 * The following sibling under the same parent; null marks the last comment of that level.
	 */
	private ForumComment nextComment = null;
	/**
	 * The first reply only; further replies hang off that reply's nextComment chain, and null
	 * means there are no replies.
	 */
	private ForumComment comments = null;
//=====================================================
	public synchronized void setID(int value) {
//=====================================================
		id = value;
	}
//=====================================================
	public synchronized void setPID(int value) {
//=====================================================
		pid = value;
	}
//=====================================================
	public synchronized void setPassword(String value) {
//=====================================================
		password = value;
	}
//=====================================================
	public synchronized void setContent(String value) {
//=====================================================
		content = value;
	}
//=====================================================
	public synchronized void setNextComment(ForumComment value) {
//=====================================================
		nextComment = value;
	}
//=====================================================
	public synchronized void setComments(ForumComment value) {
//=====================================================
		comments = value;
	}
//=====================================================
	public int getID() {
//=====================================================
		return id;
	}
//=====================================================
	public String getPassword() {
//=====================================================
		return password;
	}
//=====================================================
	public String getContent() {
//=====================================================
		return content;
	}
//=====================================================
	public ForumComment getNextComment() {
//=====================================================
		return nextComment;
	}
//=====================================================
	public ForumComment getComments() {
//=====================================================
		return comments;
	}
//=====================================================
}
