/*
 * Shows one editable item per model setting and, when OK is chosen, reads every item back into a
 * new table keyed by item label and hands it to the model. Strings become text fields, Integers
 * numeric fields and Booleans a one-entry checkbox group. The item array keeps these in
 * enumeration order so closeWindow can revisit them.
 */
package client.framework.views;

import client.framework.models.AbstractGame;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public class SettingsWindow extends Form implements CommandListener {

	private Item[] items;
	private Command ok;
	private AbstractGame model;

	public SettingsWindow(AbstractGame model) {
		super("Settings Editor");
		this.model = model;
		ok = new Command("OK", Command.OK, 0);
		setCommandListener(this);
		addCommand(ok);
		placeSettings();
	}

	public void commandAction(Command command, Displayable displayable) {
		if(command == ok)
			closeWindow();
	}

	/**************************************************************************
	 *                                                   PRIVATE CONTROL HELPER
	 **************************************************************************/
	
	private void placeSettings() {
		Hashtable settings = model.getSettings();
		items = new Item[settings.size()];
		int index = 0;
		Enumeration names = settings.keys();
		while(names.hasMoreElements()) {
			String name = (String) names.nextElement();
			Object value = settings.get(name);
			appendSetting(name, value, index);
			index++;
		}
	}

	private void appendSetting(String name, Object value, int index) {
		Item item = null;
		if(value instanceof String)
			item = new TextField(name, (String) value, 5, TextField.ANY);
		else if(value instanceof Integer)
			item = new TextField(name, Integer.toString(((Integer) value)
					.intValue()), 3, TextField.NUMERIC);
		else if(value instanceof Boolean) {
			// A MULTIPLE group with the single "On" entry acts as a checkbox; its index 0 carries
			// the boolean.
			item = new ChoiceGroup(name, ChoiceGroup.MULTIPLE);
			((ChoiceGroup) item).append("On", null);
			if(((Boolean) value).booleanValue())
				((ChoiceGroup) item).setSelectedIndex(0, true);
			else
				((ChoiceGroup) item).setSelectedIndex(0, false);
		}
		items[index] = item;
		append(item);
	}

	private void closeWindow() {
		Object value = null;
		Hashtable settings = new Hashtable();
		for(int i = 0; i < items.length; i++) {
			if(items[i] instanceof ChoiceGroup) {
				// The flags array is sized from the group, and only entry 0 exists, so selected[0]
				// is the setting's value.
				boolean[] selected = new boolean[((ChoiceGroup) items[i]).size()];
				((ChoiceGroup) items[i]).getSelectedFlags(selected);
				value = selected[0] ? Boolean.TRUE : Boolean.FALSE;
			} else if(items[i] instanceof TextField) {
				TextField field = (TextField) items[i];
				String content = field.getString();
				// Only Integer settings use NUMERIC, so this restores the original type. An empty
				// field is passed over, so that setting keeps its value.
				if (field.getConstraints() == TextField.NUMERIC) {
					try {
						value = new Integer(Integer.parseInt(content));
					} catch (NumberFormatException e) {
						continue;
					}
				} else
					value = content;
			}
			// The item label is the original setting name, so each key matches one from
			// getSettings; the table holds only items that produced a value.
			settings.put(items[i].getLabel(), value);
		}
		// The model receives a new table rather than edits to the one returned by getSettings.
		model.fireSettingsUpdated(settings);
	}

}
