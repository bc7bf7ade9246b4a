package unnamed;

import javax.bluetooth.DataElement;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Image;

public final class ServiceLabelProvider extends ListBase {
	public static String SEPARATOR = ".";
	private Image iconFolder;
	private Image iconRoot;
	private Image iconDefault;

	/**
	 * When a record exists, the label is the attribute whose id is the connection's flags2, and a
	 * missing attribute gives an empty label. Without a record, the connection hint is used.
	 * task.connection must be a StreamConnectionSource.
	 */
	public final String getLabel(Object item) throws Exception {
		ServiceTask task = (ServiceTask) item;
		ServiceRecord record = task.serviceRecord;
		String name = "";
		if (record != null) {
			DataElement element = record.getAttributeValue(task.connection.flags2);
			if (element != null) {
				Object obj = element.getValue();
				String tmp = obj.toString();
				name = name + tmp;
			}
		} else {
			name = task.connection.hint;
		}
		return name;
	}

	/**
	 * Idle tasks get iconRoot, active ones iconFolder, and all other states iconDefault.
	 */
	public final Image getIcon(Object item) {
		ServiceTask task = (ServiceTask) item;
		Image img = null;
		if (task.state == ServiceTask.STATE_IDLE) {
			img = iconRoot;
		} else if (task.state == ServiceTask.STATE_ACTIVE) {
			img = iconFolder;
		} else {
			img = iconDefault;
		}
		return img;
	}

	public final void disposeItem(Object task) {
		((ServiceTask) task).reset();
	}

	public ServiceLabelProvider() {
		super(false, SEPARATOR);
	}

	public final void dispose() {
		iconFolder = null;
		iconRoot = null;
		iconDefault = null;
		super.dispose();
	}
}
