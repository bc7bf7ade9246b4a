/*
 * Shows a form screen with one image, a status text and OK and Cancel commands. openScreen loads
 * the screen through Navigator and configures it with either a raw UiEventListener or a
 * ResultCallback with mode and data, then navigates. activate copies the text into the status item
 * and installs the chosen listener. With a ResultCallback, the built-in listener reports OK as
 * true and any other command as false, passing mode and data back unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

public class InfoScreen extends FormPage {
	private String text;
	private int mode3;
	private UiEventListener clickListener;
	private StringItem statusItem;
	private ResultCallback handler;
	private Object data;
	private UiEventListener commandListener;

	public InfoScreen() {
		super((short)12);
		init((short)-1);
	}

	public InfoScreen(short resId, short image) {
		super(resId);
		init(image);
	}

	public final void init(short image) {

		clickListener = new UiEventListener() {

			public final void onAction(ActionCommand command, Displayable container) {
				if (command == MainMidlet.getInstance().session.getOkCommand()) {

					getHandler(InfoScreen.this).onResult(true, InfoScreen.getMode(InfoScreen.this), InfoScreen.getData(InfoScreen.this));
				}
				else {

					getHandler(InfoScreen.this).onResult(false, InfoScreen.getMode(InfoScreen.this), InfoScreen.getData(InfoScreen.this));
				}
			}
		};
		EditableForm view = newTitledView((String)null);
		Form f = view;
		statusItem=new StringItem(null,null);
		ImageItem imageItem = new ImageItem(null, null, ImageItem.LAYOUT_CENTER, null);
		// An image id of -1 selects a fixed default cached image instead.
		if (image == -1) {
		imageItem.setImage(ImageLoader.getCachedImage((short)1053));
		} else {imageItem.setImage(ImageLoader.getCachedImage(image));	};
		f.append(imageItem);
		f.append(statusItem);
		addCommand2(MainMidlet.getInstance().session.getOkCommand(), false);
		addCommand2(MainMidlet.getInstance().session.getCancelCommand(), false);

		super.defaultView = view;

		show(false);

		showCommands = false;
		showNavigation = false;

	}

	public final void activate(BackgroundTask2 task) throws Exception {
	super.getCurrentView().setTitle(null);

	 	statusItem.setText(text);
		// A listener given through setAction takes precedence over the built-in result listener.
		if (commandListener != null) {
			super.listener = commandListener;
		}
		else {
			super.listener = clickListener;
		}


		show(false);
		}


	public final void setAction(String text, UiEventListener handler) {
		// setAction clears any earlier ResultCallback and data, so a later OK cannot reach a stale
		// handler. mode3 is left as it was.
		this.handler = null;
		this.data = null;
		this.text = text;

		commandListener = handler;
		this.handler = null;
		super.enabled = true;
	}

	public final void setTarget(String text, ResultCallback handler, int mode, Object data) {

		this.handler = null;
		this.data = null;
		this.text = text;

		this.handler = handler;
		this.mode3 = mode;
		this.data = data;
		// Clearing commandListener makes activate fall back to the built-in listener that calls
		// this handler.
		commandListener = null;
		super.enabled = true;
	}



	public void release() {
		handler = null;
		data = null;
		clickListener = null;
		data = null;
		statusItem = null;
		text = null;
		commandListener = null;
		super.release();
	}


	public static void openScreen(short screen, short source, String text, UiEventListener handler, ResultCallback aResult, int aMode, Object aData) {

		InfoScreen screen1 = (InfoScreen)Navigator.loadScreen(screen);

		// A non-null handler wins; aResult, aMode and aData are then ignored.
		if (handler != null)
			screen1.setAction(text, handler);
		else screen1.setTarget(text, aResult, aMode, aData);
		MainMidlet.getInstance().registry.navigate(source, (short)12);
	}


	public static int getMode(InfoScreen s) {
		return s.mode3;
	}


	public static Object getData(InfoScreen s) {
		return s.data;
	}


	public static ResultCallback getHandler(InfoScreen s) {
		return s.handler;
	}


}
