/*
 * Tracks outgoing contact requests (delete, add by mobile number, add by account, and answers to
 * other users' add requests) in four maps keyed by SipMessage.dialogKey, and matches each incoming
 * SipMessage passed to onEvent against them. addBuddy, deleteBuddy, allowBuddy and rejectBuddy
 * build a request with RequestFactory, record it under its dialog key, send it through the
 * FetionClient and return that key. For delete and add replies, that key comes back as the
 * RequestId attribute of the event. onEvent removes a matched entry, dispatches an AppEvent on the
 * client and calls refresh when the reply's first line contains OK. Another user's add request is
 * recognised by its N header rather than by any pending entry.
 */
package app.sms;

import app.config.DiagLog;
import app.config.XmlHelper;
import app.event.AppEvent;
import app.event.AppEventWrapper;
import app.event.RequestWriter;
import fetion.model.FetionContact;
import app.net.sip.socket.RequestFactory;
import app.net.sip.socket.SipMessage;
import app.net.sip.socket.SipRequest;

import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 处理添加联系人，删除联系人，或允许对方加我为好友等服务端发过来的message
 */
class BuddyResponseHandler implements RequestWriter {
	/** 所属的FetionClient */
	private FetionClient fetionClient = null;

	/** 存放删除联系人请求的Map对象 （RequestID=SipRequest） */
	private Map<String, SipRequest> deleteBuddyRequests = new HashMap<String, SipRequest>();

	/** 存放通过手机帐号添加联系人请求的Map对象 （RequestID=SipRequest） */
	private Map<String, SipRequest> addMobileBuddyRequests = new HashMap<String, SipRequest>();

	/** 存放通过飞信帐号添加联系人请求的Map对象 （RequestID=SipRequest） */
	private Map<String, SipRequest> addBuddyRequests = new HashMap<String, SipRequest>();

	/** 存放处理别人加我为好友请求的Map对象 （RequestID=> SipRequest） */
	private Map<String, SipRequest> handleBuddyRequests = new HashMap<String, SipRequest>();

	/** 临时存放添加联系人的URI */
	private String uri = null;
	/** 临时存放添加联系人请求的消息内容 */
	private String message = null;

	/**
	 * 
	 * 创建一个BuddyResponseHandler实例
	 * 
	 * @param fetionClient
	 *            FetionClient
	 */
	public BuddyResponseHandler(FetionClient fetionClient) {
		super();
		// The client supplies the user name for every request, sends the requests, receives
		// dispatched events and performs the contact-list refresh.
		this.fetionClient = fetionClient;
	}

