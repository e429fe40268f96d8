/*
 * Sends SMS messages through the fetion client and turns their responses into application events.
 * sendSms2Phone and sendSms2Self each build a request, record it in their own map under its dialog
 * key, then send it. onEvent later looks up each incoming message's dialog key in both maps. On a
 * match it removes the entry and dispatches a "SendSmsResponse" or "SendSms2SelfResponse" event. A
 * request must be recorded before its response arrives, or the response produces no event.
 */
package app.sms;

import app.config.DiagLog;
import app.event.AppEvent;
import app.event.AppEventWrapper;
import app.event.RequestWriter;
import fetion.model.FetionContact;
import app.net.sip.socket.RequestFactory;
import app.net.sip.socket.SipMessage;
import app.net.sip.socket.SipRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 短信发送
 */
public class SmsSender implements RequestWriter {
	/**
	 * Client used for the contact list, user identity, sending requests and dispatching events.
	 */
	private FetionClient fetionClient = null;
	// 存放发送短信的request
	private Map<String, SipRequest> sendSmsRequests = new HashMap<String, SipRequest>();

	// 存放发送给自己的短信的request
	private Map<String, SipRequest> sendSms2SelfRequests = new HashMap<String, SipRequest>();

	public SmsSender(FetionClient client) {
		this.fetionClient = client;
	}

	/**
	 * 接收处理发送短信response
	 * 
	 * @see app.event.RequestWriter#onEvent(app.event.AppEventWrapper)
	 */
	public void onEvent(AppEventWrapper wrapper) {
		AppEvent appEvent = null;
		// The event source is assumed to be a SipMessage; any other source type fails the cast.
		SipMessage source = (SipMessage) wrapper.getSource();
		if (sendSmsRequests.containsKey(SipMessage.dialogKey(source))) {
			// Removing the entry means each recorded request yields at most one event; a later
			// message with the same key is ignored.
			sendSmsRequests.remove(SipMessage.dialogKey(source));
			String requestId = "" + source.getHeader("I")
					+ source.getHeader("Q");
			appEvent = new AppEvent(AppEvent.SourceType.PACKET, "SendSmsResponse", source);
			appEvent.setDescription("发送到(uri=" + source.getHeader("T") + ")的短信("
					+ requestId + ")状态报告.....");
			// Receiver is null when the T header's uri is not in the contact list.
			appEvent.setAttribute("receiver", findContact(source.getHeader("T")));
			// Result is "true" whenever the message text contains "OK" anywhere, not only in a
			// status line.
			appEvent
					.setAttribute(
							"result",
							""
									+ (source.toString().indexOf("OK") == -1 ? "false"
											: "true"));
			appEvent.setAttribute("RequestId", requestId);
			fetionClient.dispatchEvent(appEvent);
		}
		// Checked independently rather than as an else branch, so both maps are consulted for
		// every message.
		if (sendSms2SelfRequests.containsKey(SipMessage.dialogKey(source))) {
			sendSms2SelfRequests.remove(SipMessage.dialogKey(source));
			// Unlike the phone case, the dialog key itself is reported as RequestId.
			String requestId = SipMessage.dialogKey(source);
			appEvent = new AppEvent(AppEvent.SourceType.PACKET, "SendSms2SelfResponse",
					source);
			appEvent.setDescription("发送到自己的短信(" + requestId + ")状态报告.....");
			appEvent
					.setAttribute(
							"result",
							""
									+ (source.toString().indexOf("OK") == -1 ? "false"
											: "true"));
			appEvent.setAttribute("RequestId", requestId);
			fetionClient.dispatchEvent(appEvent);
		}
	}

	/**
	 * 向飞信好友手机发送消息,如果对方不是自己的好友,也会发出
	 * 
	 * @param phone
	 *            手机号,飞信号或uri
	 * @param sms
	 *            信息
	 * @return 信息的id
	 */
	public String sendSms2Phone(String phone, String sms) {
		SipRequest request = null;
		String target = null;
		// Null input returns null without building or sending anything.
		if (phone == null || sms == null) {
			return null;
		}

		FetionContact friend = null;
		// The first contact whose user id, uri or mobile number equals the input wins.
		for (FetionContact tempFriend : fetionClient.getContacts()) {
			if (phone.equals(tempFriend.getUserId())
					|| phone.equals(tempFriend.getUri())
					|| phone.equals(tempFriend.getMobileNo())) {
				friend = tempFriend;
				break;
			}
		}

		if (friend == null) {
			DiagLog.log(5, ""
					+ phone
					+ " is not you fetion friend!!! can't send sms to him/her");
			// sip: and tel: values are used as given; anything else is converted through toSipUri
			// with the "China mobile" carrier string.
			if (phone.startsWith("sip:")) {
				target = phone;
			} else if (phone.startsWith("tel:")) {
				target = phone;
			} else {
				target = fetionClient.toSipUri(phone, "China mobile");
			}
		} else
			target = friend.getUri();

		try {
			request = RequestFactory.sendSms(fetionClient
					.getUserName(), target, sms);
			// Recorded before sending so that onEvent can match the response by call id.
			sendSmsRequests.put(SipMessage.dialogKey(request), request);
			fetionClient.sendRequest(request);
			DiagLog.log(3, "send sms phone=" + phone
					+ (friend == null ? "" : "(" + friend.getNickname() + ")")
					+ " sms=" + sms);
		} catch (Exception e) {
			// Failures are only logged; if sendRequest throws, the entry stored just before it
			// stays in the map.
			DiagLog.log(5, "sendSms2Phone error!!!", e);
		}

		// onEvent reports on this call id as RequestId.
		return SipMessage.dialogKey(request);
	}

	/**
	 * 按uri从好友列表中查找联系人
	 * 
	 * @param uri
	 *            联系人uri
	 * @return 找到的联系人,找不到时返回null
	 */
	private FetionContact findContact(String uri) {
		FetionContact contact = null;
		if (uri == null) {
			return null;
		}

		// Matches on uri only, unlike sendSms2Phone, which also accepts a user id or mobile
		// number.
		for (FetionContact userBook : fetionClient.getContacts()) {
			if (uri.equals(userBook.getUri())) {
				contact = userBook;
				break;
			}
		}

		return contact;
	}

	/**
	 * 发送短信给自己
	 * 
	 * @param sms
	 *            消息内容
	 * @return 返回消息id
	 */
	public String sendSms2Self(String sms) {
		SipRequest request = null;
		if (sms == null)
			return null;
		try {
			// Addressed with the server address rather than a contact uri.
			request = RequestFactory.sendCatSms(fetionClient
					.getUserName(), fetionClient.getServerAddress(), sms);
			// Kept in a separate map so the response is reported under the self-SMS event name.
			sendSms2SelfRequests.put(SipMessage.dialogKey(request), request);
			fetionClient.sendRequest(request);
			DiagLog.log(3, "send sms phone="
					+ fetionClient.getUserId() + " sms=" + sms);
		} catch (Exception e) {
			DiagLog.log(5, "sendSms2Self error!!!", e);
		}

		return SipMessage.dialogKey(request);
	}

}
