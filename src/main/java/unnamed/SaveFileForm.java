/*
 * Asks for a path under basePath and, depending on init's createNew flag, either makes a folder
 * there or writes the browser's vCard data into a file. init must run before enter and activate,
 * because they read the browser and the flags. enter builds the path field and the OK/Back
 * commands, and activate labels the field. onModeChange handles the same saveAction and
 * confirmAction values that onCommand navigates with, does the file work and has the browser list
 * its folder again. activate clears focusable, enabled and showTitle, and each exit path sets them
 * back.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SaveFileForm extends FormPage {
	private short saveAction = 10;
	private short confirmAction = 11;
	private SearchTextField pathField;
	private short fallbackId;
	private String basePath;
	public FileBrowserScreen browser;
	private FileBrowser saveTask;
	private boolean createNew;
	
	public SaveFileForm(short id) {
		super(id);
		defaultView = newTitledView("");
	}
	
	public final void init(short fallbackId, FileBrowserScreen agentForm, 
			String basePath, boolean createNew, FileBrowser saveTask) {
		this.browser = agentForm;
		this.fallbackId = fallbackId;
		this.basePath = basePath;
		this.createNew = createNew;
		this.saveTask = saveTask;
	}

	public final void enter(BackgroundTask2 navigator) throws Exception {
		Form view = getCurrentView();
		
		pathField = new SearchTextField((short) 9002, null,
				50, TextField.ANY, FieldFlags.PLAIN, false);
		view.append(pathField);
		
		addCommand2(MainMidlet.getInstance().session.getOkCommand(), false);
		addCommand2(MainMidlet.getInstance().session.getBackCommand(), false);
		scrollable = false;
		show(true);
    }
	
	public final void activate(BackgroundTask2 navigator) throws Exception {
        setFormName(null, true);
        
        // Saving prefills the field with the browser's current path and takes the browser's title
        // when it has one; a new folder only gets its label.
        if (createNew) {
    		pathField.setLabel( App.store.getString((short) 9002));
        } else {
    		if (browser.getTitle() != null) {
    			setFormName(browser.getTitle(), true);
    		}
		
    		pathField.setLabel( App.store.getString((short) 9003));
    		pathField.data.value = browser.currentPath;
        }
        
		update();
		focusable = false;
		enabled = false;
		showTitle = false;
	}
	
	public final void release() {
		pathField = null;
		super.release();
	}
	
	public final void onModeChange(BackgroundTask2 navigator, short type)
			throws Exception {
		if (type == saveAction) {
			String path = (String) pathField.data.value;
			
			focusable = true;
			showTitle = true;
			enabled = true;
			
			if (createNew) {
				Connection connection = null;
				
				try {
					connection = (FileConnection) Connector.open("file:///" 
							+ basePath + path);
					((FileConnection) connection).mkdir();
					// The browser lists the folder again, so the new folder shows.
					browser.commandHandler.refresh(navigator, true, true);
				} finally {
					// A failure on close is dropped so it cannot hide the result of mkdir.
					try {
						if (connection != null) {
							connection.close();
						}
					} catch (IOException e) {
					}
				}
			} 
		} else if (type == confirmAction) {
			focusable = true;
			showTitle = true;
			enabled = true;

			// Only SAVE mode writes; in any other mode confirmAction just restores the flags.
			if (browser.mode == FileBrowserScreen.SAVE) {
				String path = (String) pathField.data.value;
				
				FileConnection connection = null;

				try {
					connection = (FileConnection) Connector.open("file:///"
							+ basePath + path);

					// An existing file is emptied. Only a missing one is created.
					if (!connection.exists()) {
						connection.create();
					} else {
						connection.truncate(0);
					}
					
					DataOutputStream outputStream = 
							connection.openDataOutputStream();
					
					// The stream is closed even if writing fails. The folder is listed again only
					// after a successful write.
					try {
						browser.vCardWriter.write(
								saveTask.path, outputStream);
					} finally {
						outputStream.close();
					}
					// The browser lists the folder again, so the new file shows.
					browser.commandHandler.refresh(navigator, true, true);	
				} finally {
					try {
						if (connection != null) {
							connection.close();
						}
					} catch (IOException e) {
					}
				}
			}
		}
	}

	public final void onCommand(ActionCommand command,
			Displayable displayable)
	{
		if (command == MainMidlet.getInstance().session.getOkCommand()) {
			// Invalid input stops here and no navigation happens.
			boolean valid = saveState((short) 4);
				
			if (valid) {
				if (createNew) {
					navigate(saveAction, false, null, (short) -1, fallbackId);
				} else {
					if (browser.mode == FileBrowserScreen.SAVE) {
						navigate(confirmAction, true, null, 
								(short) 9, fallbackId);
					} else {
						navigate(confirmAction, false, null, (short) -1, 
								fallbackId);
					}
				}
			}
		} else if (command == MainMidlet.getInstance().session.getBackCommand()) {
			// Leaving undoes the flag changes made in activate before returning to the fallback
			// screen.
			focusable = true;
			showTitle = true;
			enabled = true;
			MainMidlet.getInstance().registry.navigateTo(
					id, fallbackId);
		}
	}
}