	public void onEvent(AppEventWrapper eventWrapper) {
		// The event source must be a SipMessage, or this cast throws ClassCastException. The
		// checks below are separate ifs, not else-ifs, so one message can match more than one of
		// them.
		SipMessage sipMsg = (SipMessage) eventWrapper.getSource();

		/** 删除联系人Response ********************************** */
		/** 通过SIP Request ID判断是否有对应的删除联系人请求 */
		if (this.deleteBuddyRequests.containsKey(SipMessage
				.dialogKey(sipMsg))) {
			// Reached only for a reply whose dialog key was registered by deleteBuddy; removing
			// the key next means a repeated reply with the same key is ignored.
			DiagLog.log(0, "delete buddy response.....\r\n" + sipMsg);

			/** 从删除联系人请求的Map中删除此请求对象 */
			this.deleteBuddyRequests.remove(SipMessage.dialogKey(sipMsg));

			/** 从Response对象中提取删除联系人的URI值 */
			String buddyUri = null;
			/** 获取Response的Body中Buddy列表 */
			NodeList buddyNodes = (NodeList) XmlHelper.evaluate(sipMsg
					.getBody(), "UTF-8", "//results/contacts/buddies/buddy[@uri]",
					XPathConstants.NODESET);
			/** 如果此Body中无Buddy节点，则获取MobileBuddy节点 */
			if (buddyNodes == null || buddyNodes.getLength() == 0) {
				// Fallback for contacts in the mobile list. Only the first matching node's uri is
				// used; if neither path matches, buddyUri stays null and the event still goes out
				// with it.
				buddyNodes = (NodeList) XmlHelper
						.evaluate(sipMsg.getBody(), "UTF-8",
								"//results/contacts/mobile-buddies/mobile-buddy[@uri]",
								XPathConstants.NODESET);
			}
			/** 如果可以从Response的Body中获取对应URI属性值 */
			if (buddyNodes != null && buddyNodes.getLength() != 0) {
				/** 提取对应URI属性值 */
				buddyUri = XmlHelper.attribute(buddyNodes.item(0), "uri", null);
			}

			/** 初始化返回的事件对象 */
			AppEvent appEvent = new AppEvent(AppEvent.SourceType.PACKET,
					"DeleteBuddyResponse", sipMsg);

			/** 设置事件对象的信息 */
			appEvent.setDescription("删除联系人(uri=" + buddyUri + ")状态报告.....");
			// Success is a plain substring test on the first line: a line containing OK gives
			// "true", anything else gives "false".
			appEvent.setAttribute("result", sipMsg.getFirstLine().indexOf("OK") == -1 ? "false" : "true");
			appEvent.setAttribute("buddyUri", buddyUri); 
			appEvent.setAttribute("RequestId", SipMessage.dialogKey(sipMsg)); 
			// The event is dispatched before refresh is called, and it is dispatched whether or
			// not the delete succeeded.
			this.fetionClient.dispatchEvent(appEvent);

			if (sipMsg.getFirstLine().indexOf("OK") != -1) {
				/** 同步联系人列表信息 */
				this.fetionClient.refresh();
			}
		}

		/** 通过手机帐号添加联系人返回No Subscription时，重新发送添加联系人请求 */
		if (this.addMobileBuddyRequests.containsKey(SipMessage
				.dialogKey(sipMsg))
				&& sipMsg.getFirstLine().indexOf("No Subscription") != -1) {
			// A No Subscription reply to a mobile add is retried as an account add, built from the
			// uri and message stored by the most recent addBuddy call; a second addBuddy made
			// before this reply arrives changes what is resent.
			SipRequest pAddBuddyRequest = RequestFactory.addBuddy(
					this.fetionClient.getUserName(), this.uri, this.message);
			// Stored in addBuddyRequests so the retry's own reply is handled by the add-response
			// block below.
			this.addBuddyRequests.put(SipMessage.dialogKey(pAddBuddyRequest),
					pAddBuddyRequest);
			// The original mobile-add key is still registered here, so the block below also runs
			// for this same reply: it removes the key and dispatches an AddBuddyResponse with
			// result "false", since a No Subscription first line contains no OK.
			this.fetionClient.sendRequest(pAddBuddyRequest);
		}

		/** 添加联系人Response ********************************** */
		/** 通过SIP Request ID判断是否有对应的通过手机帐号添加联系人请求 */
		if (this.addMobileBuddyRequests.containsKey(SipMessage
				.dialogKey(sipMsg))
				|| this.addBuddyRequests.containsKey(SipMessage
						.dialogKey(sipMsg))) {

			/** 从通过手机帐号添加联系人请求的Map中删除此请求对象 */
			if (this.addMobileBuddyRequests.containsKey(SipMessage
					.dialogKey(sipMsg))) {
				// Removing the key here means each add reply is reported once; a key present in
				// both maps is removed from both.
				this.addMobileBuddyRequests.remove(SipMessage
						.dialogKey(sipMsg));
			}
			/** 从通过飞信帐号添加联系人请求的Map中删除此请求对象 */
			if (this.addBuddyRequests.containsKey(SipMessage.dialogKey(sipMsg))) {
				this.addBuddyRequests.remove(SipMessage.dialogKey(sipMsg));
			}

			DiagLog.log(0, "AddMobileBuddy response.....\r\n" + sipMsg);

			/** 从Response对象中提取添加联系人的URI值 */
			String buddyUri = null;
			/** 获取Response的Body中Buddy列表 */
			NodeList buddyNodes = (NodeList) XmlHelper.evaluate(sipMsg
					.getBody(), "UTF-8", "//results/contacts/buddies/buddy[@uri]",
					XPathConstants.NODESET);
			/** 如果此Body中无Buddy节点，则获取MobileBuddy节点 */
			if (buddyNodes == null || buddyNodes.getLength() == 0) {
				buddyNodes = (NodeList) XmlHelper
						.evaluate(sipMsg.getBody(), "UTF-8",
								"//results/contacts/mobile-buddies/mobile-buddy[@uri]",
								XPathConstants.NODESET);
			}
			/** 如果可以从Response的Body中获取对应URI属性值 */
			if (buddyNodes != null && buddyNodes.getLength() != 0) {
				/** 提取对应URI属性值 */
				buddyUri = XmlHelper.attribute(buddyNodes.item(0), "uri", null);
			}

			/** 初始化返回的事件对象 */
			AppEvent appEvent = new AppEvent(AppEvent.SourceType.PACKET,
					"AddBuddyResponse", sipMsg);

			/** 设置事件对象的信息 */
			appEvent.setDescription("添加联系人(uri=" + buddyUri + ")状态报告.....");
			// Same OK substring rule as for deletes; a caller matches this event to the key
			// returned by addBuddy through RequestId.
			appEvent.setAttribute("result", sipMsg.getFirstLine().indexOf("OK") == -1 ? "false" : "true");
			appEvent.setAttribute("buddyUri", buddyUri);
			appEvent.setAttribute("RequestId", SipMessage.dialogKey(sipMsg));
			this.fetionClient.dispatchEvent(appEvent);

			if (sipMsg.getFirstLine().indexOf("OK") != -1) {
				/** 同步联系人列表信息 */
				this.fetionClient.refresh();
			}

		}

		/** 别人请求加我为好友的Notification ********************************** */
		if (sipMsg.hasHeader("N")
				&& "contact".equals(sipMsg.getHeader("N"))) {
			/** 从Notification内容中，提取别人加我为好友对应的application节点 */
			Node otherAddMeNode = (Node) XmlHelper.evaluate(sipMsg
					.getBody(), "UTF-8", "//event[@type='AddBuddyApplication']/application",
					XPathConstants.NODE);
			// Null when the notification is some other contact event, and nothing is dispatched
			// then. Each attribute read below may be null when absent.
			if (otherAddMeNode != null) {
				DiagLog.log(0, "other add me request.....\r\n" + sipMsg);

				/** 从application节点中获取对方帐号、描述、类型、时间等信息 */
				String otherUri = XmlHelper.attribute(otherAddMeNode, "uri", null);
				String desc = XmlHelper.attribute(otherAddMeNode, "desc", null);
				String type = XmlHelper.attribute(otherAddMeNode, "type", null);
				String time = XmlHelper.attribute(otherAddMeNode, "time", null);

				/** 初始化返回的包装事件对象并设置对应属性 */
				AppEvent appEvent = new AppEvent(AppEvent.SourceType.PACKET,
						"OtherAddMe", sipMsg);
				appEvent.setDescription("别人(uri=" + otherUri + ")请求加我为好友.....");
				appEvent.setAttribute("otherUri", otherUri);
				appEvent.setAttribute("desc", desc);
				appEvent.setAttribute("type", type);
				appEvent.setAttribute("time", time);

				// No pending map is consulted, so this event is raised for every matching
				// notification, whether or not the user has answered an earlier one.
				this.fetionClient.dispatchEvent(appEvent);
			}

		}

		/** 允许别人加我为好友时，别人收到的回应 ******* */
		if (this.handleBuddyRequests.containsKey(SipMessage.dialogKey(sipMsg))) {
			// Covers replies to both allowBuddy and rejectBuddy, which share one map; no event is
			// dispatched for them, only a refresh on OK.
			DiagLog.log(0, "handle buddy response.....\r\n" + sipMsg);
			/** 从处理别人加我为好友请求的Map中删除此请求对象 */
			this.handleBuddyRequests.remove(SipMessage.dialogKey(sipMsg));

			if (sipMsg.getFirstLine().indexOf("OK") != -1) {
				/** 同步联系人列表信息 */
				this.fetionClient.refresh();
			}
		}
	}

