/*
 * Pools JDBC connections opened up front through DriverManager, handing them out from the head of
 * a linked list and taking them back at its tail. A static instance can be replaced by initPool,
 * which closes the previous pool's connections first. getConnection and releaseConnection share
 * the list under one lock object. A returned connection that is already closed is swapped for a
 * fresh one; if the database does not answer, a daemon timer retries every timeout milliseconds
 * until one opens.
 */
package app.derby;

import app.log.Logger;
import app.log.LoggerFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionPool{
	private static final Logger logger = LoggerFactory.getLogger(ConnectionPool.class);
	/**
	 * True only when the system property DEBUG.Database equals "true" in any case; when set, get
	 * and release log a stack trace of the caller.
	 */
	public final static boolean debug = System.getProperty("DEBUG.Database","false").equalsIgnoreCase("true");
	private static ConnectionPool instance;
	private LinkedList<Connection> connections = new LinkedList<Connection>();
	private Object lock = new Object();
	/**
	 * A daemon timer, so pending reconnect tasks do not keep the JVM alive.
	 */
	private Timer timer = new Timer(true);
	private final long timeout;
	private final String url;
	private final String user;
	private final String password;
	private ConnectionPool(String driver,String url,String user,String password,int size,long timeout) throws ClassNotFoundException, SQLException{
		// Loads the driver class so DriverManager can find it.
		Class.forName(driver);
		try {
			for (int i = 0; i < size; i++) {
				Connection connection = DriverManager.getConnection(url,user, password);
				connection.setAutoCommit(true);
				connections.add(connection);
			}
		} catch (SQLException e) {
			// Closes whatever opened before the failure: with size 5 failing on the third, the two
			// already opened are closed before rethrowing.
			closeAll();
			throw e;
		}
		this.url = url;
		this.user = user;
		this.password = password;
		this.timeout = timeout;
	}
	public static ConnectionPool createPool(String driver,String url,String user,String password,int size) throws ClassNotFoundException, SQLException{
		// Unlike initPool, this leaves the static instance untouched.
		return new ConnectionPool(driver, url, user, password, size, 30000L);
	}
	public static ConnectionPool initPool(String driver,String url,String user,String password,int size) throws ClassNotFoundException, SQLException{
		if(instance!=null){
			instance.closeAll();
		}
		return instance = new ConnectionPool(driver, url, user, password, size, 30000L);
	}
	public static ConnectionPool initPool(String driver,String url,String user,String password,int size,long timeout) throws ClassNotFoundException, SQLException{
		if(instance!=null){
			instance.closeAll();
		}
		return instance = new ConnectionPool(driver, url, user, password, size, timeout);
	}
	public static ConnectionPool getInstance(){
		return instance;
	}
	/**
	 * Loops without blocking until the list is non-empty, then takes the oldest connection without
	 * checking that it is still open.
	 */
	public Connection getConnection(){
		if(debug){
			logger.debug("ready get connection",new Exception());
		}
		//spins until a connection is available in the pool
		while(true){
			Connection connection;
			synchronized (lock) {
				if(connections.isEmpty()){
					logger.debug("pool is empty!");
					continue;
				}
				connection = connections.removeFirst();
			}
			return connection;
		}
	}
	public void releaseConnection(final Connection connection){
		if(debug){
			logger.error("return connection["+connection+"]",new Exception());
		}
		if(connection==null) return;
		try {
			if(connection.isClosed()){
				/*is closed?您只能关闭连接一次一次，当对该连接调用
				 isClosed 方法时，如果连接已经关闭，则返回 true;否则，返回 false。
				如果您在连接对象上调用任何其他方法，而该连接已经关闭，则会发生错误。*/
				try {
					//TEST connection: when the database answers, it replaces the closed one at once
					Connection tested = DriverManager.getConnection(url,user,this.password);
					tested.setAutoCommit(true);
					// The fresh connection is open, so this call takes the else branch and appends
					// it.
					releaseConnection(tested);
				} catch (Throwable e) {
					//create connection
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							try {
								logger.info("try create connection at "+connection);
								Connection connection = DriverManager.getConnection(ConnectionPool.this.url,ConnectionPool.this.user, ConnectionPool.this.password);
								connection.setAutoCommit(true);
								logger.info("try create connection success.");
								synchronized (lock) {
									connections.addLast(connection);
									lock.notifyAll();
								}
								cancel();
							} catch (Throwable e) {}
						}
					}, timeout,timeout);
					return;
				}
			} else {
				synchronized (lock) {
					connections.addLast(connection);
					lock.notifyAll();
				}
			}
		} catch (SQLException e) {
			// If isClosed itself fails, the connection is logged and not put back.
			logger.error("return connection["+connection+"]",e);
		}
	}
	/**
	 * Closes each connection but leaves it in the list, so size() is unchanged afterwards.
	 */
	public void closeAll(){
		for (Iterator<Connection> iteator = connections.iterator(); iteator.hasNext();) {
			try {
				iteator.next().close();
			} catch (SQLException e) {
				logger.error("close connection ",e);
				e.printStackTrace();
			}
		}
	}
	public int size()throws NullPointerException{
		return connections.size();
	}
}
