package unnamed;

public final class SelectionHolder {
	/**
	 * Stays -1 until a value is assigned.
	 */
	public long messageId = -1;
	public String content;
	public String sender;
	public String replyTo;
	public DateTime date;
	public String folder;
	public String subject;
	public String body;
	public int type = TYPE_NONE;
	public int layerType;
	public StringList recipientList;
	public String logPrefix;
	public FormState attachments;
	public MessageContainer threadInfo;
	public boolean read = false;
	public RequestPayload file;
	public static int TYPE_NONE = -1;
	public static int TYPE_INBOX = 0;
	public static int TYPE_SENT = 1;
	public static int TYPE_DRAFT = 2;
	public static int TYPE_OUTBOX = 3;
	public static int TYPE_FAILED = 4;

	public final String toString() {
		String msg = "MESSAGE:" + content + " SENDER:" + sender + " TYPE:" + type + " LAYER TYPE:" + layerType;
		if (threadInfo != null) {
			msg = msg + " " + threadInfo.toString();
		}
		if (recipientList != null) {
			msg = msg + " RECIPIENTS:" + recipientList.toString();
		}
		if (date != null) {
			msg = msg + " DATE:" + date.toString();
		}
		if (file != null) {
			msg = msg + "FILENAME:" + file.fileName;
		}
		if (subject != null) {
			msg = msg + "SUBJECT:" + subject;
		}
		if (body != null) {
			msg = msg + "BODY:" + body;
		}
		return msg;
	}

	/**
	 * content mirrors subject, and toString prints it as MESSAGE.
	 */
	public final void setSubject(String sub) {
		subject = sub;
		content = subject;
	}

	/**
	 * The previous attachments are cleared first, so passing the current object clears it.
	 */
	public final void setAttachments(FormState s) {
		if (attachments != null) {
			attachments.clear();
		}
		attachments = s;
	}

	/**
	 * attachments and file are copied into new objects, while the other reference fields are
	 * shared with s. If s has a null attachments or file, this holder keeps its own.
	 */
	public final void copyFrom(SelectionHolder s) {
		layerType = s.layerType;
		messageId = s.messageId;
		type = s.type;
		content = s.content;
		sender = s.sender;
		date = s.date;
		folder = s.folder;
		threadInfo = s.threadInfo;
		recipientList = s.recipientList;
		replyTo = s.replyTo;
		if (s.attachments != null) {
			attachments = new FormState();
			attachments.copyFrom(s.attachments);
		}
		subject = s.subject;
		body = s.body;
		if (s.file != null) {
			file = new RequestPayload();
			file.copyFrom(s.file);
		}
	}

	/**
	 * The prefix is built only once, and a missing date is created first so it can be formatted.
	 */
	public final void ensureLogPrefix() throws Exception {
		if (logPrefix == null) {
			if (date == null) {
				date = new DateTime();
			}
			logPrefix = "[" + date.format(6) + "] ";
		}
	}

	/**
	 * messageId, type, layerType, read and content keep their values.
	 */
	public final void clear() {
		logPrefix = null;
		sender = null;
		folder = null;
		replyTo = null;
		date = null;
		threadInfo = null;
		recipientList = null;
		if (attachments != null) {
			attachments.clear();
		}
		if (file != null) {
			file.clear();
		}
		file = null;
		attachments = null;
		subject = null;
		body = null;
	}
}
