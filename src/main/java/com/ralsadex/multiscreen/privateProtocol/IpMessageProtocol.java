/*
 * Builds and parses discovery datagrams. An outgoing message starts from the no-argument
 * constructor, which takes a fresh packet number, then gets its fields from the setters and is
 * turned into text by getProtocolString. An incoming datagram's text goes to the String
 * constructor, which fills the same fields and leaves everything "" when the text does not fit.
 * The only state shared between instances is the static packet counter.
 */
package com.ralsadex.multiscreen.privateProtocol;

/**
 * One UDP discovery datagram, as UTF-8 text
 * "version:packetNo:senderName:senderType:commandNo:additionalSection". The additional section
 * may itself hold ':' and '\0'; trailing '\0's of the packet are ignored. Parsing never throws:
 * a foreign or short packet leaves the missing fields "" (command 0).
 */
public class IpMessageProtocol {
	/**
	 * Starts at the current time in seconds, so numbers from one run are unlikely to repeat those
	 * of an earlier run. nextPacketNo is synchronized so two threads building messages at once
	 * never get the same number.
	 */
	private static long packetCounter = System.currentTimeMillis() / 1000;

	private String version = "";
	private String packetNo = "";
	private String senderName = "";
	private String senderType = "";
	private int commandNo;
	private String additionalSection = "";

	/**
	 * Only packetNo is set here; the other fields stay "" and the command stays 0 until the
	 * setters run.
	 */
	public IpMessageProtocol() {
		packetNo = String.valueOf(nextPacketNo());
	}

	public IpMessageProtocol(String packetText) {
		String text = packetText == null ? "" : packetText;
		int end = text.length();
		// Strips the padding, e.g. "1:5:a:b:32:x\0\0" becomes "1:5:a:b:32:x", so the last field
		// does not end in '\0'.
		while (end > 0 && text.charAt(end - 1) == '\0') {
			end--;
		}
		// The limit of 6 keeps later colons inside the last field: "1:5:a:b:32:p:q" gives
		// fields[5] = "p:q". A positive limit also keeps a trailing empty field, so "1:5:a:b:32:"
		// gives six fields, the last one "".
		String[] fields = text.substring(0, end).split(":", 6);
		// With fewer than five fields nothing is assigned; even packetNo stays "", because this
		// constructor never takes a number from the counter.
		if (fields.length < 5) {
			return;
		}
		try {
			// The command is parsed before any field is stored, so a non-numeric command leaves
			// the whole packet empty rather than half filled.
			commandNo = Integer.parseInt(fields[4].trim());
		} catch (NumberFormatException e) {
			return;
		}
		version = fields[0];
		packetNo = fields[1];
		senderName = fields[2];
		senderType = fields[3];
		additionalSection = fields.length > 5 ? fields[5] : "";
	}

	private static synchronized long nextPacketNo() {
		return ++packetCounter;
	}

	/**
	 * Rebuilds the same six-field layout, with the command as a decimal number; an empty
	 * additional section still ends the text with a ':'.
	 */
	public String getProtocolString() {
		return version + ":" + packetNo + ":" + senderName + ":" + senderType + ":" + commandNo + ":"
				+ additionalSection;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version == null ? "" : version;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName == null ? "" : senderName;
	}

	public String getSenderType() {
		return senderType;
	}

	public void setSenderType(String senderType) {
		this.senderType = senderType == null ? "" : senderType;
	}

	public int getCommandNo() {
		return commandNo;
	}

	public void setCommandNo(int commandNo) {
		this.commandNo = commandNo;
	}

	public String getAdditionalSection() {
		return additionalSection;
	}

	public void setAdditionalSection(String additionalSection) {
		this.additionalSection = additionalSection == null ? "" : additionalSection;
	}
}
