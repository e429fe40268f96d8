/*
 * Carries an application event with a source type, a name, an optional description and a map of
 * named attributes, on top of the source object kept by EventObject. The constructor sets the
 * type, name and source. The description stays null until it is set. The attributes start empty
 * and are filled with setAttribute or replaced as a whole.
 */
package cn.edu.renreza.ghl.fetion;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class FetionAppEvent extends EventObject
{
	private static final long serialVersionUID = -4991315851383238478L;
	private SourceType sourceType;
    private String name;
    private String description;
    /**
     * A missing key reads back as null from getAttribute, the same as a key stored with a null
     * value.
     */
    private Map<String, Object> attributes = new HashMap<String, Object>();

    public FetionAppEvent(SourceType sourceType, String name, Object source)
    {
        super(source);
        this.name = name;
        this.sourceType = sourceType;
    }

    public Object getAttribute(String name)
    {
        return this.attributes.get(name);
    }

    public void setAttribute(String name, Object value)
    {
        this.attributes.put(name, value);
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return the description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * @return the sourceType
     */
    public SourceType getSourceType()
    {
        return sourceType;
    }

    /**
     * @param sourceType the sourceType to set
     */
    public void setSourceType(SourceType sourceType)
    {
        this.sourceType = sourceType;
    }

    /**
     * @return the attributes
     */
    public Map<String, Object> getAttributes()
    {
        // Returns the live map, so changes made through it show up in getAttribute.
        return attributes;
    }

    /**
     * @param attributes the attributes to set
     */
    public void setAttributes(Map<String, Object> attributes)
    {
        // The given map becomes the store itself, so later setAttribute calls write into the
        // caller's map.
        this.attributes = attributes;
    }

    /*
     * (non-Javadoc)
     * @see java.util.EventObject#toString()
     */
    @Override
    public String toString()
    {
        return "FetionAppEvent [name=" + name + ", description=" + description
                + ", attributes=" + attributes + ", sourceType=" + sourceType
                + ", source=" + source + "]";
    }

    public enum SourceType
    {
        PACKET("Packet"), CORE("Core"), CUSTOM("Custom");

        private String label;
        private int value;

        /**
         * Derives the numeric code from the label without regard to case; for example CORE has the
         * label Core, matches the second test and gets 1, while PACKET gets 0 and CUSTOM gets 2.
         */
        SourceType(String label)
        {
            this.label = label;

            if ("Packet".equalsIgnoreCase(this.label))
            {
                this.value = 0;
            }
            else if ("Core".equalsIgnoreCase(this.label))
            {
                this.value = 1;
            }
            else if ("Custom".equalsIgnoreCase(this.label))
            {
                this.value = 2;
            }
            else
            {
                this.value = -1;
            }
        }

        @Override
        public String toString()
        {
            // Returns the mixed-case label, so an event's toString shows sourceType=Packet rather
            // than PACKET.
            return this.label;
        }

        public int getValue()
        {
            return this.value;
        }
    }
}
