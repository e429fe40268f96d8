package app.net.sip.socket;

import app.config.DiagLog;
import app.crypto.CryptoUtil;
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
  private static final Map<String, Long> sequenceIds = new HashMap<>();
  private static final Map<String, Long> callCounts = new HashMap<>();

  private static long idCounter = 0;

  private static SipRequest createRequest(String paramString1, String paramString2, String paramString3)
  {
    SipRequest localSipRequest = new SipRequest(paramString2);
    localSipRequest.addHeader("F", paramString1);
    localSipRequest.addHeader("I", String.valueOf(sequenceId(paramString3)));
    localSipRequest.addHeader("Q", "" + nextCount(paramString3) + " " + paramString2);
    if ("S".equals(paramString2))
      localSipRequest.addHeader("N", paramString3);
    return localSipRequest;
  }

  // Builds the digest login response from account number, domain, password and both nonces.
  private static String computeResponse(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5)
    throws UnsupportedEncodingException
  {
    Object localObject = null;
    DiagLog.log(0, " fetionNum=" + paramString2 + ";domain=" + paramString1 + ";password=******;nonce=" + paramString4 + ";cnonce=" + paramString5);
    byte[] arrayOfByte1 = (":" + paramString4 + ":" + paramString5).getBytes("UTF-8");
    byte[] arrayOfByte2 = CryptoUtil.digest((paramString2 + ":" + paramString1 + ":" + paramString3).getBytes("UTF-8"));
    byte[] arrayOfByte3 = new byte[arrayOfByte2.length + arrayOfByte1.length];
    System.arraycopy(arrayOfByte2, 0, arrayOfByte3, 0, arrayOfByte2.length);
    System.arraycopy(arrayOfByte1, 0, arrayOfByte3, arrayOfByte2.length, arrayOfByte1.length);
    String str1 = CryptoUtil.toHex(CryptoUtil.digest(arrayOfByte3)).toUpperCase();
    String str2 = CryptoUtil.toHex(CryptoUtil.digest(("REGISTER:" + paramString2).getBytes("UTF-8"))).toUpperCase();
    String str3 = CryptoUtil.toHex(CryptoUtil.digest((str1 + ":" + paramString4 + ":" + str2).getBytes("UTF-8"))).toUpperCase();
    DiagLog.log(0, "getLoginResonse response=[******]");
    return str3;
  }

  private static String randomCnonce()
    throws UnsupportedEncodingException
  {
    Object localObject = null;
    String str1 = "";
    Random localRandom = new SecureRandom();
    for (int i = 0; i < 4; i++)
      str1 = str1 + Integer.toHexString(localRandom.nextInt());
    String str2 = CryptoUtil.toHex(str1.toUpperCase().getBytes("UTF-8")).toUpperCase();
    return str2;
  }

  private static synchronized long sequenceId(String paramString)
  {
    if (!sequenceIds.containsKey(paramString))
      sequenceIds.put(paramString, idCounter += 1L);
    return sequenceIds.get(paramString).longValue();
  }

  private static synchronized long nextCount(String paramString)
  {
    if (!callCounts.containsKey(paramString))
      callCounts.put(paramString, new Long(0L));
    callCounts.put(paramString, callCounts.get(paramString).longValue() + 1L);
    return callCounts.get(paramString).longValue();
  }

  // Text put in an XML attribute, with its markup characters written as entities.
  private static String escape(String paramString)
  {
    if (paramString == null)
      return null;
    return paramString.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
  }

  public static SipRequest register(String paramString)
  {
    return createRequest(paramString, "R", "Register");
  }

  public static SipRequest registerWithCaps(String paramString)
  {
    SipRequest localSipRequest = createRequest(paramString, "R", "Register");
    String str = "<args><device type=\"PC\" version=\"55\" client-version=\"2.3.0230\" /><caps value=\"simple-im;im-session;temp-group\" /><events value=\"contact;permission;system-message\" /><user-info attributes=\"all\" /><presence><basic value=\"400\" desc=\"\" /></presence></args>";
    localSipRequest.setBody(LoginXml.buildArgsXml());
    return localSipRequest;
  }

  public static SipRequest login(String paramString1, String paramString2, String paramString3)
  {
    SipRequest localSipRequest = createRequest(paramString1, "R", "Register");
    String str1 = null;
    String str2 = null;
    try
    {
      str2 = randomCnonce();
      str1 = computeResponse("fetion.com.cn", paramString1, paramString2, paramString3, str2);
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException)
    {
      DiagLog.log(5, "", localUnsupportedEncodingException);
    }
    DiagLog.log(0, "loginRequest2's loginKey=" + (str1 == null ? null : "******"));
    String localObject = "<args><device type=\"PC\" version=\"55\" client-version=\"2.3.0230\" /><caps value=\"simple-im;im-session;temp-group\" /><events value=\"contact;permission;system-message\" /><user-info attributes=\"all\" /><presence><basic value=\"400\" desc=\"\" /></presence></args>";
    localObject = LoginXml.buildArgsXml();
    localSipRequest.addHeader("A", "Digest response=\"" + str1 + "\",cnonce=\"" + str2 + "\"");
    localSipRequest.setBody(localObject);
    return localSipRequest;
  }

  public static SipRequest registerWithXHeader(String paramString)
  {
    SipRequest localSipRequest = createRequest(paramString, "R", "Register");
    localSipRequest.addHeader("X", "0");
    return localSipRequest;
  }

  public static SipRequest getContactList(String paramString)
  {
    SipRequest localSipRequest = createRequest(paramString, "S", "GetContactList");
    localSipRequest.setBody("<args><contacts><buddy-lists /><buddies attributes=\"all\" /><mobile-buddies attributes=\"all\" /><chat-friends /><blacklist /></contacts></args>");
    return localSipRequest;
  }

  public static SipRequest getContactsInfo(String paramString, List<String> paramList)
  {
    if (paramList == null)
      return null;
    SipRequest localSipRequest = createRequest(paramString, "S", "GetContactsInfo");
    String str = null;
    try
    {
      str = "";
      StringBuffer localStringBuffer = new StringBuffer();
      localStringBuffer.append("<args><contacts attributes=\"provisioning;impresa;mobile-no;nickname;name;portrait-crc;ivr-enabled\">");
      Iterator<String> localIterator = paramList.iterator();
      while (localIterator.hasNext())
      {
        String localObject = localIterator.next();
        localStringBuffer.append("<contact uri=\"" + localObject + "\" />");
      }
      localStringBuffer.append("</contacts></args>");
      str = localStringBuffer.toString();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    localSipRequest.setBody(str);
    return localSipRequest;
  }

  public static SipRequest sendSms(String paramString1, String paramString2, String paramString3)
  {
    if ((paramString1 == null) || (paramString2 == null) || (paramString3 == null))
      return null;
    SipRequest localSipRequest = createRequest(paramString1, "M", "SendSMS");
    localSipRequest.addHeader("N", "SendSMS");
    localSipRequest.addHeader("T", paramString2);
    localSipRequest.setBody(paramString3);
    return localSipRequest;
  }

  public static SipRequest sendCatSms(String paramString1, String paramString2, String paramString3)
  {
    if ((paramString1 == null) || (paramString2 == null) || (paramString3 == null))
      return null;
    SipRequest localSipRequest = createRequest(paramString1, "M", "SendCatSMS");
    localSipRequest.addHeader("N", "SendCatSMS");
    localSipRequest.addHeader("T", paramString2);
    localSipRequest.setBody(paramString3);
    return localSipRequest;
  }

  public static SipRequest getPersonalInfo(String paramString)
  {
    SipRequest localSipRequest = createRequest(paramString, "S", "GetPersonalInfo");
    String str = "<args><personal attributes=\"all\" /><services version=\"\" attributes=\"all\" /><config version=\"305\" attributes=\"all\" /><mobile-device attributes=\"all\" /></args>";
    localSipRequest.setBody(str);
    return localSipRequest;
  }

  public static SipRequest addBuddy(String paramString1, String paramString2, String paramString3)
  {
    SipRequest localSipRequest = createRequest(paramString1, "S", "AddBuddy");
    String localObject = null;
    if ((paramString2.startsWith("sip:")) || (paramString2.startsWith("tel:")))
      localObject = "<args><contacts><buddies><buddy uri=\"" + paramString2 + "\" buddy-lists=\"1\" desc=\"" + escape(paramString3) + "\" expose-mobile-no=\"1\" " + "expose-name" + "=\"1\" /></buddies></contacts></args>";
    else
      localObject = "<args><contacts><buddies><buddy uri=\"tel:" + paramString2 + "\" buddy-lists=\"1\" desc=\"" + escape(paramString3) + "\" expose-mobile-no=\"1\" " + "expose-name" + "=\"1\" /></buddies></contacts></args>";
    localSipRequest.setBody(localObject);
    return localSipRequest;
  }

  public static SipRequest addMobileBuddy(String paramString1, String paramString2, String paramString3)
  {
    SipRequest localSipRequest = createRequest(paramString1, "S", "AddMobileBuddy");
    String localObject = "<args><contacts><mobile-buddies><mobile-buddy uri=\"tel:" + paramString2 + "\" buddy-lists=\"1\" desc=\"" + escape(paramString3) + "\" " + "invite" + "=\"0\" />" + "</mobile-buddies></contacts></args>";
    localSipRequest.setBody(localObject);
    return localSipRequest;
  }

  public static SipRequest deleteBuddy(String paramString1, String paramString2)
  {
    SipRequest localSipRequest = createRequest(paramString1, "S", "DeleteBuddy");
    String localObject = null;
    if ((paramString2.startsWith("sip:")) || (paramString2.startsWith("tel:")))
      localObject = "<args><contacts><buddies><buddy uri=\"" + paramString2 + "\" /></buddies></contacts></args>";
    else
      localObject = "<args><contacts><buddies><buddy uri=\"tel:" + paramString2 + "\" /></buddies></contacts></args>";
    localSipRequest.setBody(localObject);
    return localSipRequest;
  }

  public static SipRequest deleteMobileBuddy(String paramString1, String paramString2)
  {
    SipRequest localSipRequest = createRequest(paramString1, "S", "DeleteMobileBuddy");
    String str = "<args><contacts><mobile-buddies><mobile-buddy uri=\"tel:" + paramString2 + "\" /></mobile-buddies></contacts></args>";
    localSipRequest.setBody(str);
    return localSipRequest;
  }

  public static SipRequest handleContactRequest(String paramString1, String paramString2, boolean paramBoolean)
  {
    SipRequest localSipRequest = createRequest(paramString1, "S", "HandleContactRequest");
    String str = "<args><contacts><buddies><buddy uri=\"" + paramString2 + "\" " + "result=\"" + (paramBoolean ? 1 : 0) + "\" buddy-lists=\"1\" expose-mobile-no=\"1\" expose" + "-name=\"1\" /></buddies></contacts></args>";
    localSipRequest.setBody(str);
    return localSipRequest;
  }

  public static SipRequest setPersonalInfo(String paramString1, String paramString2)
  {
    SipRequest localSipRequest = createRequest(paramString1, "S", "SetPersonalInfo");
    String str = "<args><personal impresa=\"" + escape(paramString2) + "\" /></args>";
    localSipRequest.setBody(str);
    return localSipRequest;
  }

  public static SipRequest setPresence(String paramString1, String paramString2)
  {
    SipRequest localSipRequest = createRequest(paramString1, "S", "SetPresence");
    String str = "<args><presence><basic value=\"" + paramString2 + "\" /></presence></args>";
    localSipRequest.setBody(str);
    return localSipRequest;
  }
}