	/**
	 * 检查待添加的联系人是否已在联系人列表中（仅记录日志），
	 * 然后发送添加联系人请求
	 */
	public String addBuddy(String uri, String message) {
		DiagLog.log(3, "addBuddy " + uri);
		// uri and message are kept in fields for the No Subscription retry in onEvent, and each
		// call overwrites them. A null or empty message falls back to the user name.
		this.uri = uri;
		if (message != null && message.length() != 0) {
			this.message = message;
		} else {
			this.message = this.fetionClient.getUserName();
		}
		
		/** 如果待添加的联系人已在联系人列表中，则记录日志 */
		for (FetionContact buddy: this.fetionClient.getContacts()) {
			// A match on URI, user id or mobile number only logs; the request is sent regardless.
			if (uri.equals(buddy.getUri()) || uri.equals(buddy.getUserId())
					|| uri.equals(buddy.getMobileNo())) {
				DiagLog.log(3, "addBuddy " + uri + " is in your buddies list!");
			}
		}
		// Every add starts as a mobile add; an account add is sent only as the retry in onEvent.
		SipRequest pMsgRequest = RequestFactory.addMobileBuddy(
				this.fetionClient.getUserName(), uri, message);

		// Registered as a mobile add, so a No Subscription reply goes through the resend path in
		// onEvent.
		this.addMobileBuddyRequests.put(SipMessage.dialogKey(pMsgRequest),
				pMsgRequest);
		this.fetionClient.sendRequest(pMsgRequest);
		// The returned dialog key matches the RequestId of the AddBuddyResponse raised for this
		// request's reply.
		return SipMessage.dialogKey(pMsgRequest);
	}

