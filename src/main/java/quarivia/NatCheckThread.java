/*
 * Finds this host's public UDP address on its own thread and stores the result in PhoneEngine
 * fields. detectNat binds a UDP socket to an even port chosen from engine settings. It can first
 * wait for the engine's Mediaench object, then sends a request to one or two servers per round. It
 * reads text replies containing "is ip:port;" and updates publicIp, publicPort, natMatch,
 * natCheckState and natCheckFailed. terminate may be called from another thread: it sets stopped
 * and closes the socket, so a blocked receive returns. run logs the outcome and, without an
 * exception, clears engine.natCheckThread.
 */
package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NatCheckThread extends Thread
{
  InetAddress address = null;
  PhoneEngine engine = null;
  /**
   * Written by terminate on another thread and polled between the steps of detectNat.
   */
  volatile boolean stopped = false;

  /**
   * Shared with terminate, which closes it so a waiting receive ends early.
   */
  DatagramSocket socket = null;
  /**
   * When true, detectNat does not wait for Mediaench to reach state 2.
   */
  boolean skipMediaench = false;

  public NatCheckThread (PhoneEngine phoneEngine)
  {
    setName("Natcheck");
    engine = phoneEngine;
  }

  @Override
  public void run()
  {
    try
    {
      engine.registerThread("natcheck");

      if (engine != null)
      {
        // Holds the start time while the check runs; set to 1 once it has finished.
        engine.natCheckStartTime = PhoneEngine.now();
      }

      detectNat();

      // the result, kept in the engine's fields, goes to the log
      log(3, "EVENT,udp nat check " + (engine.natCheckFailed ? "natCheckFailed" :
        "state " + PhoneEngine.intToString(engine.natCheckState) + " public: " +
        engine.formatAddress(engine.publicIp, engine.publicPort) + " match: " +
        PhoneEngine.intToString(engine.natMatch)));

      if (engine != null)
      {
        engine.natCheckStartTime = 1;
        engine.natCheckThread = null;
      }
    }
    catch (Throwable e3)
    {
    }
  }

  /**
   * After the socket is closed, receive throws and recv becomes null, and the loop then sees
   * stopped and leaves; errors during the close are ignored.
   */
  public void terminate()
  {
    try
    {
      stopped = true;
      if (socket != null)
      {
        log(5, "EVENT,udp nat terminated");
        try
        {
          socket.close();
        }
        catch (Throwable e3)
        {
        }

        socket = null;
      }
    }
    catch (Throwable e3)
    {
    }
  }

  void log(int level,
    String text)
  {
    if (engine == null) return;
    // Levels 0 and 1 always reach the engine; higher levels pass only if they are within
    // engine.logLevel.
    if (level > 1 && level > engine.logLevel) return;
    String s = text + " [stun natcheck]";
    engine.log(level, s);
  }

  public void detectNat()
  {
    // cleared while waiting for stun answers, set again once any packet arrives
    boolean done = true;
    try
    {
      socket = null;
      int phase = 0;
      try
      {
        phase = 1;


        // natCheckState is 1 while running, 3 if no port could be bound and 2 once the request
        // loop has ended.
        engine.natCheckState = 1;

        int bindport = 0;
        int bindPortSource = 0;

        // The first matching source wins and its number is logged as "byf". For example, with
        // useRandomPort false and configuredPort 5060, the port is 5060 with source 2. A
        // configuredPort of 16100 is skipped in both of its steps, and values up to 70 count only
        // in the later "> 0" steps.
        if (engine.useRandomPort)
        {
          bindport = engine.randomInt(10000, 20000);
          bindPortSource = 1;
        }
        else if (engine.configuredPort > 70 &&
          engine.configuredPort != 16100)
        {
          bindport = engine.configuredPort;
          bindPortSource = 2;
        }
        else if (engine.preferredPort > 70)
        {
          bindport = engine.preferredPort;
          bindPortSource = 3;
        }
        else if (engine.lastNatPort > 1024)
        {
          bindport = engine.lastNatPort;
          bindPortSource = 4;
        }
        else if (engine.configuredPort > 0 &&
          engine.configuredPort != 16100)
        {
          bindport = engine.configuredPort;
          bindPortSource = 5;
        }
        else if (engine.preferredPort > 0)
        {
          bindport = engine.preferredPort;
          bindPortSource = 6;
        }
        else if (engine.natCheckPort > 0)
        {
          bindport = engine.natCheckPort;
          bindPortSource = 7;
        }
        else if (engine.publicPort > 0)
        {
          bindport = engine.publicPort;
          bindPortSource = 8;
        }
        else
        {
          if (engine.highPortRange || PhoneEngine.highPortRangeGlobal)
          {
            bindport = engine.randomInt(10000, 63000);
            bindPortSource = 9;
          }
          else
          {
            bindport = engine.randomInt(10000, 20000);
            bindPortSource = 10;
          }
          if ((bindport % 2) != 0)
          {
            bindport++;
          }
        }

        phase = 2;
        // Rounds odd ports up, so 5061 becomes 5062, and every port the loop tries is even.
        if ((bindport % 2) != 0)
        {
          bindport++;
        }

        // -12 means no bind is in progress; natBindPort shows each attempted port and is reset to
        // -12 when the check ends.
        engine.natBindPort = -12;

        boolean error = false;
        boolean success = false;

        // Tries up to 15 even ports: bindport, bindport+2, … up to bindport+28.
        for (int port = bindport; port < bindport + 30; port += 2)
        {
          try
          {
            engine.natBindPort = port;
            // Created unbound so address reuse can be enabled before bind, and only for the first
            // port tried.
            socket = new DatagramSocket(null);

            if (port == bindport)
            {
              socket.setReuseAddress(true);
            }
            socket.bind(new InetSocketAddress(port));

            if (engine.debugLevel >= 3)
            {
              log(3, "EVENT,udp nat bind to port " +
                PhoneEngine.intToString(port) +
                " (byf: " +
                PhoneEngine.intToString(bindPortSource) + ")");
            }

            bindport = port;
            success = true;
            break;
          }
          catch (Throwable e3)
          {
            // the socket that could not be bound
            if (socket != null) socket.close();
            if (engine.debugLevel >= 3)
            {
              engine.logException(3,
                  "udp nat bind (" +
                  PhoneEngine.intToString(port) + "/" +
                  PhoneEngine.intToString(bindPortSource) + ")",
                  e3);
            }
            // error marks that at least one bind failed; a terminate request stops further
            // attempts.
            error = true;
            if (stopped)
            {
              break;
            }
          }
        }

        // Logged only when a port was bound after earlier failures.
        if (error && success)
        {
          if (engine.debugLevel >= 3)
          {
            log(3, "EVENT,udp nat bind succ to port " +
              PhoneEngine.intToString(bindport) +
              " (byf: " +
              PhoneEngine.intToString(bindPortSource) + ")");
          }
        }

        // Returns at once, so the closing steps and the done check are skipped and natCheckFailed
        // keeps its old value.
        if (!success)
        {
          socket = null;
          engine.natCheckState = 3;

          engine.natBindPort = -12;
          return;
        }

        if (bindport > 0)
        {
          engine.boundPort = bindport;
          // lastNatPort lets the fourth step of the port choice reuse this port next time,
          // provided it is above 1024.
          engine.lastNatPort = bindport;
        }

        phase = 3;

        try
        {
          phase = 4;
          // Counts consecutive Mediaench failures in the setting "stat_mediaenchfailcount"; from 4
          // failures on the wait is skipped, and at 17 or more the engine's wait time is set to 0.
          if (PhoneEngine.mediaenchMode > 0)
          {
            if (engine.canUseMediaench())
            {
              phase = 5;
              long mediaenchbegin = PhoneEngine.now();
              if (engine.mediaench == null)
              {
                engine.mediaench =
                  new Mediaench(engine, 0, true);
              }

              int mediaenchfail = engine.getIntSetting("stat_mediaenchfailcount", 0);
              if (mediaenchfail >= 17)
              {
                engine.mediaenchWaitMs = 0;
              }

              boolean first = true;

              if (engine.mediaenchWaitMs > 0 &&
                skipMediaench == false &&
                mediaenchfail < 4)
              {
                phase = 6;
                // Waits in 100 ms steps, so a 3000 ms wait allows up to 30 sleeps. It stops early
                // when the time has passed, when Mediaench reaches state 2 or more, or when
                // sleepMs returns false.
                int waitSteps = engine.mediaenchWaitMs / 100;
                for (int i = 0; i < waitSteps; i++)
                {
                  if ((PhoneEngine.now() -
                    mediaenchbegin) > engine.mediaenchWaitMs)
                  {
                    break;
                  }
                  if (engine.mediaench.state >= 2)
                  {
                    break;
                  }
                  if (first)
                  {
                    first = false;
                    if (engine.debugLevel >= 4)
                    {
                      log(4,
                        "EVENT,waiting for mediaench to load and init");
                    }
                  }
                  if (PhoneEngine.sleepMs(100) == false)
                  {
                    break;
                  }
                }
              }

              phase = 7;
              // State 5 or more counts as success and clears the stored failure count; otherwise
              // the count grows by one while it is below 7.
              if (engine.mediaench.state >= 5)
              {
                if (engine.debugLevel >= 4)
                {
                  log(4,
                    "EVENT,mediaench upnp ok " +
                    PhoneEngine.intToString(engine.mediaench.state) +
                    " " +
                    PhoneEngine.intToString(Mediaench.lastStatus));
                }
                if (mediaenchfail > 0)
                {
                  engine.setIntSetting("stat_mediaenchfailcount", 0);
                }
              }
              else
              {
                if (engine.debugLevel >= 4)
                {
                  log(4,
                    "EVENT,mediaench upnp fail " +
                    PhoneEngine.intToString(engine.mediaench.state) +
                    " " +
                    PhoneEngine.intToString(Mediaench.lastStatus));
                }

                if (mediaenchfail < 7)
                {
                  engine.setIntSetting("stat_mediaenchfailcount",
                    mediaenchfail + 1);
                }
              }
            }
          }
        }
        catch (Throwable e4)
        {
          // A Mediaench error is only logged, and the address check goes on.
          engine.logException(2,
            "upnp nat inin (" +
            PhoneEngine.intToString(phase) + ")",
            e4);
        }

        phase = 8;

        // Every server in every round gets this same request payload.
        byte[] stunreq = PhoneEngine.toBytes("GG2");

        // Replies longer than 1550 bytes are ignored, although the buffer holds 1600.
        byte[] readbuf = new byte[1600];

        long startTime = PhoneEngine.now();
        DatagramPacket recv = null;
        // Each receive waits at most 1200 ms; a timeout throws, and the receive step turns that
        // into a null recv.
        socket.setSoTimeout(1200);
        // Cleared here, it stays false until a non-empty reply arrives; if it is still false at
        // the end, natCheckFailed is set.
        done = false;

        String lastserver = "";
        String lastextern = "";

        // When empty, natServer is resolved from "mnt." plus the server domain, with a fixed
        // address used if that result is not a valid IP.
        if (engine.natServer.length() < 1)
        {
          engine.natServer = engine.resolveHost("mnt." +
              engine.serverDomain);
          if (!engine.isValidIp(engine.natServer))
          {
            engine.natServer = "203.0.113.10";
          }
        }

        phase = 9;

        // Up to 5 rounds, each sending requests and then waiting for a single reply; the whole
        // loop also ends after 10 seconds.
        for (int k = 0; k < 5; k++)
        {
          phase = 10;

          if (stopped == true)
          {
            break;
          }

          // A "host:port" value is split once and written back to the static fields, so later
          // rounds send straight to the host.
          if (PhoneEngine.stunHost1.length() > 1)
          {
            phase = 11;
            if (engine.hasPort(PhoneEngine.stunHost1))
            {
              PhoneEngine.stunPort1 =
                engine.extractPort(PhoneEngine.stunHost1, PhoneEngine.stunPort1);
              PhoneEngine.stunHost1 =
                engine.stripPort(PhoneEngine.stunHost1);
            }
            socket.send(
              new DatagramPacket(stunreq,
                stunreq.length,
                InetAddress.getByName(PhoneEngine.stunHost1),
                PhoneEngine.stunPort1));
            phase = 12;
            if (PhoneEngine.stunHost2.length() > 1)
            {
              if (engine.hasPort(PhoneEngine.stunHost2))
              {
                PhoneEngine.stunPort2 =
                  engine.extractPort(PhoneEngine.stunHost2, PhoneEngine.stunPort2);
                PhoneEngine.stunHost2 =
                  engine.stripPort(PhoneEngine.stunHost2);
              }
              socket.send(
                new DatagramPacket(stunreq,
                  stunreq.length,
                  InetAddress.getByName(PhoneEngine.stunHost2),
                  PhoneEngine.stunPort2));
              phase = 13;
            }
          }
          else
          {
            // Without configured hosts, requests go to natServer and to a second fixed host.
            // lastserver holds the sender of the last accepted reply, and a server is skipped
            // while it matches.
            phase = 14;

            boolean requestSent = false;

            String server1 = engine.resolveHost(engine.natServer);

            if (stopped == true)
            {
              break;
            }
            phase = 1401;

            if (!engine.isValidIp(server1))
            {
              server1 = "203.0.113.10";
            }

            phase = 1402;
            if (lastserver.equals(engine.natServer) == false)
            {
              phase = 1408;
              requestSent = true;
              InetAddress receiver1 =
                InetAddress.getByName(server1);
              phase = 1409;
              if (receiver1 == null)
              {
                phase = 1423;
              }
              socket.send(
                new DatagramPacket(stunreq,
                  stunreq.length,
                  receiver1,
                  PhoneEngine.stunPort1));
            }
            phase = 1403;

            String server2 = engine.resolveHost("voipserver.example");

            if (stopped == true)
            {
              break;
            }
            phase = 1404;

            if (!engine.isValidIp(server2))
            {
              server2 = "203.0.113.11";
            }
            phase = 1405;
            // When the second server was skipped, from the third round on (k > 1) the first server
            // is asked again on stunPort2, unless it sent the last reply.
            if (lastserver.equals("203.0.113.11") == false)
            {
              requestSent = true;
              phase = 1406;
              InetAddress receiver2 =
                InetAddress.getByName(server2);
              phase = 1410;
              if (receiver2 == null)
              {
                phase = 1421;
              }
              socket.send(
                new DatagramPacket(stunreq,
                  stunreq.length,
                  receiver2,
                  PhoneEngine.stunPort2));
            }
            else if (k > 1)
            {
              if (lastserver.equals("203.0.113.10") == false)
              {
                requestSent = true;
                phase = 1407;
                InetAddress receiver3 =
                  InetAddress.getByName(server1);
                phase = 1411;
                if (receiver3 == null)
                {
                  phase = 1422;
                }
                socket.send(
                  new DatagramPacket(stunreq,
                    stunreq.length,
                    receiver3,
                    PhoneEngine.stunPort2));
              }
            }

            phase = 15;

            // A round that sent nothing ends the loop.
            if (requestSent == false) break;
          }

          if (stopped == true)
          {
            break;
          }

          phase = 16;
          recv = null;
          try
          {
            recv = new DatagramPacket(readbuf, readbuf.length);
            socket.receive(recv);
          }
          catch (Throwable e4)
          {
            recv = null;
          }

          if (stopped == true)
          {
            break;
          }

          if (engine.shuttingDown == true)
          {
            break;
          }

          if (((PhoneEngine.now()) -
            startTime) > 10000)
          {
            break;
          }

          if (recv != null)
          {
            phase = 17;
            // Any non-empty packet refreshes lastReceiveTime and clears receiveFailCount, even if
            // it is later not accepted.
            if (recv.getLength() > 0)
            {
              engine.lastReceiveTime = PhoneEngine.now();
              engine.receiveFailCount = 0;
            }
            if (recv.getLength() <= 1550)
            {
              // An empty packet uses up a round without parsing. After 5 seconds the loop ends;
              // otherwise it sleeps 1 ms and the next round begins.
              if (recv.getLength() < 1)
              {

                if (((PhoneEngine.now()) -
                  startTime) > 5000)
                {
                  break;
                }

                PhoneEngine.sleepMs(1);
                continue;
              }

              phase = 18;

              done = true;

              String txip = engine.addressToString(recv.getAddress());
              int txport = recv.getPort();

              String txstrlocal =
                PhoneEngine.bytesToString(recv.getData(),
                  0,
                  recv.getLength());

              phase = 19;
              int a1 = txstrlocal.indexOf(" is ");
              if (a1 > 0)
              {
                phase = 20;
                String a2 = txstrlocal.substring(a1 + 4);

                String xip = a2.substring(0, a2.indexOf(':'));
                String xportstr =
                  a2.substring(a2.indexOf(':') + 1,
                    a2.indexOf(';'));

                phase = 21;
                // The optional field between ";k1= " and ";k2=" is decoded by the engine into
                // "a-b". It is stored only if a is between 2021 and 2069 and b is between 0 and
                // 13, and b defaults to 99 so a missing value fails. Any parse error is ignored.
                int ppp = a2.indexOf(";k1= ");
                if (ppp > 0)
                {
                  try
                  {
                    String k1 = a2.substring(ppp + 5,
                        a2.indexOf(";k2="));
                    String a2b = engine.decodeKey(k1);
                    String k45 = a2b.substring(0,
                        a2b.indexOf('-'));
                    int k4 = PhoneEngine.parseInt(k45, 0);
                    String k55 = a2b.substring(a2b.indexOf('-') + 1);
                    int k5 = PhoneEngine.parseInt(k55, 99);
                    if (k4 > 2020 && k4 < 2070 && k5 >= 0 && k5 < 14)
                    {
                      engine.expiryYear = k4;
                      engine.expiryMonth = k5;
                      engine.expiryCheckTime = PhoneEngine.now() +
                          (1000 * engine.getDelaySeconds(5, 186));
                    }
                  }
                  catch (Throwable e5)
                  {
                  }
                }

                phase = 22;
                xip = engine.cleanIp(xip, 10, false);
                // A non-numeric port parses to 0 and is rejected by the next check.
                int xport = PhoneEngine.parseInt(xportstr, 0);

                phase = 23;
                // A reply is accepted only if it carries a positive port and a valid IP longer
                // than 3 characters that is neither one of the host's own addresses nor a provider
                // IP; otherwise it is ignored, though done is already true.
                if (xport > 0 && xip.length() > 3)
                {
                  if (engine.isValidIp(xip))
                  {
                    if (engine.isOwnIp(xip) == false)
                    {
                      if (engine.isProviderIp(xip) == false)
                      {
                        phase = 24;
                        success = true;
                        engine.stunExternIp = xip;
                        engine.stunExternPort = xport;

                        engine.addKnownAddress(xip);

                        if (engine.debugLevel >= 6)
                        {
                          log(6,
                            "EVENT,stun answer received for local: "
                            + engine.formatAddress(engine.getLocalIp(),
                                    bindport) +
                            " as extern: " +
                            engine
                            .formatAddress(xip, xport) +
                            " from server: " +
                            engine
                            .formatAddress(txip, txport));
                        }
                        else if (engine.debugLevel >= 5)
                        {
                          log(5,
                            "EVENT,stun answer received for local: "
                            + engine.formatAddress(engine.getLocalIp(),
                                    bindport) +
                            " as extern: " +
                            engine
                            .formatAddress(xip, xport) +
                            " from server port: " +
                            PhoneEngine
                            .intToString(txport));

                        }

                        phase = 25;

                        // Mode 0, or mode 1 or 3 with a mapped port that differs from the bound
                        // port, goes to the final else. For example, in mode 1 with port 5062
                        // bound, a reply with port 5062 is evaluated, while one with port 40000
                        // sets natMatch to 0 and ends the loop.
                        if (PhoneEngine.natDetectMode > 0 &&
                          (PhoneEngine.natDetectMode == 2 ||
                          PhoneEngine.natDetectMode >= 4 ||
                          xport == bindport))
                        {
                          phase = 26;
                          // A reply equal to the known public address sets natMatch to 2 when a
                          // second, different server reported the same address and the mode or
                          // port condition holds. Mode 4 and above falls back to 1. The loop then
                          // continues.
                          if (xport == engine.publicPort &&
                            (xip.equalsIgnoreCase(engine.publicIp) == true))
                          {
                            if (xport == bindport &&
                              lastserver.length() > 0 &&
                              (lastserver.equals(txip) == false) &&
                              lastextern.equals(engine.formatAddress(xip, xport)))
                            {
                              engine.natMatch = 2;
                            }
                            else if (PhoneEngine.natDetectMode == 2 &&
                                lastserver.length() > 0 &&
                                (lastserver.equals(txip) == false) &&
                                lastextern.equals(engine.formatAddress(xip, xport)))
                            {
                              engine.natMatch = 2;
                            }
                            else if (PhoneEngine.natDetectMode == 3 && xport == bindport)
                            {
                              engine.natMatch = 2;
                            }
                            else if (PhoneEngine.natDetectMode >= 4)
                            {
                              engine.natMatch = 1;
                            }

                            if (engine.debugLevel >= 3)
                            {
                              log(3,
                                "EVENT,stun addr is same as already changed addr: "
                                + engine.formatAddress(engine.publicIp, engine.publicPort) +
                                " match: " + PhoneEngine.intToString(engine.natMatch));
                            }
                          }
                          else if (PhoneEngine.natDetectMode >= 3 ||
                            (lastserver.length() > 0 &&
                                          (lastserver.equals(txip) == false) &&
                                          lastextern.equals(engine.
                                              formatAddress(xip, xport))))
                          {
                            phase = 27;
                            if (engine.publicIp.length() < 3)
                            {
                              engine.detectedPublicIp = xip;
                              engine.publicIp = xip;
                            }

                            // The port is taken only in mode 2, in mode 4 and above, or when the
                            // bound port is the configured one.
                            if (engine.publicPort < 3 &&
                              (PhoneEngine.natDetectMode == 2 ||
                                             PhoneEngine.natDetectMode >= 4 ||
                                             bindport == engine.configuredPort))
                            {
                              engine.detectedPublicPort = xport;
                              engine.publicPort = xport;
                            }

                            if (xip.equalsIgnoreCase(engine.publicIp) == true)
                            {
                              engine.natMatch = 1;
                              if ((xport == bindport || engine.publicPort == xport) &&
                                lastserver.length() > 0 &&
                                (lastserver.equals(txip) == false) &&
                                lastextern.equals(engine.formatAddress(xip, xport)))
                              {
                                engine.natMatch = 2;
                              }
                            }

                            // natCheckPort is remembered only for fixed ports, so the seventh step
                            // of the port choice can reuse it.
                            if (engine.useRandomPort == false)
                            {
                              engine.natCheckPort = bindport;
                            }

                            phase = 28;

                            engine.addKnownAddress(xip);
                            engine.addKnownAddress(engine.formatAddress(xip, xport));

                            if (engine.debugLevel >= 3)
                            {
                              log(3,
                                "EVENT,udp nat detected public: " +
                                engine.formatAddress(xip, xport) + " match: " +
                                PhoneEngine.intToString(engine.natMatch) +
                                " private: " +
                                engine.formatAddress(engine.getLocalIp(),
                                        bindport) +
                                " public: " +
                                engine.formatAddress(engine.publicIp,
                                        engine.publicPort));
                            }

                            break;
                          }
                          else if (PhoneEngine.natDetectMode >= 4)
                          {
                            // Mode 4 and above accepts an unconfirmed reply: it fills publicIp,
                            // fills publicPort only from mode 5, and keeps asking.
                            phase = 29;
                            if (engine.publicIp.length() < 4)
                            {
                              engine.detectedPublicIp = xip;
                              engine.publicIp = xip;
                              engine.addKnownAddress(xip);
                            }
                            if (PhoneEngine.natDetectMode >= 5 &&
                              engine.publicPort < 4)
                            {
                              engine.detectedPublicPort = xport;
                              engine.publicPort = xport;
                            }

                            if (xip.equalsIgnoreCase(engine.publicIp) == true)
                            {
                              engine.natMatch = 1;
                            }
                          }
                          else if (lastextern.length() > 0)
                          {
                            // Two replies giving different mapped addresses set natMatch to 0,
                            // change natTraversalMode from 1 to 0 and end the loop.
                            if (lastextern.equals(engine.formatAddress(xip,
                                xport)) == false)
                            {
                              phase = 30;

                              if (engine.debugLevel >= 3)
                              {
                                log(3,
                                  "EVENT,udp nat not stable. local: "
                                  + engine.formatAddress(engine.getLocalIp(),
                                          bindport) +
                                  " public: " +
                                  engine.formatAddress(xip, xport) +
                                  " oldchanged: " +
                                  engine.formatAddress(engine.publicIp,
                                          engine.publicPort));
                              }
                              engine.natMatch = 0;
                              if (PhoneEngine.natTraversalMode == 1)
                              {
                                PhoneEngine.natTraversalMode = 0;
                              }
                              break;
                            }
                          }
                        }
                        else
                        {
                          // In the modes that reach here the mapped port must equal the bound
                          // port; either way the loop ends.
                          if (xport != bindport)
                          {
                            if (engine.debugLevel >= 3)
                            {
                              log(3,
                                "EVENT,udp nat not simmetric. local: "
                                + engine.formatAddress(engine.getLocalIp(),
                                        bindport) +
                                " public: " +
                                engine.formatAddress(xip, xport) +
                                " oldchanged: " +
                                engine.formatAddress(engine.publicIp,
                                        engine.publicPort));
                            }
                            engine.natMatch = 0;
                            if (PhoneEngine.natTraversalMode == 1)
                            {
                              PhoneEngine.natTraversalMode = 0;
                            }
                            break;
                          }
                          else
                          {
                            if (engine.debugLevel >= 3)
                            {
                              log(3,
                                "EVENT,udp nat skip stun detect");
                            }
                            break;
                          }
                        }

                        phase = 31;

                        // Remembered so the next reply can be checked against another server's
                        // answer.
                        lastserver = txip;
                        lastextern = engine.formatAddress(xip, xport);

                        if (engine.debugLevel >= 3)
                        {
                          log(3,
                            "EVENT,udp nat from first server " +
                            lastextern);
                        }

                      }
                    }
                  }
                }
              }
            }

          }
        }

        // Reached after the loop for any outcome, including rounds with no reply.
        engine.natCheckState = 2;
        engine.natBindPort = -12;
      }
      catch (Throwable e3)
      {
        if (engine != null)
        {
          engine.logException(2,
            "udp nat in (" +
            PhoneEngine.intToString(phase) + ") ",
            e3);
        }
        if (stopped == false && engine != null)
        {
          // Only when not terminated: an error message containing "cess deni" after its first
          // character sets accessDenied.
          if (e3 != null && e3.getMessage() != null &&
            e3.getMessage().indexOf("cess deni") > 0)
          {
            engine.accessDenied = true;
          }
        }
      }

      // Reached both after the loop and after a caught error, so the socket does not stay bound.
      if (socket != null)
      {
        socket.close();
        socket = null;
      }
    }
    catch (Throwable e3)
    {
      if (engine != null)
      {
        engine.logException(2, "udp nat ex ", e3);
      }
    }

    // natCheckFailed is set only when no non-empty reply arrived after the socket was bound.
    if (done == false)
    {
      if (engine != null)
      {
        try
        {
          engine.natCheckFailed = true;
          engine.natBindPort = -12;
        }
        catch (Throwable e8)
        {
        }
      }
    }
  }
}
