/*
 * Keeps one non-blocking TCP connection to a SIP-style server, sends request text over it and
 * turns incoming bytes into messages for registered RequestWriter listeners. open stores the
 * address, then initChannel connects, retrying every 10 seconds, and only after that starts the
 * receive thread. The receive thread splits the byte stream at each CRLF CRLF header end and reads
 * a body whose length comes from an "L: n" header. It then passes header plus body to
 * TaskExecutor, which parses a SipMessage and hands it to every writer. The read buffer, selector
 * and channel are created by open, so close and request expect open to have run first.
 */
package app.net.sip.socket;

import app.config.DiagLog;
import app.config.DiagLogger;
import app.config.TaskExecutor;
import app.event.AppEventWrapper;
import app.event.RequestWriter;
import app.sms.FetionClient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 利用NIO实现的Socket，可以立即返回数据
public class SipSocketConnection {
	private FetionClient client = null;
	private String host;
	private int port;
	private String localHost;
	private int localPort;
	private SocketChannel channel;
	private Selector selector;
	/**
	 * Holds bytes not yet parsed between reads, so one complete header plus body must fit in its
	 * 128 KB.
	 */
	private ByteBuffer readBuffer; // 接受数据的传输包

	private List<RequestWriter> writers;// 消息处理接口
	private DiagLogger logger = null;

	public SipSocketConnection(FetionClient client) {
		this.client = client;
		logger = new DiagLogger(DiagLog.getName(), "scoket_data_"
				+ this.client.getUserId(), DiagLog.getLevel());
		writers = new LinkedList<RequestWriter>();
	}

	public void open(String host, int port) {// 打开连接
		logger.start();
		// The per-connection data logger is started but switched off, so the raw read and write
		// dumps go nowhere unless it is re-enabled.
		logger.setEnabled(false);
		this.host = host;
		this.port = port;

		try {
			// initChannel blocks until a connection succeeds; if it throws instead, the error is
			// logged and localHost stays null for the log line below.
			initChannel();

			this.localHost = this.channel.socket().getLocalAddress()
					.getHostAddress();
			this.localPort = this.channel.socket().getLocalPort();
		} catch (Exception e) {
			DiagLog.log(5,
					"init NioSipc error!!!", e);
		}

		logger.log(5, "##### (local:" + localHost + ":"
				+ this.localPort + "-->remote:" + host + ":" + port
				+ ")#######");
	}

	// 添加消息处理接口
	public void addWriter(RequestWriter writer) {
		if (writers == null) {
			writers = new LinkedList<RequestWriter>();
		}
		// contains compares with equals, so adding the same writer twice registers it only once.
		if (!writers.contains(writer)) {
			writers.add(writer);
		}
	}

	public boolean removeWriter(RequestWriter writer) {
		return writers.remove(writer);
	}

	// 发送请求
	public synchronized void request(String requestData) {
		DiagLog.log(0,
				"SipSocketConnection::request(String requestData)");
		if (requestData == null) {
			return;
		}
		try {
			// Write failures are logged and not rethrown, so the caller cannot tell that a send
			// failed.
			writeData(requestData);
		} catch (Exception e) {
			DiagLog.log(5,
					"request error!!!", e);
		}
	}

	public synchronized void request(SipRequest request) {
		if (request == null)
			return;
		request(request.toString());
	}

	public synchronized void close() { // 关闭链接
		try {// 关闭socket连接
			// Closing the selector ends the receive loop, through either the isOpen check or the
			// exception that the next select raises, which is logged.
			channel.socket().close();
			channel.close();
			selector.close();
		} catch (IOException e) {
			DiagLog.log(5,
					"release error!!!", e);
		}
	}

