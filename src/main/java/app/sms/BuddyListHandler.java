/*
 * Runs the contact-list exchange. requestBuddyList sends a list request, and onEvent, on the
 * matching reply, reads groups, buddies and mobile buddies from the XML body and merges them into
 * the shared contacts list. It then dispatches group-list and contact-list events and asks for
 * details of the newly seen contacts. A later reply carrying that detail request's "I" header
 * fills each matching contact and dispatches one update event per contact. getContacts blocks
 * until parsing has finished.
 */
package app.sms;

import app.config.DiagLog;
import app.config.XmlHelper;
import app.event.AppEvent;
import app.event.AppEvent.SourceType;
import app.event.AppEventWrapper;
import app.event.RequestWriter;
import fetion.model.FetionContact;
import app.net.sip.socket.RequestFactory;
import app.net.sip.socket.SipMessage;
import app.net.sip.socket.SipRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class BuddyListHandler implements RequestWriter {
	private FetionClient client = null;
	/**
	 * Volatile so that a thread polling in getContacts sees the write made by onEvent.
	 */
	volatile boolean listParsed = false;
	private List<FetionContact> contacts = new ArrayList<FetionContact>();
	private Map<String, String> groupNames = new HashMap<String, String>();
	/**
	 * Pending list requests keyed by dialog key; the entry is removed on reply, so a repeated
	 * reply is not parsed again.
	 */
	private Map<String,SipRequest> requests = new HashMap<String, SipRequest>();
	/**
	 * Detail requests keyed by their "I" header; entries are never removed here, so every later
	 * "contact" message with that header is handled.
	 */
	private Map<String,SipRequest> requestsByCallId = new HashMap<String, SipRequest>();
	public BuddyListHandler(FetionClient client) {
		this.client=client;
	}
	
	public void onEvent(AppEventWrapper wrapper) {
		SipMessage msg = (SipMessage)wrapper.getSource();
		//好友列表响应
		if(requests.containsKey(SipMessage.dialogKey(msg))){
			DiagLog.log(0,"解析好友列表....");
			List<String> contactUris = new ArrayList<String>();
			List<FetionContact> listed = new ArrayList<FetionContact>();
			requests.remove(SipMessage.dialogKey(msg));
			NodeList groupNodes=(NodeList)XmlHelper.evaluate(msg.getBody(), "UTF-8", "//results/contacts/buddy-lists/buddy-list[@id]", XPathConstants.NODESET);
			NodeList buddyNodes=(NodeList)XmlHelper.evaluate(msg.getBody(), "UTF-8", "//results/contacts/buddies/buddy[@uri]", XPathConstants.NODESET);
			NodeList mobileBuddyNodes=(NodeList)XmlHelper.evaluate(msg.getBody(), "UTF-8", "//results/contacts/mobile-buddies/mobile-buddy[@uri]", XPathConstants.NODESET);
			Node node=null;
			// Responses that give no group id look up this empty-key entry.
			groupNames.put("","默认好友分组");
			// Groups are read before buddies because parseContact takes group names from
			// groupNames.
			for(int ii=0;ii<groupNodes.getLength();ii++){
				node=groupNodes.item(ii);
				groupNames.put(XmlHelper.attribute(node, "id", "-1"), XmlHelper.attribute(node, "name", "unknown"));
			}
			for(int ii=0;ii<buddyNodes.getLength();ii++){
				// parseContact returns null when the uri attribute is absent; that null still goes
				// into listed.
				FetionContact contact = this.parseContact(buddyNodes.item(ii), "buddies");
				listed.add(contact);
				// Duplicates are skipped using FetionContact equality, so contactUris holds only
				// contacts new to this response.
				if(null!=contact && !contacts.contains(contact)){
					contactUris.add(contact.getUri());
					contacts.add(contact);
				}
			}
			
			for(int ii=0;ii<mobileBuddyNodes.getLength();ii++){
				FetionContact contact = this.parseContact(mobileBuddyNodes.item(ii), "mobile-buddies");
				listed.add(contact);
				if(null!=contact && !contacts.contains(contact)){
					contactUris.add(contact.getUri());
					contacts.add(contact);
				}
			}
			// The reply is the whole list: contacts it no longer holds are dropped.
			contacts.retainAll(listed);
			DiagLog.log(0, "本次好友列表中有:"+this.contacts.size()+"个好友.....");
			this.listParsed=true;
			AppEvent e = new AppEvent(SourceType.CORE, "GetGroupListFinish", msg);
			// Listeners get a copy of the map, so later replies do not change what they received.
			Map<String, String> groups = new HashMap<String, String>();
			groups.putAll(this.groupNames);
			e.setAttribute("groups", groups);
			e.setDescription("获取好友分组列表完成");
			//emit an event 
			client.dispatchEvent(e);
			AppEvent e1= new AppEvent(SourceType.CORE, "GetContactListFinish", msg);
			List<FetionContact> contacts = new ArrayList<FetionContact>();
			contacts.addAll(this.contacts);
			e1.setAttribute("contacts", contacts);
			e1.setAttribute("contactUris", contactUris);
			e1.setDescription("获取好友列表完成,尚不包含好友详细信息");
			
			client.dispatchEvent(e1);
			
			try {
				DiagLog.log(0,"请求好友信息....");
				// Only URIs first seen in this reply are asked for. A failure is only logged,
				// after both list events have already gone out.
				SipRequest request = RequestFactory.getContactsInfo(client.getUserName(), contactUris);
				this.requestsByCallId.put(request.getHeader("I"), request);
				client.sendRequest(request);
			} catch (Exception e2) {
				DiagLog.log(0,"", e2);
			}
		}
		//好友信息响应
		if(requestsByCallId.containsKey(msg.getHeader("I"))&&"contact".equals(msg.getHeader("N"))){
			DiagLog.log(0,"解析好友信息....");
			NodeList infos=(NodeList)XmlHelper.evaluate(msg.getBody(), "UTF-8", "//results/contacts/contact[@status-code='200']", XPathConstants.NODESET);
			DiagLog.log(0, "本次响应消息中包含了:"+infos.getLength()+"个好友信息");
			for(int ii=0;ii<infos.getLength();ii++){
				Node node=infos.item(ii);
				FetionContact contact = null;
				for(FetionContact c:contacts){
					// A contact is matched by exact URI string through a linear scan of the shared
					// list.
					if(null!=c.getUri()&&c.getUri().equals(XmlHelper.attribute(node,"uri",null)))
					{
						contact=c;
						break;
					}
				}
				if(null!=contact){
					// Details are read from the first child node of the contact element.
					Node cNode = node.getFirstChild();
					if(cNode!=null){
						this.fillContactDetails(contact, cNode);
						AppEvent e = new AppEvent(SourceType.CORE, "ContactInfoUpdate", msg);
						e.setAttribute("contact", contact);
						e.getAttributes().putAll(contact.getAttributes());
						e.setDescription("好友详细信息更新");
						client.dispatchEvent(e);
					}
				}
			}
		}
	}
	
	public void requestBuddyList(){
		DiagLog.log(0, "请求好友列表....");
		this.listParsed=false;
		SipRequest request = RequestFactory.getContactList(client.getUserName());
		requests.put(SipMessage.dialogKey(request), request);
		client.sendRequest(request);
	}
	
	public List<FetionContact> getContacts() {
		// Polls every 100 ms and swallows interrupts, so it waits forever if no list reply is ever
		// parsed.
		while (!listParsed){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		// This returns the live list, which later responses update.
		return contacts;
	}
	
	private FetionContact parseContact(Node node, String listType) {
		String uri, userId = null;
		FetionContact contact = new FetionContact();
		contact.setListType(listType);
		uri = XmlHelper.attribute(node, "uri", null);
		if (uri == null) return null;
		if (uri.startsWith("sip:")) {
			// For example, "sip:123@host" gives "123". A "sip:" URI with no "@" makes lastIndexOf
			// return -1, and substring then throws.
			userId = uri.substring(4, uri.lastIndexOf("@"));
		}
		contact.setUserId(userId);
		contact.setUri(uri);
		if ("mobile-buddies".equals(listType)) {
			// The first four characters are dropped whatever the scheme, so "tel:555" gives "555".
			contact.setMobileNo(contact.getUri().substring(4));
		}
		// A missing buddy-lists attribute gives "-1". That looks up a null group name unless a
		// group carries that id.
		String groupId = XmlHelper.attribute(node, "buddy-lists", "-1");
		contact.setGroupName(groupNames.get(groupId));
		
		NamedNodeMap attrs = node.getAttributes();
		// Every XML attribute is copied raw, and later detail attributes with the same name
		// overwrite these.
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			contact.getAttributes().put(attr.getNodeName(), attr.getNodeValue());
		}
		return contact;
	}

	private void fillContactDetails(FetionContact contact, Node node) {
		// An absent mobile-no sets null, replacing any number that parseContact set earlier.
		contact.setNickname(XmlHelper.attribute(node, "nickname", null));
		contact.setMobileNo(XmlHelper.attribute(node, "mobile-no", null));

		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			contact.getAttributes().put(attr.getNodeName(), attr.getNodeValue());
		}
	}
}
