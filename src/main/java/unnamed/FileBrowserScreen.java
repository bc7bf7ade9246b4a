/*
 * Presents a directory listing from a FileBrowser in a list page and drives browsing, saving and
 * loading of files through a RecordCodec. setParams must run before enter, which builds the
 * FileBrowser from rootPath and defaultName and wires the command listener; activate then picks
 * the commands for the current mode and refreshes the list. Selections and commands either
 * navigate to other screens by id or call showScreen with openId, saveId or loadId, the same ids
 * that populate branches on to change directory, write the selected file or read it. The static
 * helpers toggle the inherited allowTop and allowMiddle flags that the listener flips around each
 * transition.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class FileBrowserScreen extends ListPage {

	/**
	 * Values held in mode; activate and the listener branch on them to choose commands and
	 * actions.
	 */
	public static final int BROWSE = 0, SAVE = 1, SELECT_SOURCE = 2, SELECT_TARGET = 3;

	/**
	 * Created in enter and disposed in releaseResources; in between it supplies the list rows and
	 * the current directory in path.
	 */
	private FileBrowser browser;
	public int mode;
	/**
	 * Screen id of the SaveFileForm opened for save and load; setParams fills it from the sourceId
	 * argument.
	 */
	public short screenId;
	/**
	 * Screen reached on Cancel and on Ok in the two select modes, and passed to showScreen for Ok
	 * in BROWSE and SAVE.
	 */
	public short targetId;
	public String currentPath;
	public String rootPath;
	public String defaultName;
	public String prefix;
	public String filter;
	public RecordCodec vCardWriter;

	/**
	 * Action ids that populate compares against: open changes directory, save writes the selected
	 * file, load reads it.
	 */
	private short openId = 10, saveId = 11, loadId = 12;

	public FileBrowserScreen(short id) {
		super(id, (short) 1034, List.IMPLICIT, true, false);

	}

	/**
	 * Stores the values read later by enter, activate and populate; call it before enter, since
	 * enter builds the FileBrowser from rootPath and defaultName.
	 */
	public void setParams(int mode, short saveId, short loadId, short sourceId, short targetId, String initPath, String rootPath, String defaultName, String prefix, String filter, RecordCodec vCardWriter) {
		this.mode = mode;
		this.screenId = sourceId;
		this.targetId = targetId;
		this.currentPath = initPath;
		this.rootPath = rootPath;
		this.defaultName = defaultName;
		this.prefix = prefix;
		this.filter = filter;
		this.vCardWriter = vCardWriter;
	}

	public void enter(BackgroundTask2 progress) throws Exception {
		UiEventListener listener = new UiEventListener() {

			// In SAVE mode a plain file row opens the save form for that file; a row ending in "/"
			// or the ".." row, and any row in the other modes, goes through the open action so
			// populate changes directory or labels the file.
			public void onFormAction(ListPage screen) {

				if (mode == SAVE) {
					String path = getBrowser(FileBrowserScreen.this).getItemText(commandHandler.getCurrentIndex());
					if (!path.endsWith("/") && !path.equals("..")) {
						currentPath = path;
						
						// Middle, top and bottom flags are cleared while the save form is shown;
						// Cancel and Ok set them back to true.
						setBrowseEnabled(FileBrowserScreen.this, false);
						setListAllowed(FileBrowserScreen.this, false);
						allowBottom = false;
						
						final SaveFileForm saveFileScreen = (SaveFileForm) Navigator.loadScreen(screenId);
						MainMidlet.getInstance().session.getSaveCommand().getLabel();
						// The false argument is the save variant; the Load command passes true to
						// the same init.
						saveFileScreen.init(titleKey, FileBrowserScreen.this,
								getBrowser(FileBrowserScreen.this).path,
								false,
								getBrowser(FileBrowserScreen.this));
						MainMidlet.getInstance().registry.navigateTo(titleKey, screenId);
						return;
					} else {
						showScreen(getOpenId(FileBrowserScreen.this), true, (short)-1, (short)-1, (short)-1);
						return;
					}
				} else {
					showScreen(getOpenId(FileBrowserScreen.this), true, (short)-1, (short)-1, (short)-1);
				}
			}

			public void onAction(ActionCommand command, Displayable source) {
				// Cancel restores all three flags before leaving for targetId.
				if (command == MainMidlet.getInstance().session.getCancelCommand()) {
					setSaveEnabled(FileBrowserScreen.this, true);
					allowBottom = true;
					setSaveAllowed(FileBrowserScreen.this, true);
					MainMidlet.getInstance().registry.navigateTo(titleKey, targetId);
					return;
				}
				if (command == MainMidlet.getInstance().session.getLoadCommand()) {
					setLoadEnabled(FileBrowserScreen.this, false);
					setLoadAllowed(FileBrowserScreen.this, false);
					allowBottom = false;
					final SaveFileForm saveFileScreen = (SaveFileForm) Navigator.loadScreen(screenId);
					command.getLabel();
					saveFileScreen.init(titleKey, FileBrowserScreen.this,
							getBrowser(FileBrowserScreen.this).path,
							true,
							getBrowser(FileBrowserScreen.this));
					MainMidlet.getInstance().registry.navigateTo(titleKey, screenId);
					return;
				}
				if (command == MainMidlet.getInstance().session.getSaveCommand()) {
					setDeleteEnabled(FileBrowserScreen.this, false);
					setDeleteAllowed(FileBrowserScreen.this, false);
					allowBottom = false;
					final SaveFileForm saveFileScreen = (SaveFileForm) Navigator.loadScreen(screenId);
					command.getLabel();
					saveFileScreen.init(titleKey, FileBrowserScreen.this,
							getBrowser(FileBrowserScreen.this).path,
							false,
							getBrowser(FileBrowserScreen.this));
					MainMidlet.getInstance().registry.navigateTo(titleKey, screenId);
					return;
				}
				if (command == MainMidlet.getInstance().session.getOkCommand()) {
					boolean noSelection = false;
					// Only SELECT_TARGET accepts Ok without a selected row, which the handler
					// reports as index -1.
					if (mode != SELECT_TARGET && commandHandler.getCurrentIndex() == -1) {
						noSelection = true;
					}
					if (!noSelection) {
						setCopyEnabled(FileBrowserScreen.this, true);
						allowBottom = true;
						setCopyAllowed(FileBrowserScreen.this, true);
						try {
							if (mode == SELECT_TARGET) {
								MainMidlet.getInstance().registry.navigateTo(titleKey, targetId);
								return;
							}
							if (mode == SELECT_SOURCE) {
								String selectedPath = getBrowser(FileBrowserScreen.this).getItemText(commandHandler.getCurrentIndex());
								MainMidlet.getInstance().registry.navigateTo(titleKey, targetId);
								return;
							}
							// BROWSE asks for the load action and SAVE for the save action, both
							// passing targetId along.
							if (mode == BROWSE) {
								showScreen(getLoadId(FileBrowserScreen.this), false, (short)-1, targetId, (short)-1);
								return;
							}
							if (mode == SAVE) {
								showScreen(getSaveId(FileBrowserScreen.this), true, (short)9, targetId, (short)-1);
							}
							return;
						} catch (Exception e) {
							// Any failure from navigation is reported through the registry instead
							// of escaping the listener.
							MainMidlet.getInstance().registry.showError(titleKey, e, null);
							return;
						}
					}
					// nothing selected: show a message
					((ImAlert) Navigator.loadScreen((short) 4)).showAlertText(titleKey, titleKey, App.store.getString((short) 1000));
				}
			}
		};

		browser = new FileBrowser(rootPath, defaultName);

		commandHandler.setSource(browser);
		commandHandler.listener = listener;

		this.addCommand2(MainMidlet.getInstance().session.getCancelCommand(), false);
		this.addCommand2(MainMidlet.getInstance().session.getOkCommand(), false);

		super.allowSide = false;
	}

	public void activate( BackgroundTask2 progress) throws Exception {
		super.setLabel((String) null, true);

		// The list filter is set from defaultName each time the page is activated.
		browser.filter = defaultName;
		// All mode commands are removed first so repeated activation never adds one twice; then
		// SAVE gets Save and Load, BROWSE gets Ok, and the select modes get Load.
		this.removeCommand2(MainMidlet.getInstance().session.getOkCommand(), false);
		removeCommand(MainMidlet.getInstance().session.getSaveCommand());
		this.removeCommand2(MainMidlet.getInstance().session.getLoadCommand(), false);

		if (mode == SAVE) {
			addCommand(MainMidlet.getInstance().session.getSaveCommand());
			this.addCommand2(MainMidlet.getInstance().session.getLoadCommand() , false);
		} else if (mode == BROWSE) {
			this.addCommand2(MainMidlet.getInstance().session.getOkCommand() , false);
		} else {
			this.addCommand2(MainMidlet.getInstance().session.getLoadCommand() , false);
		}

		commandHandler.refresh(progress, true, true);
		
		super.allowBottom = false;
		super.allowMiddle = false;
		super.allowTop = false;
	}

	public void releaseResources() {
		// The browser is disposed and nulled, so enter must run again before the page is activated
		// or populated.
		browser.dispose();
		browser = null;
		super.releaseResources();
	}

	public void populate(BackgroundTask2 progress, short actionId) throws Exception {
		super.setLabel((String) null, true);

		if (actionId == this.openId)
		{
			// Row text names a directory when it ends in "/" or is "..", otherwise a file.
			String selectedPath = browser.getItemText(commandHandler.getCurrentIndex());

			if (selectedPath.endsWith("/") || selectedPath.equals("..")) {
				String path = browser.path;

				String oldPath = null;

				// At the root the rows are full top-level names, so the new path is the row
				// itself; picking "/" there leaves the page unchanged.
				if (path.equals("/")) {
					if (selectedPath.equals("/"))
						return;
					oldPath = selectedPath;
				} else
				if (selectedPath.equals("..")) {
					// Searching from length-2 skips the trailing slash: for "a/b/" the slash at
					// index 1 is found and the parent is "a/"; for "a/" none is found and the
					// parent becomes "/".
					int lastSlash = path.lastIndexOf('/', path.length() - 2);
					if (lastSlash != -1)
						oldPath = path.substring(0, lastSlash + 1);
					else
						oldPath = "/";
				} else {
					// A subdirectory row such as "c/" appended to "a/b/" gives "a/b/c/".
					oldPath = path + selectedPath;
				}

				// The title shows the new path and the filter, or "*" when there is none, e.g.
				// "a/b/:*".
				if (browser.filter != null)
					commandHandler.setTitle(oldPath + ":" + browser.filter, true);
				else
					commandHandler.setTitle(oldPath + ":" + "*", true);

				// The path is set before the refresh so the reloaded rows come from the new
				// directory.
				browser.setPath(oldPath);

				commandHandler.refresh(progress, true, true);
				// Keeps the saved title of a ScrollState in line with the new directory label.
				if (progress.getCallback() != null && progress.getCallback() instanceof ScrollState)
					((ScrollState) progress.getCallback()).savedTitle = commandHandler.getDisplayTitle();

				return;
			} else {
				if (mode == BROWSE && prefix != null){
					// Selecting a file in BROWSE mode only shows it, with the prefix, as the page
					// label.
					super.setLabel(prefix + selectedPath, true);
				}
			}
		} else if (actionId == this.saveId) {
			String fileName = browser.getItemText(commandHandler.getCurrentIndex());
			
			{
				FileConnection managedFileConnection = null;

				try {
					// The file URL is built from the browser's current directory and the selected
					// row's text.
					managedFileConnection = (FileConnection) Connector.open("file:///" + browser.path + fileName);
					// An existing file is truncated to zero length so shorter new content leaves
					// no old bytes behind.
					if (!managedFileConnection.exists()) {
						managedFileConnection.create();
					} else {
						managedFileConnection.truncate(0);
					}

					DataOutputStream out = managedFileConnection.openDataOutputStream();

					try {
						// The codec writes the whole output; the stream is closed even if it
						// throws.
						this.vCardWriter.write(browser.path, out);
					} finally {
						out.close();
					}
					// Refreshing lets the list reflect the written file.
					this.commandHandler.refresh(progress, true, true);
				} finally {
					// Closing is attempted in every case; an IOException on close is dropped so it
					// cannot replace an exception already thrown in the try block.
					try {
						if (managedFileConnection != null) {
							managedFileConnection.close();
						}
					} catch (IOException e) {
					}

				}

			}

		} else if (actionId == this.loadId)
		{
			String pathTo = browser.getItemText(commandHandler.getCurrentIndex());
			
			{
				FileConnection managedFileConnection = null;

				try {
					managedFileConnection = (FileConnection) Connector.open("file:///" + browser.path + pathTo);
					// A missing file is created first, so the codec then reads an empty stream
					// with a size of zero.
					if (!managedFileConnection.exists()) {
						managedFileConnection.create();
					}

					DataInputStream in = managedFileConnection.openDataInputStream();

					// The codec receives the row name, the directory, the stream and the file's
					// byte length.
					this.vCardWriter.read(pathTo, browser.path, in, managedFileConnection.fileSize());
					this.commandHandler.refresh(progress, true, true);

				} finally {
					try {
						if (managedFileConnection != null) {
							managedFileConnection.close();
						}
					} catch (IOException e) {
					}

				}

			}
			return;
		}
	}

	/**
	 * Static accessors give the anonymous listener the private browser and action ids.
	 */
	public static FileBrowser getBrowser(FileBrowserScreen div) {
		return div.browser;
	}

	public static short getOpenId(FileBrowserScreen screen) {
		return screen.openId;
	}

	/**
	 * Each set*Enabled helper writes allowMiddle and each set*Allowed helper writes allowTop,
	 * whatever its name says; all return the value assigned.
	 */
	public static boolean setBrowseEnabled(FileBrowserScreen screen, boolean allow) {
		return screen.allowMiddle = allow;
	}

	public static boolean setListAllowed(FileBrowserScreen screen, boolean allow) {
		return screen.allowTop = allow;
	}

	public static boolean setSaveEnabled(FileBrowserScreen screen, boolean allow) {
		return screen.allowMiddle = allow;
	}

	public static boolean setSaveAllowed(FileBrowserScreen screen, boolean allow) {
		return screen.allowTop = allow;
	}

	public static boolean setLoadEnabled(FileBrowserScreen screen, boolean allow) {
		return screen.allowMiddle = allow;
	}

	public static boolean setLoadAllowed(FileBrowserScreen screen, boolean allow) {
		return screen.allowTop = allow;
	}

	public static boolean setDeleteEnabled(FileBrowserScreen screen, boolean allow) {
		return screen.allowMiddle = allow;
	}

	public static boolean setDeleteAllowed(FileBrowserScreen screen, boolean allow) {
		return screen.allowTop = allow;
	}

	public static boolean setCopyEnabled(FileBrowserScreen screen, boolean allow) {
		return screen.allowMiddle = allow;
	}

	public static boolean setCopyAllowed(FileBrowserScreen screen, boolean allow) {
		return screen.allowTop = allow;
	}
	
	public static short getLoadId(FileBrowserScreen screen) {
		return screen.loadId;
	}

	public static short getSaveId(FileBrowserScreen screen) {
		return screen.saveId;
	}

}
