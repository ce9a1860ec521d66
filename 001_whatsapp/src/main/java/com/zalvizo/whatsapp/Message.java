/*
 * Carries one message's fields between the server's JSON and the screens. fromJSON fills every
 * field from a parsed object, and toJSON writes the same fields back under the same keys, with id
 * stored as "_id". The full constructor does not set senderName, so a Message built with it has no
 * sender name until setSenderName is called.
 */
package com.zalvizo.whatsapp;

import org.json.me.JSONObject;

/**
 * One entry of the chat or message list, or a reply to send. toJSON writes what the server stores
 * for a reply; fromJSON restores the same fields.
 */
public class Message implements JSONAble
{

	private String id;
	private String sender;
	private String receiver;
	private String message;
	private int status;
	private String senderName;
	private String receiverName;
	private String updatedAt;
	private String chatType;
	private String image;

	public Message()
	{
	}

	public Message(String id, String sender, String receiver, String message, int status, String receiverName, String updatedAt, String chatType, String image)
	{
		this.id = id;
		this.sender = sender;
		this.receiver = receiver;
		this.message = message;
		this.status = status;
		this.receiverName = receiverName;
		this.updatedAt = updatedAt;
		this.chatType = chatType;
		this.image = image;
	}

	public String toJSON()
	{
		// status is written as a string, so 2 becomes "2", which is the form fromJSON parses back.
		return new JSONObject().put("_id", id).put("sender", sender).put("receiver", receiver).put("message", message)
				.put("status", String.valueOf(status)).put("senderName", senderName).put("receiverName", receiverName)
				.put("updatedAt", updatedAt).put("chatType", chatType).put("image", image).toString();
	}

	public void fromJSON(JSONObject json)
	{
		// optString gives an empty string, not null, for any key the object lacks.
		id = json.optString("_id");
		sender = json.optString("sender");
		receiver = json.optString("receiver");
		message = json.optString("message");
		// A missing status becomes 0. A status that is present but not a whole number makes
		// parseInt throw NumberFormatException, and the fields assigned before this line keep
		// their new values.
		status = json.has("status") ? Integer.parseInt(json.optString("status")) : 0;
		senderName = json.optString("senderName");
		receiverName = json.optString("receiverName");
		updatedAt = json.optString("updatedAt");
		chatType = json.optString("chatType");
		image = json.optString("image");
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getSender()
	{
		return sender;
	}

	public void setSender(String sender)
	{
		this.sender = sender;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getSenderName()
	{
		return senderName;
	}

	public void setSenderName(String senderName)
	{
		this.senderName = senderName;
	}

	public String getUpdatedAt()
	{
		return updatedAt;
	}

	public void setUpdatedAt(String updatedAt)
	{
		this.updatedAt = updatedAt;
	}

	public String getChatType()
	{
		return chatType;
	}

	public void setChatType(String chatType)
	{
		this.chatType = chatType;
	}

	public String getImage()
	{
		return image;
	}

	public void setImage(String image)
	{
		this.image = image;
	}

}
