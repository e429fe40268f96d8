package app.derby;

import app.config.DiagLog;
import app.config.IniConfig;
import app.config.ServerSettings;

import java.io.File;

public class DatabaseStarter
{
  public static void start()
  {
    DiagLog.log(3, "startdatabe and connectionmanager...");

    // Default is <user.dir>/../database/ with a trailing separator.
    String derbyHome = IniConfig.getInstance().getString("Derby", "home", getDatabasePath() + File.separator);

    DiagLog.log(3, "set derbyHome=[" + derbyHome + "]");
    // Derby resolves the relative "data" database under this home, so set it before
    // ConnectionPool.initPool loads the driver.
    System.setProperty("derby.system.home", derbyHome);

    String driver = "org.apache.derby.jdbc.EmbeddedDriver";
    String url = "jdbc:derby:data;create=true";
    String user = "lumaQQ";
    String password = "<db-password>";

    boolean netMode = IniConfig.getInstance().getBoolean("Derby", "netMode", false);
    boolean started = false;
    if (netMode == true)
    {
      String ip = IniConfig.getInstance().getString("Derby", "ip", ServerSettings.defaultIp());

      int port = IniConfig.getInstance().getInt("Derby", "port", 1527);
      boolean trace = IniConfig.getInstance().getBoolean("Derby", "trace", false);

      //由于用户名、密码使用原来的方式，所以不用修改
      driver = "org.apache.derby.jdbc.ClientDriver";
      url = "jdbc:derby://" + ip + ":" + port + "/data;create=true";

      DiagLog.log(3, "Derby runing in net mode :ip=" + ip + ";port=" + port);
      DerbyNetworkServer server = new DerbyNetworkServer(derbyHome, ip, port, trace);
      server.start();

      // wait until the network server answers a ping
      int tries = 0;
      while (!server.isAlive())
      {
        // a server that could not start, e.g. on a port in use, never answers: give up after 20 s
        if (++tries > 20)
        {
          DiagLog.log(5, "Derby network server at " + ip + ":" + port + " did not start");
          return;
        }
        try
        {
          // server.start() returns at once and creates the server on another thread, so keep
          // polling once a second until a ping succeeds. An interrupt is printed and the wait goes
          // on.
          Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
      }
    }
    // retry until the connection manager could be initialised
    while (started == false)
    {
      try
      {
        DiagLog.log(3, "init ConnectionManager(driver=" + driver + ",url=" + url + ",user=" + user + ",password=***");

        // A failure is logged and retried at once, so start() returns only after init succeeds.
        ConnectionPool.initPool(driver, url, user, password, 1);
        started = true;
      }
      catch (Exception ex)
      {
        DiagLog.log(5, "getConnectionManager ", ex);
      }
    }
  }

  private static String getDatabasePath()
  {
    String dataPath = ".." + File.separator + "database";
    dataPath = System.getProperty("user.dir") + File.separator + dataPath;
    return dataPath;
  }
}
