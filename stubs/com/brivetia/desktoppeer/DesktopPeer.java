// Stand-in for the desktop computer the app's Computer destination talks to: a small peer that speaks the
// app's TCP protocol (as messagefactory/MessageCodec writes and reads it), stores the files the app sends in
// a folder and answers browse and download requests from that folder. Plain Java, no Android; run it as
//   java -cp target/classes com.brivetia.desktoppeer.DesktopPeer <folder> [port] [bind address]
// or start it from a test with new DesktopPeer(folder).start(address, 0).
package com.brivetia.desktoppeer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DesktopPeer {

  // message types (MessageType) and field ids (FieldType) this peer uses
  static final int HANDSHAKE_HOST = 3, QUIT = 4, HEARTBEAT = 5, GET_FOLDERS = 21, GET_FOLDERS_REPLY = 22, ACK = 20,
      ERROR = 23, GET_HOST_NAMES = 1016, GET_HOST_NAMES_REPLY = 1017, CALL2OPEN = 1048, CALL2OPEN_REPLY = 1049,
      GET_CHUNK = 1064, GET_CHUNK_REPLY = 1065, SAVE_CHUNK = 1066, SAVE_CHUNK_REPLY = 1067;
  static final int F_MESSAGE_NUMBER = 1, F_REQUEST_GUID = 2, F_LCID = 3, F_HOST_NAME = 5, F_PORT = 7, F_FOLDER_NAME = 8,
      F_ROOT_FOLDER = 16, F_ERROR_NUMBER = 17, F_ERROR_MESSAGE = 18, F_FILE_LENGTH = 52, F_TEST_ID = 55,
      F_FILE_NAME = 103, F_HEARTBEAT_PERIOD = 126, F_SRC_PATH = 137, F_TRG_PATH = 138, F_CHUNK_LENGTH = 139,
      F_CHUNK_INDEX = 140, F_CHUNK_COUNT = 141, F_CHUNK_DATA = 142, F_CHANNEL_TYPE = 234;
  static final int CLIENT_CHANNEL = 3;

  private final File root;
  private final String hostName;
  private ServerSocket server;
  private volatile boolean stopped;
  private int messageNumber;
  private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();

  public DesktopPeer(File folder) {
    this(folder, "DESKTOP-PEER");
  }

  public DesktopPeer(File folder, String hostName) {
    this.root = folder.getAbsoluteFile();
    this.hostName = hostName;
    root.mkdirs();
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("usage: DesktopPeer <folder> [port (7890)] [bind address (all)]");
      System.exit(2);
    }
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 7890;
    InetAddress address = args.length > 2 ? InetAddress.getByName(args[2]) : null;
    DesktopPeer peer = new DesktopPeer(new File(args[0]), InetAddress.getLocalHost().getHostName());
    peer.start(address, port);
    System.out.println(String.format("DesktopPeer: folder %s, listening on port %d", peer.root, peer.getPort()));
    // serves until the process is stopped
    Thread.currentThread().join();
  }

  /** Listens on address (null: every interface) and port (0: any free one); returns at once. */
  public DesktopPeer start(InetAddress address, int port) throws IOException {
    server = new ServerSocket();
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(address, port));
    Thread accept = new Thread(new Runnable() {
      @Override
      public void run() {
        while (!stopped) {
          try {
            serve(server.accept(), null);
          } catch (IOException ex) {
            if (!stopped) ex.printStackTrace();
          }
        }
      }
    }, "DesktopPeer.accept");
    accept.setDaemon(true);
    accept.start();
    return this;
  }

  public int getPort() {
    return server.getLocalPort();
  }

  /** Stops listening and drops every connection. */
  public void stop() {
    stopped = true;
    try {
      server.close();
    } catch (IOException ignore) {
    }
    for (Socket socket : sockets) {
      try {
        socket.close();
      } catch (IOException ignore) {
      }
    }
    sockets.clear();
  }

  // one reader thread per connection; handshake is set on the second connection of a channel
  private void serve(final Socket socket, final Message handshake) {
    sockets.add(socket);
    Thread reader = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          DataInputStream input = new DataInputStream(socket.getInputStream());
          OutputStream output = socket.getOutputStream();
          while (!stopped) {
            Message message = Message.read(input);
            handle(message, socket, output, handshake);
          }
        } catch (EOFException ex) {
          // the app closed the connection
        } catch (IOException ex) {
          if (!stopped && !socket.isClosed()) ex.printStackTrace();
        } finally {
          sockets.remove(socket);
          try {
            socket.close();
          } catch (IOException ignore) {
          }
        }
      }
    }, "DesktopPeer." + socket.getPort());
    reader.setDaemon(true);
    reader.start();
  }

  private void handle(Message message, Socket socket, OutputStream output, Message handshake) throws IOException {
    switch (message.type) {
      case HANDSHAKE_HOST:
        openSecondConnection(message, socket, output);
        break;
      case CALL2OPEN_REPLY:
        // the app's second connection is up: confirm the handshake
        send(output, reply(ACK, handshake == null ? message : handshake));
        break;
      case HEARTBEAT:
        send(output, reply(HEARTBEAT, message).intField(F_HEARTBEAT_PERIOD, message.getInt(F_HEARTBEAT_PERIOD, 60)));
        break;
      case GET_HOST_NAMES:
        send(output, reply(GET_HOST_NAMES_REPLY, message).stringField(F_HOST_NAME, hostName));
        break;
      case GET_FOLDERS:
        send(output, listFolder(message));
        break;
      case GET_CHUNK:
        send(output, readChunk(message));
        break;
      case SAVE_CHUNK:
        send(output, writeChunk(message));
        break;
      case QUIT:
        socket.close();
        break;
      case ACK:
        break;
      default:
        send(output, error(message, 1, "not supported: message type " + message.type));
        break;
    }
  }

  // The app's channel of type Client asks on its first connection for the port of a second one.
  private void openSecondConnection(Message handshake, Socket first, OutputStream output) throws IOException {
    if (handshake.getInt(F_CHANNEL_TYPE, 0) != CLIENT_CHANNEL) {
      // other channel types: this side connects to the port the app listens on
      serve(new Socket(first.getInetAddress(), handshake.getInt(F_PORT, 0)), handshake);
      send(output, reply(ACK, handshake));
      return;
    }
    final ServerSocket second = new ServerSocket(0, 1, first.getLocalAddress());
    send(output, reply(CALL2OPEN, handshake).lcid(second.getLocalPort()));
    try {
      second.setSoTimeout(20000);
      serve(second.accept(), handshake);
    } finally {
      second.close();
    }
  }

  private Message listFolder(Message request) {
    String path = request.getString(F_ROOT_FOLDER, "");
    Message reply = reply(GET_FOLDERS_REPLY, request);
    if (path.isEmpty()) {
      // the drives, as "<drive type>;<enabled>;<path>": this peer offers its folder as its one fixed drive
      return reply.stringField(F_FOLDER_NAME, "3;true;" + root.getPath());
    }
    File folder = resolve(path);
    if (folder == null || !folder.isDirectory()) {
      return error(request, 2, "folder not found: " + path);
    }
    reply.stringField(F_ROOT_FOLDER, folder.getPath());
    File[] children = folder.listFiles();
    if (children != null) {
      Arrays.sort(children);
      for (File child : children) {
        if (child.isDirectory()) reply.stringField(F_FOLDER_NAME, child.getPath());
      }
      for (File child : children) {
        if (child.isFile()) reply.stringField(F_FILE_NAME, child.getName());
      }
    }
    return reply;
  }

  private Message readChunk(Message request) throws IOException {
    File file = resolve(request.getString(F_SRC_PATH, ""));
    if (file == null || !file.isFile()) {
      return error(request, 2, "file not found: " + request.getString(F_SRC_PATH, ""));
    }
    long chunkLength = Math.max(1, request.getLong(F_CHUNK_LENGTH, 256 * 1024));
    long index = request.getLong(F_CHUNK_INDEX, 0);
    long count = Math.max(1, (file.length() + chunkLength - 1) / chunkLength);
    if (index >= count) {
      return error(request, 3, "no chunk " + index + " of " + count);
    }
    byte[] data = new byte[(int) Math.min(chunkLength, file.length() - index * chunkLength)];
    RandomAccessFile input = new RandomAccessFile(file, "r");
    try {
      input.seek(index * chunkLength);
      input.readFully(data);
    } finally {
      input.close();
    }
    return reply(GET_CHUNK_REPLY, request).longField(F_FILE_LENGTH, file.length()).longField(F_CHUNK_LENGTH, chunkLength)
        .longField(F_CHUNK_COUNT, count).longField(F_CHUNK_INDEX, index).bytesField(F_CHUNK_DATA, data);
  }

  private Message writeChunk(Message request) throws IOException {
    String target = request.getString(F_TRG_PATH, "");
    File file = resolve(target);
    if (file == null || target.isEmpty()) {
      return error(request, 2, "bad target path: " + target);
    }
    long index = request.getLong(F_CHUNK_INDEX, 0);
    long count = request.getLong(F_CHUNK_COUNT, 1);
    File partial = new File(file.getPath() + ".part");
    file.getParentFile().mkdirs();
    FileOutputStream output = new FileOutputStream(partial, index > 0);
    try {
      output.write(request.getBytes(F_CHUNK_DATA));
    } finally {
      output.close();
    }
    if (index + 1 >= count) {
      if (file.exists()) file.delete();
      if (!partial.renameTo(file)) {
        return error(request, 4, "cannot write " + file);
      }
    }
    return reply(SAVE_CHUNK_REPLY, request).longField(F_CHUNK_COUNT, count).longField(F_CHUNK_INDEX, index);
  }

  // A path of the app inside this peer's folder: an absolute path under the folder as it is, any
  // other (Windows style too) taken relative to the folder; null when it leads outside.
  private File resolve(String path) {
    String clean = path.replace('\\', '/');
    File file = new File(clean);
    if (!file.isAbsolute() || !file.getAbsolutePath().startsWith(root.getPath())) {
      clean = clean.replaceFirst("^[A-Za-z]:", "").replaceFirst("^/+", "");
      file = new File(root, clean);
    }
    try {
      String canonical = file.getCanonicalPath();
      String base = root.getCanonicalPath();
      return canonical.equals(base) || canonical.startsWith(base + File.separator) ? new File(canonical) : null;
    } catch (IOException ex) {
      return null;
    }
  }

  private Message reply(int type, Message request) {
    return new Message(type, ++messageNumber, request.guid, 1033);
  }

  private Message error(Message request, int number, String text) {
    return reply(ERROR, request).intField(F_ERROR_NUMBER, number).stringField(F_ERROR_MESSAGE, text);
  }

  private static void send(OutputStream output, Message message) throws IOException {
    byte[] bytes = message.toBytes();
    synchronized (output) {
      output.write(bytes);
      output.flush();
    }
  }

  /**
   * One message: "G2G", version 1, type and body length (little-endian ints), then fields, each a
   * field id, a length and the value; the first four are MessageNumber, TestId, RequestGuid and
   * LanguageLCID.
   */
  static class Message {
    final int type;
    int number;
    byte[] guid = new byte[16];
    int lcid;
    final Map<Integer, List<byte[]>> fields = new LinkedHashMap<Integer, List<byte[]>>();

    Message(int type, int number, byte[] guid, int lcid) {
      this.type = type;
      this.number = number;
      this.guid = guid;
      this.lcid = lcid;
    }

    static Message read(DataInputStream input) throws IOException {
      byte[] header = new byte[12];
      input.readFully(header);
      if (header[0] != 'G' || header[1] != '2' || header[2] != 'G') {
        throw new IOException("not a message");
      }
      ByteBuffer head = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
      int type = head.getInt(4);
      int length = head.getInt(8);
      byte[] body = new byte[length];
      input.readFully(body);
      Message message = new Message(type, 0, new byte[16], 0);
      ByteBuffer buffer = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
      while (buffer.remaining() >= 8) {
        int id = buffer.getInt();
        int size = Math.min(buffer.getInt(), buffer.remaining());
        byte[] value = new byte[size];
        buffer.get(value);
        if (id == F_REQUEST_GUID && size == 16) message.guid = value;
        else if (id == F_MESSAGE_NUMBER && size == 4) message.number = le(value).getInt();
        else if (id == F_LCID && size == 4) message.lcid = le(value).getInt();
        else if (id != F_TEST_ID) message.add(id, value);
      }
      return message;
    }

    private static ByteBuffer le(byte[] value) {
      return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
    }

    Message add(int id, byte[] value) {
      List<byte[]> values = fields.get(id);
      if (values == null) fields.put(id, values = new ArrayList<byte[]>());
      values.add(value);
      return this;
    }

    Message lcid(int value) {
      lcid = value;
      return this;
    }

    Message intField(int id, int value) {
      return add(id, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
    }

    Message longField(int id, long value) {
      return add(id, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array());
    }

    Message bytesField(int id, byte[] value) {
      return add(id, value);
    }

    /** Strings go out as UTF-16LE without byte order mark, the app's reading when none is given. */
    Message stringField(int id, String value) {
      return add(id, value.getBytes(StandardCharsets.UTF_16LE));
    }

    byte[] getBytes(int id) {
      List<byte[]> values = fields.get(id);
      return values == null ? new byte[0] : values.get(values.size() - 1);
    }

    int getInt(int id, int otherwise) {
      byte[] value = getBytes(id);
      return value.length == 4 ? le(value).getInt() : otherwise;
    }

    long getLong(int id, long otherwise) {
      byte[] value = getBytes(id);
      return value.length == 8 ? le(value).getLong() : value.length == 4 ? le(value).getInt() : otherwise;
    }

    /** The app writes its strings as UTF-16 with a byte order mark; without one they are little-endian. */
    String getString(int id, String otherwise) {
      byte[] value = getBytes(id);
      if (value.length == 0) return otherwise;
      if (value.length >= 2 && (value[0] & 0xff) == 0xfe && (value[1] & 0xff) == 0xff)
        return new String(value, 2, value.length - 2, StandardCharsets.UTF_16BE);
      if (value.length >= 2 && (value[0] & 0xff) == 0xff && (value[1] & 0xff) == 0xfe)
        return new String(value, 2, value.length - 2, StandardCharsets.UTF_16LE);
      return new String(value, StandardCharsets.UTF_16LE);
    }

    byte[] toBytes() {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      writeField(body, F_MESSAGE_NUMBER, le4(number));
      writeField(body, F_TEST_ID, le4(0));
      writeField(body, F_REQUEST_GUID, guid);
      writeField(body, F_LCID, le4(lcid));
      for (Map.Entry<Integer, List<byte[]>> entry : fields.entrySet()) {
        for (byte[] value : entry.getValue()) writeField(body, entry.getKey(), value);
      }
      byte[] payload = body.toByteArray();
      ByteBuffer message = ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
      message.put((byte) 'G').put((byte) '2').put((byte) 'G').put((byte) 1).putInt(type).putInt(payload.length).put(payload);
      return message.array();
    }

    private static byte[] le4(int value) {
      return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    private static void writeField(ByteArrayOutputStream out, int id, byte[] value) {
      out.write(le4(id), 0, 4);
      out.write(le4(value.length), 0, 4);
      out.write(value, 0, value.length);
    }
  }
}