	// 初始化链接
	private synchronized void initChannel() throws IOException {
		DiagLog.log(3, "init nio socket...");
		// 创建SocketChannel，Selector
		channel = SocketChannel.open();
		selector = Selector.open();
		readBuffer = ByteBuffer.allocate(1024 * 128);

		// 设置非阻塞NIO，并向Selector注册SelectionKey.OP_CONNECT和
		// SelectionKey.OP_READ方法
		channel.configureBlocking(false);
		// Both interests are registered before connecting, so the selector reports data as soon as
		// the link is up.
		channel.register(selector, SelectionKey.OP_CONNECT
				| SelectionKey.OP_READ);

		DiagLog.log(3, "registed SocketChannel:"
				+ channel + " to Selector:"
				+ selector + " for connet,read...");

		DiagLog.log(3, "Nio Socket to " + host + ":" + port
				+ " start....");
		// 连接至服务器
		boolean isConnected = false;
		while (!isConnected) {
			try {
				channel.connect(new InetSocketAddress(host, port));
				// 阻塞直到连接完成
				while (!channel.finishConnect()) {
				}
				isConnected = true;
			} catch (IOException e) {
				isConnected = false;
				try {
					// Waits 10 seconds between attempts with no retry limit, so open does not
					// return until a connection is made; interrupts are ignored.
					Thread.sleep(10000);
				} catch (InterruptedException e1) {
				}
				DiagLog.log(3, "", e);
				// 连接失败时信道已被关闭，重试前换一个新的信道
				channel = SocketChannel.open();
				channel.configureBlocking(false);
				channel.register(selector, SelectionKey.OP_CONNECT
						| SelectionKey.OP_READ);
			}
		}

		DiagLog.log(3, "Nio Socket to " + host + ":" + port
				+ " end....");
		// 连接建立后再启动接收响应消息线程：未连接的信道被选中时读取会抛出 NotYetConnectedException
		new ReceiveThread().start();
	}

	private void writeData(String data) throws Exception {
		if (data == null || data.isEmpty())
			return;
		byte[] dataBytes = data.getBytes("UTF-8");
		ByteBuffer writeBuffer = ByteBuffer.allocate(dataBytes.length);
		writeBuffer.put(dataBytes);
		writeBuffer.flip();
		logger.log(3, "\r\n----------------write--------------------\r\n"
				+ data);
		// A non-blocking write may take only part of the buffer; write until all of it is sent.
		while (writeBuffer.hasRemaining()) {
			// channel.write may accept only part of the buffer, so the loop repeats while bytes
			// remain and spins while the socket's send buffer is full.
			channel.write(writeBuffer);
		}
	}

	private class ReceiveThread extends Thread {
		private boolean running = false;

		public ReceiveThread() {
			super("FetionSocketRawBytesDataReceiveThread");
	    }
		
		public void run() {
			receive();
		}

