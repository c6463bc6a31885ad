/*
 * Models an HTML form input whose behaviour depends on typeIndex, an index into TYPES that is
 * worked out from attribute id 111 when attributes are set and again whenever that attribute
 * changes. Mouse clicks toggle check state, keep at most one checked radio per name within the
 * form, or submit or reset the owning form. recordData then turns the current state into
 * name/value pairs for submission. The checked state and value found in the initial attributes are
 * kept as defaults, and reset restores them. Script access goes through propertyId, which maps a
 * name to a positive property id, a negative method id, or zero to defer to the superclass.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.DynEnv;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLInputElement;

public class DInputElement extends FormTypeElement
		implements HTMLInputElement {

	private final String TYPES[] = new String[] {
		"text", "password", "checkbox",
		"radio", "submit", "reset",
		"file", "hidden", "image",
		"button"
	};
	
	public static final int DEFAULT_MAX_LENGTH = 10000;
	public static final int DEFAULT_SIZE = 20;
	
	/**
	 * Index into TYPES. It is 9 only until updateType first runs, and every type-dependent branch
	 * below compares against it.
	 */
	private int typeIndex = 9;
	
	//clicked at
	private int clickX;
	private int clickY;
	
	/**
	 * Live state, changed only for checkbox and radio. defaultChecked holds the value that reset
	 * restores.
	 */
	private boolean checked = false;
	private boolean defaultChecked = false;

	private String defaultValue;
	
	protected DInputElement(DDocument doc, int tag) {
		super(doc, tag);
	}
	
	/**
	 * Order matters here: updateType must run before getValue, because getValue returns an empty
	 * string instead of null only for text, password and hidden.
	 */
	@Override
	void setAttributes(int ids[], String values[], int length) {
		super.setAttributes(ids, values, length);
		String checked = getAttribute(19);
		if(checked != null) {
			setAttribute(19, checked.toUpperCase());
			this.checked = true;
		}
		defaultChecked = this.checked;
		updateType();
		// The value present at parse time becomes the default that reset writes back.
		setDefaultValue(getValue());
	}

	protected void onDAttrValueChange(DAttr attr) {
		// The type is resolved again before the superclass is notified, so getType and recordData
		// follow an attribute edit.
		if(attr.nameId == 111) {
			updateType();
		}
		super.onDAttrValueChange(attr);
	}
	
	/**
	 * Matching ignores case and the canonical lower-case name is written back, so "CheckBox" gives
	 * index 2 and the attribute becomes "checkbox". An absent or unknown type falls back to index
	 * 0, or to 4 when tagId is 15.
	 */
	void updateType() {
		String type = getAttribute(111);
		int index = tagId == 15 ? 4 : 0;
		if(type != null) {
			for(int i = 0; i != TYPES.length; ++i) {
				if(type.equalsIgnoreCase(TYPES[i])) {
					index = i;
					break;
				}
			}
		}
		typeIndex = index;
		setDAttr(111, TYPES[typeIndex], false);
		// Attributes 119 and 45 are kept only for the type at index 8 ("image").
		if(typeIndex != 8) {
			removeDAttr(119, true);
			removeDAttr(45, true);
		}
	}

	public void dispatchChange() {
		if(doc == null) {
			return;
		}
		DOMEvent e = doc.createDOMEvent(18);
		e.target = this;
		doc.processEvent(e);
	}

	/**
	 * Clicking a radio always checks it and never unchecks it, while a checkbox toggles. Submit
	 * and image pass themselves to the form, so recordData sees owner == this and includes only
	 * this button. The coordinates are stored for the image pair.
	 */
	void mouseClick(int x, int y) {
		if(!getDisabled()) {
			clickX = x;
			clickY = y;
			if(typeIndex == 3) {
				setChecked(true);
			} else if(typeIndex == 2) {
				setChecked(!getChecked());
			} else {
				//submit, image and reset buttons
				DFormElement form = getDForm();
				if(form != null) {
					if(typeIndex == 4 || typeIndex == 8) {
						form.submitWithEvent(this);
					} else if(typeIndex == 5) {
						form.reset();
					}
				}
			}
		}
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean getDefaultChecked() {
		return defaultChecked;
	}
	
	public void setDefaultChecked(boolean defaultChecked) {
		this.defaultChecked = defaultChecked;
	}

	public String getAccept() {
		return null;
	}

	public void setAccept(String param) {
	}

	public String getAccessKey() {
		return getAttribute(4);
	}

	public void setAccessKey(String param) {
		setAttribute(4, param);
	}

	public String getAlt() {
		return getAttribute(8);
	}

	public void setAlt(String param) {
		setAttribute(8, param);
	}

	public boolean getChecked() {
		return checked;
	}

	/**
	 * The early return stops repeat change events and ends the recursion when sibling radios are
	 * unchecked.
	 */
	public void setChecked(boolean param) {
		if(param == checked) {
			return;
		}
		if(typeIndex == 2) {
			checked = param;
		} else if(typeIndex == 3) {
			// Checking a radio walks every element of the owning form and unchecks each other
			// radio with the same server name. Those calls pass false, so they fire no change
			// event. Without a form or a name, only this radio changes.
			if(param) {
				String name = getNameForServer();
				DFormElement form = getDForm();
				if(form != null && name != null) {
					HTMLCollection collection = form.getElements();
					int i = 0;
					// item returns null past the end, which ends the loop.
					Node node = collection.item(i++);
					while(node != null) {
						if((node instanceof DInputElement) &&
								node != this) {
							DInputElement e =
								(DInputElement) node;
							if(e.getType().equalsIgnoreCase("radio")) {
								String en = e.getNameForServer();
								if(en != null && en.equals(name)) {
									e.setChecked(false);
								}
							}
						}
						node = collection.item(i++);
					}
				}
			}
			checked = param;
		}
		setAttribute(19, (param ? "checked" : null));
		// A checkbox fires a change on every toggle, a radio only when it becomes checked.
		if(typeIndex == 2 || (typeIndex == 3 && param)) {
			dispatchChange();
		}
	}

	public boolean getDisabled() {
		return (getAttribute(38) != null);
	}

	public void setDisabled(boolean param) {
		setAttribute(38, (param ? "disabled" : null));
	}

	public int getMaxLength() {
		// Without attribute 59 the limit is 10000. When it is present, DEFAULT_MAX_LENGTH is
		// passed to CSSUtil.parseInt as the fallback.
		int length = DEFAULT_MAX_LENGTH;
		String attr = getAttribute(59);
		if(attr != null) {
			length = CSSUtil.parseInt(attr, length); 
		}
		return length;
	}

	public void setMaxLength(int param) {
		setAttribute(59, Integer.toString(param));
	}

	public boolean getReadOnly() {
		return (getAttribute(89) != null);
	}

	public void setReadOnly(boolean param) {
		setAttribute(89, (param ? "readonly" : null));
	}

	public String getSize() {
		return getAttribute(100);
	}

	public void setSize(String param) {
		setAttribute(100, param);
	}

	public String getSrc() {
		return getAttribute(102);
	}

	public void setSrc(String param) {
		setAttribute(102, param);
	}

	public int getTabIndex() {
		return -1;
	}

	public void setTabIndex(int param) {
	}

	public String getType() {
		return TYPES[typeIndex];
	}

	public void setType(String param) {
	}

	public String getUseMap() {
		return null;
	}

	public void setUseMap(String param) {
	}

	public String getValue() {
		String value = getAttribute(114);
		// Text, password and hidden report an empty string when no value attribute exists. Other
		// types can return null, and recordData relies on that to send "on" for a checkbox or
		// radio.
		if((value == null) &&
				(typeIndex == 0 || typeIndex == 1 || typeIndex == 7)) {
			value = "";
		}
		return value;
	}

	public void setValue(String param) {
		setAttribute(114, param);
	}
	
	public void dispatchSelection(int start, int end) {
		if(typeIndex != 0) {
			Debug.bug();
		}
		DOMEvent event =
			doc.createDOMEvent(17);
		event.target = this;
		doc.processEvent(event);
	}

	public void blur() {
		doc.getDomView().processBlurCall(this);
	}

	public void focus() {
		doc.getDomView().processFocusCall(this);
	}

	public void select() {
		doc.getDomView().processSelectCall(this);
	}

	public void click() {
		if(getDisabled()) {
			return;
		}
		doc.getDomView().processClickCall(this);
	}

	public String getAlign() {
		return null;
	}

	public void setAlign(String param) {
	}

	/**
	 * Disabled controls contribute nothing. Reset and button types have no case and never
	 * contribute.
	 */
	void recordData(FormSubmitData data, Object owner) {
		String value;
		switch(typeIndex) {
		case 0: //text
		case 1: //password
			if(!getDisabled()) {
				data.appendData(getNameForServer(), getValue());
			}
			break;
		case 2: //check box
		case 3: //radio
			if(!getDisabled() && checked) {
				value = getValue();
				// A checked box with no value attribute is sent as "on".
				if(value == null) {
					value = "on";
				}
				data.appendData(getNameForServer(), value);
			}
			break;
		case 4: //submit button
			if(!getDisabled() && owner == this) {
				data.appendData(getNameForServer(), getValue());
			}
			break;
		case 6: //file
			if(!getDisabled()) {
				data.appendFileData(getNameForServer(),
						fixValue(getValue()));
			}
			break;
		case 7: //hidden
			if(!getDisabled()) {
				data.appendData(getNameForServer(), getValue());
			}
			break;
		// For an image named "go" clicked at (3, 7) this appends go.x=3 and go.y=7. Without a name
		// the keys are plain x and y.
		case 8: //image input record the pair
			if(!getDisabled() && owner == this) {
				String name = getNameForServer();
				String prefix = null; 
				if(name == null) {
					prefix = "";
				} else {
					prefix = name + ".";
				}
				data.appendData(prefix + "x", clickX + "");
				data.appendData(prefix + "y", clickY + "");
			}
			break;
		}
	}
	
	void reset() {
		// Checkable types restore only their checked state, and every other type restores only its
		// value.
		if(typeIndex == 2 || typeIndex == 3) {
			setChecked(getDefaultChecked());
		} else {
			setValue(getDefaultValue());
		}
	}

	/**
	 * A negative id names a method and comes back as a wrapped callable. A positive id is a
	 * property, and zero falls through to the superclass.
	 */
	public Object getDynamicValue(String name, DynEnv env) {
		int id = propertyId(name);
		if(id < 0) {
			return env.wrapMethod(this, name);
		} else if(id > 0) {
			return getPropertyValue(id, env);
		}
		return super.getDynamicValue(name, env);
	}

	public int setDynamicValue(String name,	Object value, DynEnv env) {
		int id = propertyId(name);
		// Method names cannot be assigned, so they report 2 without calling the superclass.
		if(id < 0) {
			return 2;
		} else if(id > 0) {
			return setPropertyValue(id, value, env);
		}
		return super.setDynamicValue(name, value, env);
	}

	public Object execDynamicMethod(String name,
			Object args[], DynEnv env) {
		int id = propertyId(name);
		if(id < 0) {
			return execMethod(id, args, env);
		}
		return super.execDynamicMethod(name, args, env);
	}
	
	//expects a positive id from propertyId
	private Object getPropertyValue(int id, DynEnv env) {
		switch(id) {
		case 1:
			return getAccept();
		case 2:
			return getAccessKey();
		case 3:
			return getAlign();
		case 4:
			return getAlt();			
		case 5:
			return env.wrapBoolean(getChecked());
		case 6:
			return getDefaultValue();
		case 7:
			// Booleans and ints are wrapped through env before they reach script, while strings
			// and the form element are returned directly.
			return env.wrapBoolean(getDefaultChecked());
		case 8:
			return env.wrapBoolean(getDisabled());			
		case 9:
			return getDForm();
		case 10:
			return env.wrapInt(getMaxLength());
		case 11:
			return env.wrapBoolean(getReadOnly());
		case 12:
			return getSize();			
		case 13:
			return getSrc();
		case 14:
			return env.wrapInt(getTabIndex());
		case 15:
			return getType();
		case 16:
			return getUseMap();
		case 17:
			return getValue();
		}
		return null;
	}
	
	//returns 1 when the value was set, 2 when the property is not writable
	private int setPropertyValue(int id, Object value, DynEnv env) {
		switch(id) {
			case 1:
				setAccept(env.toStr(value));
				return 1;				
			case 2:
				setAccessKey(env.toStr(value));
				return 1;					
			case 3:
				setAlign(env.toStr(value));
				return 1;				
			case 4:
				setAlt(env.toStr(value));
				return 1;				
			case 5:
				setChecked(env.toBoolean(value));
				return 1;				
			case 6:
				setDefaultValue(env.toStr(value));
				return 1;				
			case 7:
				setDefaultChecked(env.toBoolean(value));
				return 1;				
			case 8:
				setDisabled(env.toBoolean(value));
				return 1;				
			// Id 9 ("form") has no case, so it falls to return 2 and stays read-only.
			case 10:
				setMaxLength(env.toInt(value));
				return 1;				
			case 11:
				setReadOnly(env.toBoolean(value));
				return 1;				
			case 12:
				setSize(env.toStr(value));
				return 1;				
			case 13:
				setSrc(env.toStr(value));
				return 1;				
			case 14:
				setTabIndex(env.toInt(value));
				return 1;				
			case 15:
				setType(env.toStr(value));
				return 1;				
			case 16:
				setUseMap(env.toStr(value));
				return 1;				
			case 17:
				setValue(env.toStr(value));
				return 1;
		}
		return 2;		
	}
	
	//expects a negative id from propertyId
	private Object execMethod(int id, Object args[], DynEnv env) {
		switch(id) {
		case -1:
			blur();
			break;
		case -2:
			focus();
			break;
		case -3:
			select();
			break;
		case -4:
			click();
			break;
		case -5:
			DFormElement form = getDForm();
			// The form is submitted without passing this element as the submitter, so a submit or
			// image button adds no pair of its own here.
			if(form != null) {
				form.submit();
			}
			break;
		}
		return env.wrapVoid();
	}
	
	/**
	 * Narrows by length and then by one character, and only then checks the full name. "value" has
	 * 5 characters and starts with 'v', so it gives candidate "value" and id 17. "vaLue" reaches
	 * the same candidate but fails the equality test and gives 0. Any length without a case also
	 * gives 0.
	 */
	private static int propertyId(String name) {
		String candidate = null;
		int id = 0;
		switch(name.length()) {
			case 3:
				char c = name.charAt(0);
				if(c == 'a') {
					id = 4;
					candidate = "alt";
				} else if(c == 's') {
					id = 13;
					candidate = "src";
				}
				break;
			case 4:
				switch(name.charAt(0)) {
					case 'b':
						id = -1;
						candidate = "blur";
						break;
					case 'f':
						id = 9;
						candidate = "form";
						break;
					case 's':
						id = 12;
						candidate = "size";
						break;
					case 't':
						id = 15;
						candidate = "type";
						break;
				}
				break;
			case 5:
				switch(name.charAt(0)) {
					case 'a':
						id = 3;
						candidate = "align";
						break;
					case 'c':
						id = -4;
						candidate = "click";
						break;
					case 'f':
						id = -2;
						candidate = "focus";
						break;
					case 'v':
						id = 17;
						candidate = "value";
						break;
				}
				break;
			case 6:
				// The names of length 6 share no distinct first letter, so the second character
				// tells them apart.
				c = name.charAt(1);
				if(c == 'c') {
					id = 1;
					candidate = "accept";
				} else if(c == 'e') {
					id = -3;
					candidate = "select";
				} else if(c == 's') {
					id = 16;
					candidate = "useMap";
				} else if(c == 'u') {
					id = -5;
					candidate = "submit";
				}
				break;
			case 7:
				id = 5;
				candidate = "checked";			
				break;
			case 8:
				c = name.charAt(0);
				if(c == 'd') {
					id = 8;
					candidate = "disabled";
				} else if(c == 'r') {
					id = 11;
					candidate = "readOnly";
				} else if(c == 't') {
					id = 14;
					candidate = "tabIndex";
				}
				break;
			case 9:				
				c = name.charAt(0);
				if(c == 'a') {
					id = 2;
					candidate = "accessKey";
				} else if(c == 'm') {
					id = 10;
					candidate = "maxLength";
				}
				break;
			case 12:
				id = 6;
				candidate = "defaultValue";				
				break;
			case 14:
				id = 7;
				candidate = "defaultChecked";
				break;
		}
		if(candidate == null) {
			return 0;
		} else if(candidate == name || candidate.equals(name)) {
			return id;
		}
		return 0;
	}
	
}
