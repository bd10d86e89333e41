/*
 * Stand-in for the phone's SMS radio: the sms:// connection that MicroEmulator's Connector opens
 * (microemu-jsr-120's own is empty; this jar goes ahead of it on the class path). The network it
 * sends to prints each text message to standard output; a message with no number is refused.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
  private String address;
  private boolean closed;

  public javax.microedition.io.Connection open(String name) {
    Connection connection = new Connection();
    connection.address = name;
    return connection;
  }

  public Message newMessage(String type) {
    return newMessage(type, address);
  }

  public Message newMessage(String type, String address) {
    // Binary messages are refused here, unlike WMA, which also creates them.
    if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException("only text messages: " + type);
    Text message = new Text();
    message.setAddress(address);
    return message;
  }

  /**
   * Always 1, unlike WMA, which counts the segments a long text needs.
   */
  public int numberOfSegments(Message message) {
    return 1;
  }

  public Message receive() throws IOException {
    throw new IOException("a client connection receives nothing");
  }

  public void send(Message message) throws IOException {
    if (closed) throw new IOException("connection closed");
    TextMessage text = (TextMessage) message;
    if (text.getAddress() == null || text.getAddress().length() <= "sms://".length())
      throw new IllegalArgumentException("no recipient: " + text.getAddress());
    System.out.println("SMS to " + text.getAddress() + ": " + text.getPayloadText());
  }

  public void setMessageListener(MessageListener listener) {
  }

  public void close() {
    closed = true;
  }

  private static class Text implements TextMessage {
    private String address;
    private String payload;

    public String getAddress() { return address; }

    public void setAddress(String address) { this.address = address; }

    public Date getTimestamp() { return null; }

    public String getPayloadText() { return payload; }

    public void setPayloadText(String text) { payload = text; }
  }
}
