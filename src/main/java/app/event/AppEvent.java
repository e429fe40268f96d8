/*
 * Carries a named, described event with a source tag and a string-keyed attribute map. For PACKET
 * events the constructor demands a SipMessage source and copies its headers, first line and body
 * into the attributes, so listeners read message data through getAttribute. Setters can later
 * replace any field, including the whole map.
 */
package app.event;

import app.net.sip.socket.SipMessage;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class AppEvent extends EventObject {
	private static final long serialVersionUID = -4991315851383238478L;
	private SourceType sourceType;
	private String name;
	private String description;
	private Map<String, Object> attributes = new HashMap<String, Object>();
	
	public static enum SourceType {
		PACKET("Packet"),
		CORE("Core"),
		CUSTOM("Custom");
		
		private String label;
		/**
		 * Numeric code taken from the label: Packet gives 0, Core 1, Custom 2, any other label -1.
		 */
		private int type;
		SourceType(String label) {
			this.label = label;
			if ("Packet".equalsIgnoreCase(label)) {
				type = 0;
			} else if ("Core".equalsIgnoreCase(label)) {
				type = 1;
			} else if ("Custom".equalsIgnoreCase(label)) {
				type = 2;
			} else {
				type = -1;
			}
		}
		@Override
		public String toString() {
			return label;
		}
		public int getType() {
			return type;
		}
	}

	/**
	 * Constructs an AppEvent with source type, name and event source object
	 * @param sourceType
	 * @param name
	 * @param source
	 */
	public AppEvent(SourceType sourceType, String name, Object source) {
		super(source);
		this.name = name;
		this.sourceType = sourceType;
		// A PACKET event whose source is not a SipMessage is rejected before any attributes are
		// filled.
		if (sourceType.getType() == SourceType.PACKET.getType() && source != null && !(source instanceof SipMessage)) {
			throw new IllegalArgumentException("SourceType.PACKET event object must SipMessage");
		}
		if (sourceType.getType() == SourceType.PACKET.getType() && source != null && source instanceof SipMessage) {
			SipMessage sipMessage = (SipMessage)source;
			// add sipMessage attributes
			attributes.putAll(sipMessage.getHeaders());
			// Put after the headers, so FirstLine and Body overwrite any header stored under the
			// same key.
			attributes.put("FirstLine", sipMessage.getFirstLine());	// add first line
			attributes.put("Body", sipMessage.getBody());			// add body
		}
	}
	
	public Object getAttribute(String key) {
		// Returns null when the key is absent.
		return attributes.get(key);
	}
	
	public void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public SourceType getSourceType() {
		return sourceType;
	}

	public void setSourceType(SourceType sourceType) {
		this.sourceType = sourceType;
	}
	
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, Object> attributes) {
		// Later setAttribute calls write into the map passed here.
		this.attributes = attributes;
	}

	@Override
	public String toString() {
		return "FetionAppEvent [name=" + name + ", description=" + description
				+ ", attributes=" + attributes + ", sourceType=" + sourceType
				+ ", source=" + source + "]";
	}

}
