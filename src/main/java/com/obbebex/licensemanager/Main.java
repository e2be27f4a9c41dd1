/*
 * Reads an optional product name or a "-request-license" flag followed by the product name, opens
 * the window, blocks until it closes, then disposes the display.
 */
package com.obbebex.licensemanager;

import org.eclipse.swt.widgets.Display;

public class Main
{
  public static void
  main(final String [] args)
  {
    String product_name = "tessy";
    boolean request_license = false;
    if (args.length == 1)
    {
      product_name = args[0].toLowerCase();
    }
    else if (args.length == 2)
    {
      // With two arguments, the product name is taken only when the first argument is exactly
      // "-request-license".
      request_license = args[0].equals("-request-license");
      if (request_license)
        product_name = args[1].toLowerCase();
    }
    final LicenseManager window = new LicenseManager(null, request_license, product_name);
    window.setBlockOnOpen(true);
    window.open();
    Display.getCurrent().dispose();
  } // main

} // Main
