/*
 * Builds the SIP-style requests a messaging client sends, each public factory starting from
 * createRequest and then adding its own headers and XML body. createRequest stamps every request
 * with the sender in F, a per-command id in I, and a per-command running count plus method letter
 * in Q. Two static maps, shared across all senders and guarded by synchronized accessors, hold the
 * ids and counts for the life of the class. login also computes a digest response from the
 * password and a server nonce, pairing it with a fresh random cnonce.
 */
package app.net.sip.socket;

import app.config.DiagLog;
import app.crypto.CryptoUtil;
import app.sms.FetionClient;
import app.sms.LoginXml;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RequestFactory
{
  /**
   * Command name to the id assigned the first time that command was built; keyed by command only,
   * so every sender shares it.
   */
  private static final Map<String, Long> sequenceIds = new HashMap<>();
  /**
   * Command name to how many requests of that command have been built so far.
   */
  private static final Map<String, Long> callCounts = new HashMap<>();

  /**
   * Last id handed out by sequenceId; only read and written inside that synchronized method.
   */
  private static long idCounter = 0;

  private static SipRequest createRequest(String from, String method, String command)
  {
    SipRequest request = new SipRequest(method);
    request.addHeader("F", from);
    request.addHeader("I", String.valueOf(sequenceId(command)));
    request.addHeader("Q", nextCount(command) + " " + method);
    if ("S".equals(method))
      request.addHeader("N", command);
    return request;
  }

  // Builds the digest login response from account number, domain, password and both nonces.
  private static String computeResponse(String domain, String fetionNum, String password, String nonce, String cnonce)
    throws UnsupportedEncodingException
  {
    DiagLog.log(0, " fetionNum=" + fetionNum + ";domain=" + domain + ";password=******;nonce=" + nonce + ";cnonce=" + cnonce);
    byte[] nonces = (":" + nonce + ":" + cnonce).getBytes("UTF-8");
    byte[] userKey = CryptoUtil.digest((fetionNum + ":" + domain + ":" + password).getBytes("UTF-8"));
    // The inner digest is joined as bytes, not as hex text, so the server must hash the same byte
    // layout.
    byte[] h1Source = new byte[userKey.length + nonces.length];
    System.arraycopy(userKey, 0, h1Source, 0, userKey.length);
    System.arraycopy(nonces, 0, h1Source, userKey.length, nonces.length);
    String h1 = CryptoUtil.toHex(CryptoUtil.digest(h1Source)).toUpperCase();
    String h2 = CryptoUtil.toHex(CryptoUtil.digest(("REGISTER:" + fetionNum).getBytes("UTF-8"))).toUpperCase();
    String response = CryptoUtil.toHex(CryptoUtil.digest((h1 + ":" + nonce + ":" + h2).getBytes("UTF-8"))).toUpperCase();
    DiagLog.log(0, "getLoginResonse response=[******]");
    return response;
  }

  /**
   * Joins four random ints as hex text; each gives one to eight digits. The uppercased text's
   * bytes are then hex-encoded again, so the cnonce is twice as long as that text.
   */
  private static String randomCnonce()
    throws UnsupportedEncodingException
  {
    String digits = "";
    Random random = new SecureRandom();
    for (int i = 0; i < 4; i++)
      digits = digits + Integer.toHexString(random.nextInt());
    String cnonce = CryptoUtil.toHex(digits.toUpperCase().getBytes("UTF-8")).toUpperCase();
    return cnonce;
  }

  /**
   * Ids come from first use. If Register is built first and GetContactList second, they get 1 and
   * 2, and every later Register reuses 1.
   */
  private static synchronized long sequenceId(String command)
  {
    if (!sequenceIds.containsKey(command))
      sequenceIds.put(command, idCounter += 1L);
    return sequenceIds.get(command).longValue();
  }

  /**
   * Starts a new command at 0 and increments before returning, so the first call yields 1.
   */
  private static synchronized long nextCount(String command)
  {
    if (!callCounts.containsKey(command))
      callCounts.put(command, 0L);
    callCounts.put(command, callCounts.get(command).longValue() + 1L);
    return callCounts.get(command).longValue();
  }

  // Text put in an XML attribute, with its markup characters written as entities.
  private static String escape(String text)
  {
    // null passes through, so the attribute then holds the text "null" once concatenated.
    if (text == null)
      return null;
    // Ampersand must be replaced first; otherwise the ampersands introduced by the later entities
    // would be escaped again.
    return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
  }

  public static SipRequest register(String from)
  {
    return createRequest(from, "R", "Register");
  }

  public static SipRequest registerWithCaps(String from)
  {
    SipRequest request = createRequest(from, "R", "Register");
    request.setBody(LoginXml.buildArgsXml());
    return request;
  }

  /**
   * The nonce comes from the caller and is used as given. Each call draws a new cnonce, and both
   * values go into the A header.
   */
  public static SipRequest login(String from, String password, String nonce)
  {
    SipRequest request = createRequest(from, "R", "Register");
    String response = null;
    String cnonce = null;
    try
    {
      cnonce = randomCnonce();
      response = computeResponse(FetionClient.DOMAIN, from, password, nonce, cnonce);
    }
    catch (UnsupportedEncodingException e)
    {
      // On encoding failure response and cnonce stay null, and the A header below is still added
      // with the text null in both places.
      DiagLog.log(5, "", e);
    }
    DiagLog.log(0, "loginRequest2's loginKey=" + (response == null ? null : "******"));
    request.addHeader("A", "Digest response=\"" + response + "\",cnonce=\"" + cnonce + "\"");
    request.setBody(LoginXml.buildArgsXml());
    return request;
  }

  public static SipRequest registerWithXHeader(String from)
  {
    SipRequest request = createRequest(from, "R", "Register");
    request.addHeader("X", "0");
    return request;
  }

  public static SipRequest getContactList(String from)
  {
    SipRequest request = createRequest(from, "S", "GetContactList");
    request.setBody("<args><contacts><buddy-lists /><buddies attributes=\"all\" /><mobile-buddies attributes=\"all\" /><chat-friends /><blacklist /></contacts></args>");
    return request;
  }

  public static SipRequest getContactsInfo(String from, List<String> uris)
  {
    // A null list yields no request, while an empty list yields a contacts element with no
    // children.
    if (uris == null)
      return null;
    SipRequest request = createRequest(from, "S", "GetContactsInfo");
    String body = "";
    try
    {
      StringBuffer buffer = new StringBuffer();
      buffer.append("<args><contacts attributes=\"provisioning;impresa;mobile-no;nickname;name;portrait-crc;ivr-enabled\">");
      Iterator<String> iterator = uris.iterator();
      while (iterator.hasNext())
      {
        String uri = iterator.next();
        // One contact element per uri, in list order.
        buffer.append("<contact uri=\"" + uri + "\" />");
      }
      buffer.append("</contacts></args>");
      body = buffer.toString();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    request.setBody(body);
    return request;
  }

  public static SipRequest sendSms(String from, String to, String body)
  {
    // Any null argument yields null instead of a request.
    if ((from == null) || (to == null) || (body == null))
      return null;
    SipRequest request = createRequest(from, "M", "SendSMS");
    // createRequest adds N only for "S", so the command name is set here for this "M" request.
    request.addHeader("N", "SendSMS");
    request.addHeader("T", to);
    request.setBody(body);
    return request;
  }

  public static SipRequest sendCatSms(String from, String to, String body)
  {
    // Same checks and headers as sendSms, differing only in the command name.
    if ((from == null) || (to == null) || (body == null))
      return null;
    SipRequest request = createRequest(from, "M", "SendCatSMS");
    request.addHeader("N", "SendCatSMS");
    request.addHeader("T", to);
    request.setBody(body);
    return request;
  }

  public static SipRequest getPersonalInfo(String from)
  {
    SipRequest request = createRequest(from, "S", "GetPersonalInfo");
    String body = "<args><personal attributes=\"all\" /><services version=\"\" attributes=\"all\" /><config version=\"305\" attributes=\"all\" /><mobile-device attributes=\"all\" /></args>";
    request.setBody(body);
    return request;
  }

  public static SipRequest addBuddy(String from, String uri, String desc)
  {
    SipRequest request = createRequest(from, "S", "AddBuddy");
    String body = null;
    // uri must be non-null. A bare number such as 13800000000 is sent as tel:13800000000, while
    // sip: and tel: values are kept as given.
    if ((uri.startsWith("sip:")) || (uri.startsWith("tel:")))
      body = "<args><contacts><buddies><buddy uri=\"" + uri + "\" buddy-lists=\"1\" desc=\"" + escape(desc) + "\" expose-mobile-no=\"1\" expose-name=\"1\" /></buddies></contacts></args>";
    else
      body = "<args><contacts><buddies><buddy uri=\"tel:" + uri + "\" buddy-lists=\"1\" desc=\"" + escape(desc) + "\" expose-mobile-no=\"1\" expose-name=\"1\" /></buddies></contacts></args>";
    request.setBody(body);
    return request;
  }

  public static SipRequest addMobileBuddy(String from, String mobile, String desc)
  {
    SipRequest request = createRequest(from, "S", "AddMobileBuddy");
    // The mobile number is always prefixed with tel:, so a value that already has the prefix ends
    // up with it twice.
    String body = "<args><contacts><mobile-buddies><mobile-buddy uri=\"tel:" + mobile + "\" buddy-lists=\"1\" desc=\"" + escape(desc) + "\" invite=\"0\" /></mobile-buddies></contacts></args>";
    request.setBody(body);
    return request;
  }

  public static SipRequest deleteBuddy(String from, String uri)
  {
    SipRequest request = createRequest(from, "S", "DeleteBuddy");
    String body = null;
    // Same prefix rule as addBuddy.
    if ((uri.startsWith("sip:")) || (uri.startsWith("tel:")))
      body = "<args><contacts><buddies><buddy uri=\"" + uri + "\" /></buddies></contacts></args>";
    else
      body = "<args><contacts><buddies><buddy uri=\"tel:" + uri + "\" /></buddies></contacts></args>";
    request.setBody(body);
    return request;
  }

  public static SipRequest deleteMobileBuddy(String from, String mobile)
  {
    SipRequest request = createRequest(from, "S", "DeleteMobileBuddy");
    String body = "<args><contacts><mobile-buddies><mobile-buddy uri=\"tel:" + mobile + "\" /></mobile-buddies></contacts></args>";
    request.setBody(body);
    return request;
  }

  public static SipRequest handleContactRequest(String from, String uri, boolean agree)
  {
    SipRequest request = createRequest(from, "S", "HandleContactRequest");
    // agree true sends result="1", false sends result="0".
    String body = "<args><contacts><buddies><buddy uri=\"" + uri + "\" result=\"" + (agree ? 1 : 0) + "\" buddy-lists=\"1\" expose-mobile-no=\"1\" expose-name=\"1\" /></buddies></contacts></args>";
    request.setBody(body);
    return request;
  }

  public static SipRequest setPersonalInfo(String from, String impresa)
  {
    SipRequest request = createRequest(from, "S", "SetPersonalInfo");
    String body = "<args><personal impresa=\"" + escape(impresa) + "\" /></args>";
    request.setBody(body);
    return request;
  }

  public static SipRequest setPresence(String from, String presence)
  {
    SipRequest request = createRequest(from, "S", "SetPresence");
    // presence goes into the attribute as given, without escape.
    String body = "<args><presence><basic value=\"" + presence + "\" /></presence></args>";
    request.setBody(body);
    return request;
  }
}
