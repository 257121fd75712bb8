/*
 * Command-line check that prints the machine's IPv4 addresses and then either validates a license
 * file named by the first argument or, with no argument, hands over to SolleDexViewLicense.main.
 * Address discovery goes through java.net.NetworkInterface by reflection and falls back to
 * resolving the local host name if anything fails.
 */
package com.alrilio.japi;

import com.alrilio.japi.cipher.License;
import com.alrilio.japi.util.MDBUtils;
import com.alrilio.japi.util.NetworkAddresses;
import com.alrilio.japi.util.StringUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

public class SolleDexLicenseCheck
{
    /**
   * @param args String[] optional path of a license file to check
   */
  public static void main(String[] args)
  {
    ArrayList ipAddresses = new ArrayList();
    ArrayList macAddresses = new ArrayList();
    try
    {
      // Discovery runs first, so address lines print before any license output; if the fallback
      // lookup also fails, the trace is printed and the check still goes on.
      getNetworkInterfaceInformation(ipAddresses, macAddresses);
    }
    catch (UnknownHostException e1)
    {
      e1.printStackTrace();
    }
    if (args.length > 0)
    {
      try
      {
        License license = License.load(new File(args[0]));
        System.out.println(license.formatInfo());
        // "Success." prints only if validate returns normally; any exception from loading,
        // formatting or validating goes to stderr with an "Error: " prefix.
        license.validate();
        System.out.println("Success.");
      }
      catch (Exception e)
      {
        System.err
            .println(new StringBuffer("Error: ").append(StringUtil.null2void(e)).toString());
      }
    }
    else
    {
      SolleDexViewLicense.main(args);
    }
  }

  @SuppressWarnings("unchecked")
  public static void getNetworkInterfaceInformation(ArrayList ipAddresses, ArrayList macAddresses) throws UnknownHostException
  {
    try
    {
      // Any Throwable during reflection or enumeration, including a missing class or method, sends
      // control to the fallback below; addresses added before the failure stay in the lists.
      Class clazz = Class.forName("java.net.NetworkInterface");
      Enumeration allNetworkInterfaces = (Enumeration) clazz.getMethod("getNetworkInterfaces", ((Class[])null)).invoke(clazz, ((Object[])null));
      Object networkInterface = null;
      Enumeration allIPAddresses = null;
      InetAddress inetAddress = null;
      String str = null;
      boolean supportMac = true;
      while (allNetworkInterfaces.hasMoreElements())
      {
        networkInterface = allNetworkInterfaces.nextElement();
        allIPAddresses = (Enumeration)networkInterface.getClass().getMethod("getInetAddresses", ((Class[])null)).invoke(networkInterface, ((Object[])null));
        while (allIPAddresses.hasMoreElements())
        {
          inetAddress = (InetAddress) allIPAddresses.nextElement();
          str = inetAddress.getHostAddress();
          // Only address strings that contain a dot are kept, so IPv6 addresses are skipped.
          if (str.indexOf('.') != -1)
          {
            if (inetAddress.isLoopbackAddress())
            {
              System.out.println(new StringBuffer("Loopback:  ").append(str).toString());
            }
            else if (inetAddress.isLinkLocalAddress())
            {
              System.out.println(new StringBuffer("LinkLocal: ").append(str).toString());
            }
            else
            {
              System.out.println(new StringBuffer("           ").append(str).toString());
            }
            ipAddresses.add(str);
            if (supportMac && MDBUtils.isExist(macAddresses))
            {
              try
              {
                str = NetworkAddresses.getMacAddress(networkInterface);
                if (str.length() > 0)
                {
                  macAddresses.add(str);
                }
              }
              catch (NoSuchMethodException e)
              {
                // After the first NoSuchMethodException, the MAC lookup is skipped for every later
                // address.
                supportMac = false;
              }
            }
          }
        }
      }
    }
    catch (Throwable e)
    {
      StringUtil.writeTempFile((Throwable)e);
      // Fallback: resolve the addresses of the local host name
      InetAddress[] allAddresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
      for (int i = 0; i < allAddresses.length; i++)
      {
        if (allAddresses[i].getHostAddress().length() <= 15)
        {
          ipAddresses.add(allAddresses[i].getHostAddress());
        }
      }
    }
  }
}
