/*
 * A plain data holder for one buddy. Setters fill the fields, and identity rests on uri alone.
 * Sets and maps keyed by contacts therefore treat two objects with the same uri as one, whatever
 * their other fields hold.
 */
package fetion.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 飞信好友：联系人列表中的一项，按 uri 区分
 */
public class FetionContact {

	private String userId;
	private String uri;
	private String mobileNo;
	private String nickname;
	private String groupName;
	private String listType;
	/**
	 * Handed out directly by getAttributes, so callers add to it in place; it plays no part in
	 * equals, hashCode or toString.
	 */
	private Map<String, String> attributes = new HashMap<String, String>();

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getMobileNo() {
		return mobileNo;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getListType() {
		return listType;
	}

	public void setListType(String listType) {
		this.listType = listType;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof FetionContact) {
			String other = ((FetionContact) o).uri;
			// Two contacts whose uri is null are equal.
			return uri == null ? other == null : uri.equals(other);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Agrees with equals: equal uris give equal hashes, and null gives 0.
		return uri == null ? 0 : uri.hashCode();
	}

	@Override
	public String toString() {
		return "FetionContact [userId=" + userId + ", uri=" + uri + ", mobileNo=" + mobileNo
				+ ", nickname=" + nickname + ", groupName=" + groupName + ", listType=" + listType + "]";
	}
}
