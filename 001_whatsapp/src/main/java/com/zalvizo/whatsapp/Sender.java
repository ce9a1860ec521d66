package com.zalvizo.whatsapp;

/**
 * The other party of the selected chat: the number as the server names it, and the name.
 */
public class Sender
{

	String sender;
	String senderName;

	public Sender(String sender, String senderName)
	{
		this.sender = sender;
		this.senderName = senderName;
	}

	public String getSender()
	{
		return sender;
	}

	public String getSenderName()
	{
		return senderName;
	}

}
