/*
 * Holds one contact's details as a mutable bean that the static c2c method fills from a
 * FetionContact. Equality and hash code rest on the uri alone, so two contacts with the same uri
 * match whatever their other fields hold. toString prints every field as semicolon-separated
 * key=value pairs.
 */
package cn.edu.renreza.ghl.fetion;

import fetion.model.FetionContact;

import java.util.HashMap;
import java.util.Map;

public class Contact {

	private String type;
	private String phoneNum;
	private String fetionNum;
	private String nickName;
	private String groupName;
	private String uri;
	/**
	 * Starts as an empty map, but setAtrribues stores the reference it is given in place of this
	 * one.
	 */
	private Map<String, String> atrribues = new HashMap<String, String>();

	public Map<String, String> getAtrribues() {
		return atrribues;
	}

	public void setAtrribues(Map<String, String> atrribues) {
		this.atrribues = atrribues;
	}

	public String getFetionNum() {
		return fetionNum;
	}

	public void setFetionNum(String fetionNum) {
		this.fetionNum = fetionNum;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof Contact) {
			Contact contact = (Contact) o;
			// This contact's uri must be set, since a null uri here throws NullPointerException.
			return this.uri.equals(contact.uri);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes only uri, to agree with equals, so uri must be non-null before a contact goes
		// into a hash-based collection.
		return this.uri.hashCode();
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("fetionNum=" + this.fetionNum);
		buffer.append(";nickName=" + this.nickName);
		buffer.append(";phoneNum=" + this.phoneNum);
		buffer.append(";groupName=" + this.groupName);
		buffer.append(";uri=" + this.uri);
		buffer.append(";type=" + this.type);
		buffer.append(";atrribues=" + this.getAtrribues());
		return buffer.toString();
	}

	/**
	 * Maps fields one to one: userId becomes fetionNum, mobileNo becomes phoneNum and listType
	 * becomes type.
	 */
	public static Contact c2c(FetionContact fetionContact) {
		Contact contact = new Contact();
		contact.setFetionNum(fetionContact.getUserId());
		contact.setAtrribues(fetionContact.getAttributes());
		contact.setNickName(fetionContact.getNickname());
		contact.setPhoneNum(fetionContact.getMobileNo());
		contact.setType(fetionContact.getListType());
		contact.setGroupName(fetionContact.getGroupName());
		contact.setUri(fetionContact.getUri());
		return contact;
	}

}