		private void receive() {
			DiagLog.log(3, "starting receive data.....");
			// Byte count of the last read, used to log only the newly arrived bytes.
			int p = 0;
			try {
				while (true) {
					// When select returns 0, the loop sleeps 100 ms before selecting again.
					int loopNum = selector.select();
					if (loopNum > 0) {
						if (!selector.isOpen())
							break;
						// 取得迭代器.selectedKeys()中包含了每个准备好某一I/O操作的信道的
						// SelectionKey
						Iterator<?> it = selector.selectedKeys().iterator();
						while (it.hasNext()) {
							SelectionKey key = (SelectionKey) it.next();
							// 删除已选的key,以防重负处理
							it.remove();
							int readyOps = key.readyOps();

							// 跨读取保留最近4个字节，用于识别跨包的消息头结束标志
							byte[] bytesbuf = new byte[4];
							if (key.attachment() != null)
								bytesbuf = ((byte[]) key.attachment());

							// 对各种操作进行处理
							if ((readyOps & SelectionKey.OP_READ) == SelectionKey.OP_READ) {
								// After a batch was fully parsed (position = limit = 300, limit
								// below capacity), compact empties the buffer for writing; after a
								// partial message, compact already ran and limit equals capacity,
								// so the new read appends to the kept bytes.
								if (readBuffer.position() != 0
										&& readBuffer.limit() != readBuffer
												.capacity()) {
									readBuffer.compact();
								}
								SelectableChannel nextReady = key.channel();
								if (nextReady instanceof SocketChannel) {
									SocketChannel sc = (SocketChannel) nextReady;
									// A return of -1 means the server closed the stream.
									p = sc.read(readBuffer);
									if (p < 0) {
										// 服务器关闭了连接：标记为未登录，结束接收线程
										client.setLoggedIn(false);
										return;
									}
									readBuffer.flip();

									if ((readBuffer.position() < readBuffer
											.limit())
											&& (logger.getLevel() <= 3)) {
										// The last p bytes of the readable region are the bytes
										// this read added.
										String sb = new String(readBuffer.array(),
												readBuffer.limit() - p, p, "UTF-8");
										logger.log(3,
												"\r\n----------------read--------------------\r\n"
														+ sb);
									}

									// 把读到的Buffer转化成字符串
									ByteBuffer bb = ByteBuffer.allocate(readBuffer
											.capacity());
									while (readBuffer.position() < readBuffer
											.limit()) {
										String msg = null;
										String content = null;
										bb.clear();
										// Marks the start of the current message so an incomplete
										// one can be rewound and parsed again after more data
										// arrives.
										readBuffer.mark();
										boolean hasProblem = false;
										while ((readBuffer.position() < readBuffer
												.limit()) && (!hasProblem)) {
											hasProblem = false;

											bytesbuf[0] = bytesbuf[1];
											bytesbuf[1] = bytesbuf[2];
											bytesbuf[2] = bytesbuf[3];
											bytesbuf[3] = readBuffer.get();
											bb.put(bytesbuf[3]);

											// The four-byte window ends a header at CRLF CRLF. If
											// the buffer runs out first, the bytes gathered so far
											// wait for the next read.
											if (((0x0D != bytesbuf[0])
													|| (0x0A != bytesbuf[1])
													|| (0x0D != bytesbuf[2]) || (0x0A != bytesbuf[3]))) {
												if (readBuffer.position() != readBuffer
														.limit()) {
													continue;
												}
												// No header end before the data ran out, so the
												// partial message is rewound to the mark and kept
												// for the next read.
												hasProblem = true;
												readBuffer.reset();
												break;
											}

											// 找到消息头结束标志，读出当前消息
											bb.flip();
											msg = new String(bb.array(), bb
													.position(),
													bb.limit(), "UTF-8");
											// Header length in bytes, including the trailing CRLF
											// CRLF.
											int headerLength = bb.limit();
											bb.clear();

											// 判断当前消息是否有内容
											Pattern pattern = Pattern
													.compile("L: ([0-9]+)");
											Matcher matcher = pattern
													.matcher(msg);
											boolean found = matcher.find();
											if (found) {
												// 读取消息内容
												int L = -1;
												try {
													L = Integer
															.parseInt(matcher
																	.group(1));
												} catch (NumberFormatException nfe) {
													L = -1;
												}
												// A length that could never fit, e.g. over 131072 -
												// 200 = 130872 for a 200-byte header, drops the
												// header and leaves the following bytes to be
												// scanned as a new header.
												if (L < 0
														|| L > readBuffer
																.capacity()
																- headerLength) {
													DiagLog.log(3,
															"invalid content length, message dropped");
													msg = null;
												} else if (L > readBuffer
														.remaining()) {
													hasProblem = true;
													readBuffer.reset();
												} else {
													byte content_bytes[] = new byte[L];
													readBuffer.get(content_bytes);
													content = new String(
															content_bytes, 0, L,
															"UTF-8");
												}
											}

											// At most one message is taken per pass of the outer
											// loop.
											break;
										}

										if (hasProblem) {
											// Moves the unparsed tail to the start of the buffer
											// and leaves it ready for the next read.
											readBuffer.compact();
											break;
										}

										if (msg == null || msg.isEmpty())
											continue;
										if (content == null)
											content = "";

										final String message = msg + content;
										// Parsing and dispatch run on the executor, so the receive
										// thread can go straight back to reading.
										TaskExecutor.getInstance().submit(new Runnable() {
											public void run() {
												SipMessage sipmessage = SipMessage
														.parse(message);
												dispatch(sipmessage);
											}
										});

									}
								} else {
									// This skips the attach below, so the byte window is not saved
									// for a non-socket channel.
									continue;
								}
							}
							key.attach(bytesbuf);
						}
					} else {
						Thread.sleep(100);
					}
				}
			} catch (IOException e) {
				/** IOException：因为网络连接中断，造成服务器无法发送消息 */
				DiagLog.log(5,
						"", e);
				// Only an IOException whose message contains the word for "connection" marks the
				// client logged out and turns off retrying.
				if ((e.getMessage() != null)
						&& e.getMessage().indexOf("连接") != -1) {
					client.setLoggedIn(false);
					client.setRetry(false);
				}
			} catch (Exception e) {
				/** Exception：其他异常 */
				DiagLog.log(5,
						"", e);
			}
		}

		/**
		 * Runs on an executor thread; every writer gets the same event, and an exception from one
		 * writer is logged without stopping delivery to the rest.
		 */
		private void dispatch(SipMessage message) {
			// 通知事件
			final AppEventWrapper event = new AppEventWrapper(message);
			for (RequestWriter writer : writers) {

				DiagLog.log(0,
						"SipMessageEventListener["
								+ writer + "]\r\n process SipMessage I="
								+ message.getHeader("I") + ",Q="
								+ message.getHeader("Q"));
				try {
					writer.onEvent(event);
				} catch (Throwable e) {
					DiagLog.log(3,
							"processReponseEvent error!!!", e);
				}
			}
		}
	}
}
