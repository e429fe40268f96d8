/*
 * Runs a Derby network server: start() sets the system home, then a background thread creates the
 * control for host and port, starts it logging to the console, applies the trace flag and
 * registers a shutdown hook. Because server is assigned on that thread, callers poll isAlive()
 * until it answers before using the server.
 */
package app.derby;

import java.io.PrintWriter;
import java.net.InetAddress;

import org.apache.derby.drda.NetworkServerControl;

public class DerbyNetworkServer
{
  private NetworkServerControl server;

  String systemHome = ".";
  String host = "localhost";
  int port = 1527;
  boolean trace = false;

  public DerbyNetworkServer(String systemHome, String host, int port, boolean trace)
  {
    this.systemHome = systemHome;
    this.host = host;
    this.port = port;
    this.trace = trace;
  }

  public void start()
  {
    // Set before the thread starts so the server resolves databases under this home.
    System.setProperty("derby.system.home", systemHome);

    new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          server = new NetworkServerControl(InetAddress.getByName(host), port);
          System.out.println("Derby Network Server created");
          startLog();
          setTrace(trace);

          Runtime.getRuntime().addShutdownHook(new Thread(new Runnable()
          {
            public void run()
            {
              try
              {
                // ping throws if the server is not answering, which skips the shutdown call.
                server.ping();
                server.shutdown();
              }
              catch (Exception ex)
              {
                ex.printStackTrace();
              }
            }
          }));
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    }).start();
  }

  public void setTrace(boolean trace)
  {
    try
    {
      server.trace(trace);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public boolean isAlive()
  {
    try
    {
      // ping throws while the server is unreachable or not yet created, and that is reported as
      // false.
      server.ping();
      return true;
    }
    catch (Exception ex)
    {
      return false;
    }
  }

  public void shutdown()
  {
    try
    {
      server.shutdown();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public void startLog()
  {
    try
    {
      server.start(new PrintWriter(System.out));
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
}
