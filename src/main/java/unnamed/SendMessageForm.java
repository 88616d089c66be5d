package unnamed;

import com.nokia.mid.appl.search.SearchController;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

/**
 * Asks for a phone number and sends a result to it, through the thread of its mode:
 * 0 text SMS (SmsSendThread), 1 picture MMS (MmsSendThread),
 * 2 landmark MMS (LandmarkSendThread), 3 vCard as binary SMS (BinarySmsSendThread).
 */
public class SendMessageForm extends Form implements CommandListener {
	final SearchController controller;
	private final int mode;
	private final Command sendCommand;
	private final Command backCommand;
	final TextField numberField;
	/**
	 * Written by the send thread with the result of the send.
	 */
	boolean sent = false;

	// mode 0: text of the SMS
	String messageText;
	// mode 3: the vCard
	byte[] messageData;
	// mode 1: URL of the picture
	String pictureUrl;
	// modes 1 and 2: subject of the MMS
	String subject;
	// mode 1: optional text part of the MMS (none in mode 2)
	String mmsText;
	// mode 2: name, description, lat, lon, country, country code, city, state, postal code, street, phone, url
	String[] locationFields;
	// mode 2: categories "id@name"
	String[] locationCategories;

	public SendMessageForm(String title, String text, SearchController owner, int mode) {
		this(title, owner, mode);
		messageText = text;
	}

	public SendMessageForm(String title, byte[] data, SearchController owner, int mode) {
		this(title, owner, mode);
		messageData = data;
	}

	public SendMessageForm(String title, String text, String url, String subject, SearchController owner, int mode) {
		this(title, owner, mode);
		mmsText = text;
		pictureUrl = url;
		this.subject = subject;
	}

	public SendMessageForm(String title, String[] fields, String[] categories, String subject, SearchController owner, int mode) {
		this(title, owner, mode);
		locationFields = fields;
		locationCategories = categories;
		this.subject = subject;
	}

	/**
	 * Shared by all public constructors; each of them then fills only the fields its mode uses.
	 */
	private SendMessageForm(String title, SearchController owner, int mode) {
		super(title);
		controller = owner;
		this.mode = mode;
		// Phone number input of at most 32 characters.
		numberField = new TextField(LocalizedStrings.getInstance().getString(30, null), "", 32, TextField.PHONENUMBER);
		append(numberField);
		sendCommand = new Command(LocalizedStrings.getInstance().getString(123, null), Command.OK, 1);
		backCommand = new Command(LocalizedStrings.getInstance().getString(156, null), Command.BACK, 1);
		addCommand(sendCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	/**
	 * Back leaves at once. Send hands the work to a thread so that commandAction returns while the
	 * message is sent.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			controller.goBack();
		}
		else if (c == sendCommand) {
			// Has no timeout, so it stays up until the send thread shows the result alert in its
			// place. The gauge keeps spinning while it waits.
			Alert alert = new Alert(getTitle(), LocalizedStrings.getInstance().getString(27, null), null, AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			alert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
			Thread sender;
			// Any mode other than 0, 1 or 2 falls through to the binary SMS thread.
			if (mode == 0) {
				sender = new SmsSendThread(this, alert);
			}
			else if (mode == 1) {
				sender = new MmsSendThread(this, alert);
			}
			else if (mode == 2) {
				sender = new LandmarkSendThread(this, alert);
			}
			else {
				sender = new BinarySmsSendThread(this, alert);
			}
			sender.start();
		}
	}

	/**
	 * Shows the outcome in place of the progress alert. When sent, this screen
	 * is closed and the alert returns to the screen below; otherwise the alert
	 * returns here so another number can be tried.
	 */
	void showSendResult(String text, AlertType type, boolean success) {
		controller.showAlert(new Alert(getTitle(), text, null, type), null, success);
	}
}
