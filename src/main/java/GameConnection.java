/*
 * Sends one fixed-format text request to a local socket server and reads a fixed-length reply on a
 * worker thread, putting the results into fields of the shared GameCanvas. send opens the
 * connection, builds the request for its cmd, writes it, sets command to pick the matching reply
 * reader, and starts a thread that runs this object's run loop. run keeps checking command while
 * running is true, and each receive method sets command back to -1 first so it runs once, reads
 * its byte count with readFully, stores text in game fields and closes the streams. status tracks
 * progress: 1 while a request is under way, 2 after a reply is parsed, 3 after a connection or I/O
 * failure.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class GameConnection extends Thread
{
  private OutputStream output;
  private DataInputStream input;
  private OutputStreamWriter writer;
  private StreamConnection conn;
  /**
   * Socket URL opened by connect, fixed when the object is built.
   */
  private String url;
  /**
   * Put right after the leading command digit of each request that send builds.
   */
  private String sessionTag;
  public GameCanvas game;
  /**
   * Holds the last outgoing request text; receiveDetails also reuses it for its 70-byte reply.
   */
  public String request;
  public int status;
  /**
   * Selects the reply reader in run; -1 means none is pending.
   */
  public int command;
  /**
   * Keeps the run loop going; each receive method clears it when it finishes or fails.
   */
  private boolean running;
  private Thread worker;
  private char[] requestChars;
  private byte[] buffer;

  public GameConnection(GameCanvas game)
  {
    this.output = null;
    this.input = null;
    this.writer = null;
    this.conn = null;
    // The game's server is not used: system property gersang.server.port picks a port on this
    // machine (default 9193), where the stand-in stubs/GameServer.java answers.
    String port = System.getProperty("gersang.server.port");
    this.url = "socket://127.0.0.1:" + (port == null ? "9193" : port);
    // Starting at -1 keeps run from calling any reader until send chooses one.
    this.command = -1;
    this.game = game;
    this.running = true;
    this.initSession();
  }

  private void initSession()
  {
    this.sessionTag = "not thisSS04";
    StringBuffer buf = new StringBuffer(Integer.toString(this.game.getWidth()));
    buf.append(Integer.toString(this.game.getHeight()));
  }

  public final void run()
  {
    while (this.running)
    {
      // The values come from send: cmd 1 gives 0, cmd 4 gives 1, cmd 5 gives 2, and cmd 2 or 3
      // gives 3.
      if (this.command == 0)
        this.receiveLogin();
      else if (this.command == 1)
        this.receiveMessage();
      else if (this.command == 2)
        this.receiveDetails();
      else if (this.command == 3)
        this.receiveResult();
    }
  }

  public final boolean connect()
  {
    // When GameCanvas.checkKeyA() returns true, no socket is opened and status is left as it was.
    if (GameCanvas.checkKeyA())
      return false;
    try {
      // Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions.
      this.conn = (StreamConnection)Connector.open(this.url, 3, true);
      this.input = this.conn.openDataInputStream();
      this.output = this.conn.openOutputStream();
      this.writer = new OutputStreamWriter(this.output);
    } catch (Exception e) {
      // Any open failure ends here with status 3, and send then returns false.
      this.status = 3;
      return false;
    }return true;
  }

  public final boolean send(int cmd, String param1, String param2, String param3)
  {
    try {
      // Marks a request as under way until a reader sets 2 or 3.
      this.status = 1;
      if (!this.connect())
        return false;
      // Ten zeros serve as the template for left-padding a number to ten characters.
      StringBuffer sb = new StringBuffer("0000000000");
      switch (cmd) {
      case 1:
        this.request = new StringBuffer("1").append(this.sessionTag).append("V103").toString();
        this.command = 0;
        break;
      case 2:
      case 3:
        // Worked example: for param1 "42" the insert index is 8, giving "0000000042" plus "00",
        // and setLength(10) trims it to "0000000042". A param1 longer than ten characters makes
        // the index negative and insert throws.
        sb.insert(10 - param1.length(), param1);
        sb.setLength(10);
        // Commands 2 and 3 build the same request, which starts with "3".
        this.request = new StringBuffer("3").append(this.sessionTag).append(sb.toString()).append("V103").toString();
        this.command = 3;
        break;
      case 4:
        this.request = new StringBuffer("4").append(this.sessionTag).append("0000000000").append("V103").toString();
        this.command = 1;
        break;
      case 5:
        sb.insert(10 - param2.length(), param2);
        sb.setLength(10);
        StringBuffer sb2 = new StringBuffer("0000000000");
        sb2.insert(10 - param3.length(), param3);
        sb2.setLength(10);
        // Here param1 goes in unpadded, and the two padded fields come after "V103" rather than
        // before it.
        this.request = new StringBuffer("5").append(this.sessionTag).append(param1).append("V103").append(sb.toString()).append(sb2.toString()).toString();
        this.command = 2;
        break;
      }
      // For a cmd outside 1 to 5 no case runs, so request and command keep the values from the
      // previous call.
      this.requestChars = this.request.toCharArray();
      System.out.println(new StringBuffer("Send = ").append(this.request).toString());
      // OutputStreamWriter without a charset encodes with the platform default.
      this.writer.write(this.requestChars);
      this.writer.flush();
      // running is set back to true because the previous reply cleared it; a new Thread wraps this
      // object, so its run loop handles the reply.
      this.running = true;
      this.worker = new Thread(this);
      this.worker.start();
      return true;
    } catch (IOException e) {
      // A write failure closes everything and no worker is started.
      this.closeStreams();
      this.status = 3;
      return false;
    }
  }

  /**
   * The 8-byte reply is shown and stored in record store GerSangOpt1. A reply that ends early
   * gives status 3.
   */
  public final void receiveLogin()
  {
    try {
      // Cleared first so the next pass of run does not call this reader again.
      this.command = -1;
      this.buffer = new byte[8];
      this.input.readFully(this.buffer);
      this.game.netMessage = new String(this.buffer);
      SaveStore store = new SaveStore();
      // writeRecord replaces record 1 of that store, or adds it when the store is empty.
      store.writeRecord("GerSangOpt1", this.buffer);
      this.status = 2;
      this.closeStreams();
      this.running = false;
      this.worker = null;
    } catch (IOException e) {
      this.closeStreams();
      this.running = false;
      this.worker = null;
      this.status = 3;
    }
  }

  /**
   * Reads a 12-byte reply; any 'X' in it turns netMessage into "X" and loads dialog lines with
   * loadStrings(2, 3, 5), and otherwise the lines come from loadStrings(2, 10, 5).
   */
  public final void receiveResult()
  {
    try
    {
      this.command = -1;
      this.buffer = new byte[12];
      this.input.readFully(this.buffer);
      // Bytes are decoded with the platform default charset.
      this.game.netMessage = new String(this.buffer);
      System.out.println(new StringBuffer("Recv = ").append(this.game.netMessage).toString());
      if (this.game.netMessage.indexOf('X') >= 0)
      {
        this.game.netMessage = "X";
        this.game.dialogLines = this.game.loadStrings(2, 3, 5);
      }
      else
      {
        this.game.dialogLines = this.game.loadStrings(2, 10, 5);
      }
      this.status = 2;
      this.closeStreams();
      this.running = false;
      this.worker = null;
    } catch (IOException e)
    {
      this.closeStreams();
      this.running = false;
      this.worker = null;
      this.status = 3;
    }
  }

  /**
   * Reads a 10-byte reply; any 'X' in it makes netMessage "X", and otherwise the reply's second
   * character picks one of the fixed messages.
   */
  public final void receiveMessage()
  {
    try
    {
      this.command = -1;
      this.buffer = new byte[10];
      this.input.readFully(this.buffer);
      this.game.netMessage = new String(this.buffer);
      System.out.println(new StringBuffer("Recv = ").append(this.game.netMessage).append("  ").append(this.game.netMessage.indexOf('X')).toString());

      if (this.game.netMessage.indexOf('X') >= 0)
      {
        this.game.netMessage = "X";
      }
      else
      {
        // Worked example: for a reply "A3xxxxxxxx", substring(1, 2) is "3", so netMessage becomes
        // messages[3]; a single character can only give an index from 0 to 9.
        this.game.netMessage = this.game.netMessage.substring(1, 2);
        String[] messages = {
          "\u53c2! \u4fc3\u6f9c\u6241\u96c0\u752b..", 
          "\u516c\u5eb7\u6d45\u7709\u6c30\u9b44(1\u8001\u6252)", 
          "\u9986\u62cc\u5e15(5\u4ffaset)", 
          "\u9602\u8364\u70bc\u72fc \u6807\u5224", 
          "\u8c6a\u7262\u72fc\u5012", 
          "\u7a9c\u7119\u72fc\u82ad\u5321", 
          "\u516c\u5eb7\u6d4530\u8001\u6252", 
          "\u7eca\u97ad\u5398\u516b(LV 46. \u6c14\u6c7e\u62dc)", 
          "\u7eca\u97ad\u9887\u6aac\u6025(LV 46. \u5668\u51a0\u8d31)", 
          "\u7eca\u97ad\u5238\u6cf5(LV 55. \u4ed8\u8fc7\u72fc\u9602\u62f3\u6df7)", 
          "\u7eca\u56bc\u7ede\u78ca\u8292(LV 46. \u7981\u6241\u9a82\u798f\u6241)" };
          this.game.netMessage = messages[Integer.parseInt(this.game.netMessage)];
      }

      this.status = 2;
      this.closeStreams();
      this.running = false;
      this.worker = null;
    } catch (IOException e) {
      this.closeStreams();
      this.running = false;
      this.worker = null;
      this.status = 3;
    }
  }

  /**
   * Reply layout: 8 and 10 bytes read and dropped, 10 bytes kept as netMessage, then 70 bytes
   * holding five 14-character entries.
   */
  public final void receiveDetails()
  {
    try
    {
      this.command = -1;
      this.buffer = new byte[8];
      this.input.readFully(this.buffer);
      new String(this.buffer);
      this.buffer = new byte[10];
      this.input.readFully(this.buffer);
      new String(this.buffer);
      this.buffer = new byte[10];
      this.input.readFully(this.buffer);
      this.game.netMessage = new String(this.buffer);
      this.buffer = new byte[70];
      this.input.readFully(this.buffer);
      // The text is split into five 14-character entries, each a 4-character menu label followed
      // by a 10-character help label.
      this.request = new String(this.buffer);
      for (int i = 0; i < 5; i++)
      {
        // Worked example: for i = 2 the menu label is characters 28 to 31 and the help label is
        // characters 32 to 41.
        this.game.menuLabels[i] = this.request.substring(i * 14, i * 14 + 4);
        this.game.helpLabels[i] = this.request.substring(i * 14 + 4, i * 14 + 14);
      }
      this.status = 2;
      this.closeStreams();
      this.running = false;
      this.worker = null;
    } catch (IOException e) {
      this.closeStreams();
      this.running = false;
      this.worker = null;
      this.status = 3;
    }
  }

  /**
   * Each close has its own try, so a failure on one stream still lets the others close; the writer
   * sits on output, so closing output covers it.
   */
  public final void closeStreams()
  {
    try
    {
      if (this.input != null)
        this.input.close();
    }
    catch (IOException e) {
    }
    try {
      if (this.output != null)
        this.output.close();
    }
    catch (IOException e) {
    }
    try {
      if (this.conn != null)
        this.conn.close();
    }
    catch (IOException e) {
    }
    this.clearStreams();
  }

  /**
   * Nulling the references makes the next connect open fresh streams.
   */
  public final void clearStreams()
  {
    this.input = null;
    this.output = null;
    this.conn = null;
    this.writer = null;
  }
}