	public String deleteBuddy(String uri) {
		// A null or empty uri returns null and sends nothing. Null is also returned when no
		// contact matches, so callers must check for it.
		if (uri == null || uri.length() == 0){
			return null;
		}
		DiagLog.log(3, "deleteBuddy "+uri);
		FetionContact buddy = null;
		for (FetionContact destBuddy: this.fetionClient.getContacts()) {
			// The first contact whose URI, user id or mobile number equals the argument is chosen;
			// for example, passing a mobile number finds that contact, which is then deleted by
			// its user id or URI below.
			if (uri.equals(destBuddy.getUri()) || uri.equals(destBuddy.getUserId())
					|| uri.equals(destBuddy.getMobileNo())) {
				DiagLog.log(3, "deleteBuddy " + uri + " in your buddies list!");
				buddy = destBuddy;
				break;
			}
		}
		if(buddy == null){
			DiagLog.log(3, "deleteBuddy " + uri + "isn't in your buddies list!");
			return null;
		}
		SipRequest pDeleteRequest = null;
		// Contacts in the buddies list are deleted by user id, those in mobile-buddies by URI.
		if (buddy != null && "buddies".equals(buddy.getListType())) {
			/** 通过删除飞信联系人（带分组）信息发送删除联系人请求 */
			pDeleteRequest = RequestFactory.deleteBuddy(
					this.fetionClient.getUserName(), buddy.getUserId());
		} else if (buddy != null && "mobile-buddies".equals(buddy.getListType())) {
			/** 通过删除使用手机帐号添加的联系人信息发送删除联系人请求 */
			pDeleteRequest = RequestFactory.deleteBuddy(
					this.fetionClient.getUserName(), buddy.getUri());
		} else {
			// Any other list type, including null, sends the argument as given.
			pDeleteRequest = RequestFactory.deleteBuddy(
					this.fetionClient.getUserName(), uri);
		}
		// Registered so onEvent can recognise the reply, report it as DeleteBuddyResponse and
		// refresh on OK.
		this.deleteBuddyRequests.put(SipMessage.dialogKey(pDeleteRequest),
				pDeleteRequest);
		this.fetionClient.sendRequest(pDeleteRequest);
		return SipMessage.dialogKey(pDeleteRequest);
	}

	/**
	 * 允许别人添加此用户为其联系人
	 * 
	 * @param otherUri
	 *            String 请求添加此用户为好友的帐号（如sip:2011xxxx@fetion.com.cn）
	 */
	public String allowBuddy(String otherUri) {
		/** 通过同意别人加此好友请求信息发送处理别人请求信息的请求对象 */
		SipRequest pHandleBuddyRequest = RequestFactory.handleContactRequest(fetionClient.getUserName(),
				otherUri, true);

		/** 将此请求对象加入处理别人加我为好友的请求Map中 */
		this.handleBuddyRequests.put(SipMessage.dialogKey(pHandleBuddyRequest),
				pHandleBuddyRequest);

		/** 发送SIP Request */
		this.fetionClient.sendRequest(pHandleBuddyRequest);
		// The key identifies the pending entry; the reply only triggers a refresh on OK, and no
		// event carries this key.
		return SipMessage.dialogKey(pHandleBuddyRequest);
	}

	/**
	 * 拒绝别人添加此用户为其联系人
	 * 
	 * @param otherUri
	 *            String 请求添加此用户为好友的帐号（如sip:2011xxxx@fetion.com.cn）
	 */
	public String rejectBuddy(String otherUri) {
		/** 通过拒绝别人加此好友请求信息发送处理别人请求信息的请求对象 */
		SipRequest pHandleBuddyRequest = RequestFactory.handleContactRequest(fetionClient.getUserName(),
				otherUri, false);

		/** 将此请求对象加入处理别人加我为好友的请求Map中 */
		this.handleBuddyRequests.put(SipMessage.dialogKey(pHandleBuddyRequest),
				pHandleBuddyRequest);

		/** 发送SIP Request */
		this.fetionClient.sendRequest(pHandleBuddyRequest);
		// Identical to allowBuddy except for the false flag passed to handleContactRequest; both
		// replies are handled the same way in onEvent.
		return SipMessage.dialogKey(pHandleBuddyRequest);
	}
}
