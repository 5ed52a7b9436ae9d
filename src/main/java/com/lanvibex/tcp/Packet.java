package com.lanvibex.tcp;

/**
 * One line of the TCP stream: a command number and the JSON text of its content object.
 */
public class Packet {
	private int command;
	private String content;

	public Packet(int command, String content) {
		this.command = command;
		this.content = content;
	}

	public int getCommand() {
		return command;
	}

	public String getContent() {
		return content;
	}
}
