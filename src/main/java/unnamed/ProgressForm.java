package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

public final class ProgressForm extends Form {
	private Image image;
	private Gauge progressGauge;
	private String statusText;
	private ImageItem imageItem;
	private String imagePath;

	/**
	 * A lang value of "Fr" selects French texts and any other value English. The image is loaded
	 * from imgPath only when App.getSplashText() returns null; otherwise the item shows no image.
	 */
	public ProgressForm(boolean loading, StringHolder lang, String title, String imgPath) throws Exception {
		super(title);
		imagePath = imgPath;
		String initText = null;
		if (lang.value.equals("Fr")) {
			initText = "Patientez ...";
		} else {
			initText = "Wait ...";
		}
		if (loading) {
			if (lang.value.equals("Fr")) {
				statusText = "Chargement";
			} else {
				statusText = "Loading";
			}
		} else {
			if (lang.value.equals("Fr")) {
				statusText = "Fermeture";
			} else {
				statusText = "Closing";
			}
		}
		if (App.getSplashText() == null) {
			image = Image.createImage(imagePath);
		}
		imageItem = new ImageItem(statusText + " " + title + " ...", image, ImageItem.LAYOUT_CENTER, null);
		append(imageItem);
		progressGauge = new Gauge(initText, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
		progressGauge.setLayout(Gauge.LAYOUT_CENTER | Gauge.LAYOUT_NEWLINE_BEFORE);
		append(progressGauge);
	}

	public ProgressForm(String title, String statusText2, Image image2, String initStatus) throws Exception {
		super(title);
		statusText = statusText2;
		imageItem = null;
		imageItem = new ImageItem(statusText2, image2, ImageItem.LAYOUT_CENTER, null);
		append(imageItem);
		progressGauge = new Gauge(initStatus, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
		progressGauge.setLayout(Gauge.LAYOUT_CENTER | Gauge.LAYOUT_NEWLINE_BEFORE);
		append(progressGauge);
	}

	public final void updateProgress(String status) {
		if (progressGauge != null) {
			// For an indefinite gauge this advances the running animation by one step.
			progressGauge.setValue(Gauge.INCREMENTAL_UPDATING);
		}
		if (status != null) {
			progressGauge.setLabel(status);
		}
	}

	/**
	 * A null img restores the form's own image, which is null after the second constructor or when
	 * splash text is present.
	 */
	public final void setStatus(String msg, Image img) {
		statusText = msg;
		if (progressGauge != null) {
			progressGauge.setLabel(msg);
		}
		if (img != null) {
			imageItem.setImage(img);
		} else {
			imageItem.setImage(image);
		}
	}
}
