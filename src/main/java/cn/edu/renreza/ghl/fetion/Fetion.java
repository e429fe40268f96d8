/*
 * Wraps a FetionClient built from an account and password, and forwards most calls straight to it,
 * returning its string results unchanged. The listener methods turn caller-supplied listeners into
 * the client's RequestWriter or AppEventListener callbacks. Each callback converts the incoming
 * event to a FetionEvent or FetionAppEvent before handing it on. The adapters are kept in two maps
 * keyed by the caller's listener, so the matching remove method can unregister the same adapter
 * instance. getContacts converts each FetionContact through Contact.c2c.
 */
package cn.edu.renreza.ghl.fetion;

import app.sms.FetionClient;
import app.license.LicenseException;
import app.event.AppEvent;
import app.event.AppEventListener;
import app.event.AppEventWrapper;
import app.event.RequestWriter;
import fetion.model.FetionContact;
import app.net.sip.socket.SipMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Fetion {
  private FetionClient client = null;
  private String status = "";
  /**
   * Maps each caller listener to the RequestWriter adapter registered with the client. Both packet
   * add methods write here, and removal finds the adapter by the caller's listener.
   */
  private Map<IFetionEventListener, RequestWriter> packetListeners = null;
  private Map<IFetionAppEventListener, AppEventListener> appListeners = null;

  public Fetion(String account, String password) {
    super();
    try {
      client = new FetionClient(account, password);
      packetListeners = new HashMap<IFetionEventListener, RequestWriter>();
      appListeners = new HashMap<IFetionAppEventListener, AppEventListener>();
      // Copied once from the client's sessionTag; no other method in this class updates it.
      this.status = client.sessionTag;
    } catch (LicenseException e) {
      // Turns the checked LicenseException into an unchecked one that carries only its message.
      // With no cause attached and an empty stack trace, callers see no frames.
      RuntimeException ex = new RuntimeException(e.getMessage());
      ex.setStackTrace(new StackTraceElement[0]);
      throw ex;
    }
  }

  public void login() {
    this.client.sipLogin();
  }

  public void logout() {
    this.client.logout();
  }

  public String sendSms(String phone, String message) {
    return this.client.sendSms(phone, message);
  }

  public String sendSms2SelfPhone(String message) {
    return this.client.sendSmsToSelf(message);
  }

  public List<Contact> getContacts() {
    // A new list is built on each call, so an empty client list gives an empty result.
    List<FetionContact> list = this.client.getContacts();
    List<Contact> contacts = new ArrayList<Contact>();
    for (FetionContact fc : list) {
      contacts.add(Contact.c2c(fc));
    }
    return contacts;
  }

  public void addListener(IFetionEventListener listener) {
    if (listener == null) {
      return;
    }
    // The anonymous adapter wraps each raw AppEventWrapper in a FetionEvent before calling the
    // caller's listener. Null listeners are dropped by the check above.
    RequestWriter rw = new RequestWriter() {
      public void onEvent(AppEventWrapper appEvent) {
        FetionEvent fe = new FetionEvent(appEvent);
        listener.process(fe);
      }
    };
    this.packetListeners.put(listener, rw);
    this.client.addSipMessageListener(rw);
  }

  public void addFetionPacketListener(IFetionPacketEventListener listener) {
    if (listener == null) {
      return;
    }
    RequestWriter rw = new RequestWriter() {
      public void onEvent(AppEventWrapper appEvent) {
        FetionEvent fe = new FetionEvent(appEvent);
        listener.process(fe);
      }
    };
    this.packetListeners.put(listener, rw);
    this.client.addSipMessageListener(rw);
  }

  public boolean removeFetionPacketListener(IFetionPacketEventListener listener) {
    // Succeeds only for a listener added earlier through this class, because the client
    // unregisters the stored adapter instance. Returns false when nothing was stored.
    RequestWriter rw = this.packetListeners.remove(listener);
    if (rw != null) {
      return this.client.removeSipMessageListener(rw);
    }
    return false;
  }

  public void addAppLitener(IFetionAppEventListener listener) {
    AppEventListener ael = new AppEventListener() {
      public void onEvent(AppEvent appEvent) {
        FetionAppEvent.SourceType type = toFetionSourceType(appEvent.getSourceType());
        Object source = null;
        // Example: source code 0 maps to PACKET, so the raw source is cast to SipMessage and
        // wrapped as a FetionPacketEvent. For CORE or CUSTOM, source stays null here and the
        // original object is passed through below.
        if (type.getValue() == FetionAppEvent.SourceType.PACKET.getValue()) {
          AppEventWrapper w = new AppEventWrapper((SipMessage) appEvent.getSource());
          source = new FetionPacketEvent(w);
        }
        if (source == null) {
          source = appEvent.getSource();
        }
        FetionAppEvent e = new FetionAppEvent(type, appEvent.getName(), source);
        // Description and attributes are copied from the library event, so the caller sees the
        // same metadata.
        e.setDescription(appEvent.getDescription());
        e.setAttributes(appEvent.getAttributes());
        listener.process(e);
      }
    };
    this.appListeners.put(listener, ael);
    this.client.addAppEventListener(ael);
  }

  public boolean removeAppLitener(IFetionAppEventListener listener) {
    AppEventListener ael = this.appListeners.remove(listener);
    if (ael != null) {
      return this.client.removeAppEventListener(ael);
    }
    return false;
  }

  public String addBuddy(String account, String message) {
    return this.client.addBuddy(account, message);
  }

  public String removeBuddy(String account) {
    return this.client.removeBuddy(account);
  }

  public String agreeAdded(String account) {
    return this.client.agreeAdded(account);
  }

  public String denyAdded(String account) {
    return this.client.denyAdded(account);
  }

  public String setPresence(String state) {
    return this.client.setPresence(state);
  }

  public String updateImpresa(String impresa) {
    return this.client.updateImpresa(impresa);
  }

  public boolean isLogined() {
    return this.client.isLoggedIn();
  }

  public void updateContacts() {
    this.client.refresh();
  }

  public String getFetionNum() {
    return this.client.getUserName();
  }

  public String getFetionSip() {
    return this.client.getServerAddress();
  }

  public String getPhoneNum() {
    return this.client.getUserId();
  }

  public Map<String, String> getPersonalInfo() {
    return this.client.getProfile();
  }

  // Maps the core library's numeric source type code (0, 1, 2) to the public enum.
  private static FetionAppEvent.SourceType toFetionSourceType(AppEvent.SourceType sourceType) {
    FetionAppEvent.SourceType type = null;
    if (sourceType == null) {
      return null;
    }
    // Codes other than 0, 1 or 2 fail every check and leave the result null.
    if (sourceType.getType() == 0) {
      type = FetionAppEvent.SourceType.PACKET;
    }
    if (sourceType.getType() == 1) {
      type = FetionAppEvent.SourceType.CORE;
    }
    if (sourceType.getType() == 2) {
      type = FetionAppEvent.SourceType.CUSTOM;
    }
    return type;
  }
}
