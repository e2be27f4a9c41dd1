/*
 * Shows a JFace window that reports license-server status in a read-only text log, with menu and
 * toolbar actions to query, configure, start and stop servers and to control logging. Most actions
 * do no server work themselves. They set request flags such as updateInfoRequest or
 * startLocalServer. The ActionUpdater thread posts a task to the UI thread every 500 ms; that task
 * consumes the flags, rechecks the local server and recomputes which actions are enabled. Status
 * messages all go through showContent, which stays silent while the static requestLicense flag is
 * set.
 */
package com.obbebex.licensemanager;

import com.obbebex.licensemanager.actions.CheckAction;
import com.obbebex.licensemanager.actions.CheckOutAction;
import com.obbebex.licensemanager.actions.ConfigureAction;
import com.obbebex.licensemanager.actions.LicenseAction;
import com.obbebex.licensemanager.actions.MigrateAction;
import com.obbebex.licensemanager.actions.ServerAction;
import com.obbebex.licensemanager.dialogs.AboutDialog;
import com.obbebex.licensemanager.dialogs.RequestLicenseDialog;
import com.obbebex.licensemanager.helper.ImageHelper;
import com.obbebex.licensemanager.helper.LicenseHelper;
import com.obbebex.licensemanager.helper.ProtocolHelper;
import com.obbebex.licensemanager.helper.RegistryHelper;

import java.io.File;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class LicenseManager extends ApplicationWindow {

  private StyledText text;
  /**
   * Both icons are created once when the class loads and are set as the shell's images in
   * createContents.
   */
  private static final Image TESSY_ICON_SMALL = ImageHelper.getImageHelper().createImageDescriptor("license_small").createImage();
  private static final Image TESSY_ICON_LARGE = ImageHelper.getImageHelper().createImageDescriptor("license_large").createImage();
  
  /**
   * Each action is one instance shared by the menus and the toolbar, so enabling or disabling it
   * changes both places at once.
   */
  private final IAction    infoAction         = new InfoAction();
  private final IAction    serverAction       = new ServerAction(this);
  private       IAction    checkOutAction     = new CheckOutAction(this);
  private final IAction    requestAction      = new RequestAction();
  private final IAction    exitAction         = new ExitAction();
  private final IAction    configureAction    = new ConfigureAction(this);
  private final IAction    checkAction        = new CheckAction(this);
  private final IAction    startServerAction  = new StartLocalServerAction();
  private final IAction    stopServerAction   = new StopLocalServerAction();
  private final IAction    startLoggingAction = new StartLoggingAction();
  private final IAction    stopLoggingAction  = new StopLoggingAction();
  private final IAction    clearWindowAction  = new ClearWindowAction();
  private final IAction    aboutAction        = new AboutAction();
  private final IAction    migrateAction      = new MigrateAction(this);

  /**
   * Local-server state as last seen by checkLocalHost. The two start-method fields never both hold
   * true, and both are false when no start method is configured. The IsValid fields start true so
   * that the first invalid result prints its message.
   */
  private boolean currentLocalServerAsService        = false;
  private boolean currentLocalServerAsApplication    = false;
  private boolean currentLocalServerIsRunning        = false;
  private boolean currentLocalServerIsValid          = true;
  /**
   * The same kind of state for the configured server, kept by handleDefaultServer.
   */
  private boolean currentDefaultServerIsRunning      = false;
  private boolean currentDefaultServerIsValid        = true;

  /**
   * Selects whether getHostName and getPort report localhost with the local port or the configured
   * server's name and port.
   */
  private boolean useLocalServer = false;
  /**
   * Request flags, set by actions or public methods and cleared by the updater tick that handles
   * them.
   */
  private boolean updateServerSettings = false;
  private boolean updateInfoRequest = false;
  private boolean startLocalServer = false;
  private boolean stopLocalServer = false;

  /**
   * Target of the next server check. Null and -1 mean the tick falls back to the configured name
   * and port from LicenseHelper.
   */
  private String requestedServerName = null;
  private int requestedServerPort = -1;
  
  /**
   * Static, so every instance shares it; while it is true, showContent discards every message.
   */
  private static boolean requestLicense;

  private final String productName;
  
  public
  LicenseManager(final Shell parentShell, final boolean request_license, final String product_name)
  {
    // addMenuBar and addToolBar only register the bars. ApplicationWindow builds them through
    // createMenuManager and createToolBarManager when the window is created, so these calls must
    // happen before create.
    super(parentShell);
    addMenuBar();
    addToolBar(SWT.FLAT | SWT.WRAP);
    requestLicense = request_license;
    productName = product_name;
  } // LicenseManager

  @Override
  public void
  create()
  {
    // The updater starts only after super.create has made the shell, because it needs the shell's
    // display. With requestLicense set, the request and configure dialogs are queued with
    // asyncExec, so they run once the event loop is dispatching.
    super.create();
    getShell().setSize(800, 600);
    new Thread(new ActionUpdater(getShell().getDisplay())).start();
    if (requestLicense)
    {
      getShell().getDisplay().asyncExec(new Runnable() 
      {
        @Override
        public void run() 
        {
          requestAction.runWithEvent(null);
          configureAction.runWithEvent(null);
        }
      });
    }
  } // create

  /**
   * Clears the static flag so later messages reach the log; messages discarded earlier are not
   * replayed.
   */
  public static void 
  enableMessages()
  {
    requestLicense = false;
  }

  /**
   * Updates the local-server fields from the configured start method and a probe of localhost on
   * the local port. The not-running and not-valid texts print only when the previous state was
   * running or valid, so repeated calls do not repeat them.
   */
  private void
  checkLocalHost()
  {
    final int startMethod = LicenseHelper.getStartMethod();
    if (startMethod == LicenseHelper.SERVER_AS_SERVICE)
    {
      currentLocalServerAsService = true;
      currentLocalServerAsApplication = false;
    }
    else if (startMethod == LicenseHelper.SERVER_AS_APPLICATION)
    {
      currentLocalServerAsApplication = true;
      currentLocalServerAsService = false;
    }
    else
    {
      // With neither start-method field set, _updateStartStopButtons treats the local server as
      // not configured and disables the start, stop and logging actions.
      showContent("** Start method of local server is undefined. Please, select \"Configure\" from the menu.\n");
      currentLocalServerAsApplication = false;
      currentLocalServerAsService = false;
    }
    if (LicenseHelper.checkLocalServer())
    {
      final int result = LicenseHelper.checkServer("localhost", LicenseHelper.getLocalPort()); 
      if (result == LicenseHelper.SERVER_NOT_RUNNING)
      {
        // Printed only when the server was running, as in the "stopped" case below.
        if (currentLocalServerIsRunning)
        {
          showContent("* A local license server is *not* running.\n");
        }
        currentLocalServerIsRunning = false;
        useLocalServer = false;
      }
      else if (result == LicenseHelper.SERVER_NOT_VALID)
      {
        currentLocalServerIsRunning = false;
        useLocalServer = false;
        if (currentLocalServerIsValid)
        {
          currentLocalServerIsValid = false;
          showContent("** The local license server is *not* valid.\n");
        }
      }
      else if ((result == LicenseHelper.SERVER_AS_SERVICE) || (result == LicenseHelper.SERVER_AS_APPLICATION))
      {
        currentLocalServerIsRunning = true;
        currentLocalServerIsValid = true;
        LicenseHelper.useLocalServer();
        useLocalServer = true;
        // The word "application" or "service" comes from the configured start method, not from
        // result.
        showContent("* A local license server is running as " + (currentLocalServerAsApplication ? "application" : "service") + ".\n");
      }
    }
    else
    {
      // No probe is made here; the fields change only if the server was recorded as running.
      if (currentLocalServerIsRunning)
      {
        showContent("* A local license server is *not* running.\n");
        currentLocalServerIsRunning = false;
        // The local server in use is gone, so fall back to probing the configured server, unless
        // that is the local server itself.
        if (useLocalServer && !"localhost".equals(LicenseHelper.getServerName().toLowerCase()))
        {
          useLocalServer = false;
          setUpdateServerSettings(getHostName(), getPort());
        }
      }
    }
  } // checkLocalHost

  private void
  _updateOtherMenuButtons()
  {
    // Configure is offered only while no local server runs. Info and Check Out need a reachable
    // server, either the local one in use or the default one, and Check Out also needs
    // LicenseHelper.canCheckOut. Example: local server stopped and default server unreachable
    // leaves both disabled.
    if (currentLocalServerIsRunning)
    {
      configureAction.setEnabled(false);
    }
    else
    {
      configureAction.setEnabled(true);
    }
    if (useLocalServer && currentLocalServerIsRunning)
    {
      infoAction.setEnabled(true);
      if (LicenseHelper.canCheckOut())
      {
        checkOutAction.setEnabled(true);
      }
      else
      {       
        checkOutAction.setEnabled(false);
      }
    }
    else if (currentDefaultServerIsRunning)
    {
      infoAction.setEnabled(true);
      if (LicenseHelper.canCheckOut())
      {
        checkOutAction.setEnabled(true);
      }
      else
      {       
        checkOutAction.setEnabled(false);
      }
    }
    else
    {
      infoAction.setEnabled(false);
      checkOutAction.setEnabled(false);
    }
  } // _updateOtherMenuButtons

  private void
  _updateStartStopButtons()
  {
    // Start and Stop are checked as a pair that shows the current state, and only the one that
    // would change it is enabled. Logging is offered only for a local server that is both running
    // and in use.
    if (!currentLocalServerAsService && !currentLocalServerAsApplication) // no local server configured
    {
      startServerAction.setChecked(false);
      startServerAction.setEnabled(false);
      stopServerAction.setChecked(false);
      stopServerAction.setEnabled(false);
      startLoggingAction.setEnabled(false);
      stopLoggingAction.setEnabled(false);
    } 
    else
    {
      if (currentLocalServerIsRunning)
      {
        startServerAction.setChecked(true);
        startServerAction.setEnabled(false);
        stopServerAction.setChecked(false);
        stopServerAction.setEnabled(true);
        if (useLocalServer) // we are using a local server
        {
          startLoggingAction.setEnabled(true);
          stopLoggingAction.setEnabled(true);
        }
        else // else another server may be running
        {
          startLoggingAction.setEnabled(false);
          stopLoggingAction.setEnabled(false);
        }
      }
      else
      {
        startServerAction.setChecked(false);
        startServerAction.setEnabled(true);
        stopServerAction.setChecked(true);
        stopServerAction.setEnabled(false);
        startLoggingAction.setEnabled(false);
        stopLoggingAction.setEnabled(false);
      } // else: server is not running
    } // else: a local server is configured
  } // _updateStartStopButtons

  private void
  _updateCheckButton()
  {
    final String filename = LicenseHelper.getLicenseFile();
    // A null and an empty file name are treated alike.
    if (filename == null || filename.isEmpty())
    {
      checkAction.setEnabled(false);
    }
    else
    {
      checkAction.setEnabled(true);
    }
  } // _updateCheckButton

  @Override
  protected MenuManager 
  createMenuManager()
  {
    // Request, Migrate, Exit, the two logging actions and About appear only in these menus, not in
    // the toolbar.
    MenuManager menuBar = new MenuManager();
    
    final MenuManager licenseMenu = new MenuManager("&License");
    menuBar.add(licenseMenu);
    licenseMenu.add(infoAction);
    licenseMenu.add(serverAction);
    licenseMenu.add(checkOutAction);
    licenseMenu.add(requestAction);
    licenseMenu.add(new Separator());
    licenseMenu.add(migrateAction);
    licenseMenu.add(new Separator());
    licenseMenu.add(exitAction);

    final MenuManager serverMenu = new MenuManager("&Server");
    menuBar.add(serverMenu);
    serverMenu.add(configureAction);
    serverMenu.add(checkAction);
    serverMenu.add(new Separator());
    serverMenu.add(startServerAction);
    serverMenu.add(stopServerAction);
    serverMenu.add(new Separator());
    serverMenu.add(startLoggingAction);
    serverMenu.add(stopLoggingAction);

    final MenuManager messagesMenu = new MenuManager("&Messages");
    menuBar.add(messagesMenu);
    messagesMenu.add(clearWindowAction);
    
    final MenuManager helpMenu = new MenuManager("&Help");
    menuBar.add(helpMenu);
    helpMenu.add(aboutAction);

    return menuBar;
  } // createMenuManager
  
  @Override
  protected ToolBarManager
  createToolBarManager(final int style)
  {
    final ToolBarManager manager = new ToolBarManager(style);
    manager.add(infoAction);

    manager.add(new Separator());
    manager.add(serverAction);
    manager.add(checkOutAction);

    manager.add(new Separator());
    manager.add(configureAction);
    manager.add(checkAction);
    
    manager.add(new Separator());
    manager.add(startServerAction);
    manager.add(stopServerAction);

    manager.add(new Separator());
    manager.add(clearWindowAction);
    
    return manager;
  }
  
  @Override
  protected Control
  createContents(Composite parent)
  {
    // Builds the log widget, then runs the first status pass on the spot, before the updater's
    // first tick.
    getShell().setText("License Manager");

    getShell().setImages(new Image[] {TESSY_ICON_SMALL, TESSY_ICON_LARGE});

    text = new StyledText(parent, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);
    text.setFocus();
    // SWT fonts hold native resources, so the Font is disposed with the text widget.
    final Font font = new Font(getShell().getDisplay(), "Courier New", 12, SWT.NONE);
    text.setFont(font);
    text.addDisposeListener(e -> font.dispose());

    // checkLocalHost must come first because it sets useLocalServer, which decides what
    // getHostName and getPort report in the messages below.
    checkLocalHost();
    _updateCheckButton();
    _updateOtherMenuButtons();
    _updateStartStopButtons();

    if (LicenseHelper.checkLocalServer())
      showContent("* Using " + getHostName() + " on port " + getPort() + " as license server.\n");
    else
    {
      showContent("* A local license server is *not* running.\n");
      // With no local server running, a check of the configured server is queued for the first
      // tick.
      setUpdateServerSettings(getHostName(), getPort());
    }

    return super.createContents(parent);
  } // createContents

  private class InfoAction extends LicenseAction
  {
    public
    InfoAction()
    {
      super("&Info", "Info", "info");
    } // InfoAction

    @Override
    public void
    run()
    {
      // Only raises a flag. The next tick sends the INFO query, prints the reply or the error and
      // re-enables the action, so it stays disabled until then.
      setEnabled(false);
      updateInfoRequest = true;
    } // run

  } // InfoAction
  
  public void
  showContent(final String content)
  {
    // Writes to the text widget, so it needs createContents to have run and must be called on the
    // UI thread. The background service threads below reach it through asyncExec for this reason.
    if (requestLicense)
      return;

    text.append(content);
    // Moving the caret to the end keeps the newest line visible.
    text.setSelection(text.getCharCount()); // scroll to end
  } // showContent
  
  public Shell 
  getMainShell()
  {
    return getShell();
  }
  
  public void
  setUpdateServerSettings(final String serverName, final int serverPort)
  {
    // Records the server to probe and prints the notice at once; the probe runs in
    // handleDefaultServer on the next tick. A second call before that tick replaces the first
    // target.
    requestedServerName = serverName;
    requestedServerPort = serverPort;
    showContent("* Checking server " + serverName + " on port " + serverPort + ". Please, wait ...\n");
    updateServerSettings = true;
  } // setUpdateServerSettings

  public void
  handleDefaultServer(final String serverName, final int serverPort)
  {
    // Probes the server and updates the default-server fields. For every result except not valid,
    // LicenseHelper is then switched to this server, even when it is unreachable. The not-valid
    // text prints only on the first invalid result after a valid one.
    final int result = LicenseHelper.checkServer(serverName, serverPort);
    if (result == LicenseHelper.SERVER_NOT_RUNNING)
    {
      final String lastError = LicenseHelper.getLastError();
      if (lastError.length() > 0)
      {
        showContent("** " + lastError);
      }
      showContent("** License server on " + serverName + " is *not* reachable.\n");
      currentDefaultServerIsRunning = false;
    } 
    else if (result == LicenseHelper.SERVER_AS_SERVICE)
    {
      showContent("* License server on " + serverName + " is running as service.\n");
      currentDefaultServerIsRunning = true;
      currentDefaultServerIsValid = true;
    }
    else if (result == LicenseHelper.SERVER_AS_APPLICATION)
    {
      showContent("* License server on " + serverName + " is running as application.\n");
      currentDefaultServerIsRunning = true;
      currentDefaultServerIsValid = true;
    }
    else if (result == LicenseHelper.SERVER_NOT_VALID)
    {
      if (currentDefaultServerIsValid)
      {
        currentDefaultServerIsValid = false;
        final String lastError = LicenseHelper.getLastError();
        if (lastError.length() > 0)
        {
          showContent("** " + lastError);
        }
        showContent("** License server on " + serverName + " is not valid.\n");
      }
      currentDefaultServerIsRunning = false;
      return;
    }
    // The test ignores case, so "LocalHost" also selects the local server. The default-server flag
    // is then cleared so the buttons follow the local-server fields instead.
    useLocalServer = "localhost".equals(serverName.toLowerCase());
    if (useLocalServer)
    {
      currentDefaultServerIsRunning = false;
      LicenseHelper.setLocalPort(serverPort);
      LicenseHelper.useLocalServer();
    }
    else
    {
      LicenseHelper.setDefaultServer(serverName, serverPort);
      LicenseHelper.useDefaultServer();
    }
  } // handleDefaultServer
  
  public String
  getHostName()
  {
    // Reports the server chosen by useLocalServer; the status messages and the INFO queries use
    // this pair.
    if (useLocalServer)
      return "localhost";
    else
      return LicenseHelper.getServerName();
  }

  public int
  getPort()
  {
    if (useLocalServer)
      return LicenseHelper.getLocalPort();
    else
      return LicenseHelper.getServerPort();
  }
  
  public void
  requestRestartLocalServer()
  {
    // If the local server is up, both flags are set. The tick handles stop first and leaves start
    // for the following tick, because they are exclusive branches. Example: a restart stops the
    // server on one tick and starts it on the next, about 500 ms later.
    if (LicenseHelper.checkLocalServer())
    {
      showContent("* Restarting local license server. Please, wait...\n");
      stopLocalServer = true;
    }
    else
    {
      showContent("* Starting local license server. Please, wait...\n");
    }
    startLocalServer = true;
  } // requestRestartLocalServer
  
  public void
  revalidateLocalHost()
  {
    // Updates fields and prints only; the buttons follow on the next tick.
    checkLocalHost();
  }

  private class RequestAction extends LicenseAction
  {
    public
    RequestAction()
    {
      super("&Request...", "Request", "request");
    } // RequestAction

    @Override
    public void
    run()
    {
      new RequestLicenseDialog(getShell(), productName, RegistryHelper.getRegistrationInformation()).open();
    } // run

  } // RequestAction

  private class ExitAction extends LicenseAction
  {
    public 
    ExitAction()
    {
      super("E&xit", "Exit", "exit");
    } // ExitAction

    @Override
    public void
    run()
    {
      // Detaches from LicenseHelper before closing; close then lets the blocking open in Main
      // return.
      LicenseHelper.detach();
      close();
    } // run

  } // ExitAction

  private class StartLocalServerAction extends LicenseAction
  {
    public
    StartLocalServerAction()
    {
      super("&Start Local Server", "Start Local Server", "start_server");
    } // StartLocalServerAction

    @Override
    public void
    run()
    {
      showContent("* Starting local server. Please, wait ...\n");
      // The next tick's _updateStartStopButtons sets this again from the observed server state.
      setEnabled(false);
      startLocalServer = true;
    } // run

  } // StartLocalServerAction
  
  private class StopLocalServerAction extends LicenseAction
  {
    public
    StopLocalServerAction()
    {
      super("Sto&p Local Server", "Stop Local Server", "stop_server");
    } // StopLocalServerAction

    @Override
    public void
    run()
    {
      showContent("* Stopping local server. Please, wait ...\n");
      setEnabled(false);
      stopLocalServer = true;
    } // run

  } // StopLocalServerAction
  
  private class StartLoggingAction extends LicenseAction
  {
    public
    StartLoggingAction()
    {
      super("Start &Logging", "Start Logging", "start_logging");
    } // StartLoggingAction

    @Override
    public void
    run()
    {
      final FileDialog fd = new FileDialog (getShell(), SWT.SAVE);
      fd.setText("Select Log File");
      // The dialog opens in the license file's folder and shows only .log files. Cancel returns
      // null, and then no log is started.
      final File file = new File(LicenseHelper.getLicenseFile());
      fd.setFilterPath(file.getParent());
      final String [] filterExt = {"*.log" };
      fd.setFilterExtensions(filterExt);
      final String selected = fd.open();
      if (selected != null)
      {
        if (!LicenseHelper.startLog(selected))
        {
          showContent("** " + LicenseHelper.getLastError());
        }
      }
    } // run

  } // StartLoggingAction

  private class StopLoggingAction extends LicenseAction
  {
    public StopLoggingAction()
    {
      super("St&op Logging", "Stop Logging", "stop_logging");
    } // StopLoggingAction

    @Override
    public void
    run()
    {
      if (!LicenseHelper.stopLog())
      {
        showContent("** " + LicenseHelper.getLastError());        
      }
    } // run

  } // StopLoggingAction
  
  private class ClearWindowAction extends LicenseAction
  {
    public 
    ClearWindowAction()
    {
      super("&Clear Window", "Clear Window", "clear_window");
    } // ClearWindowAction

    @Override
    public void
    run()
    {
      // Clears only the displayed text; no status fields change.
      text.setText("");
    } // run

  } // ClearWindowAction

  private class AboutAction extends LicenseAction
  {
    public AboutAction()
    {
      super("&About", "About", "about");
    } // AboutAction

    @Override
    public void
    run()
    {
      new AboutDialog(getShell()).open();
    } // run

  } // AboutAction
      
  /**
   * Polling loop on its own thread. It ends when the display is disposed or the thread is
   * interrupted; any other throwable is printed and the loop goes on.
   */
  private class ActionUpdater implements Runnable
  {
    private final Display fDisplay;

    ActionUpdater(final Display display) 
    {
      fDisplay = display;
    } // ActionUpdater

    @Override
    public void
    run() 
    {
      // The initial ProtocolHelper target is read on this background thread; it is set again
      // before each INFO query.
      ProtocolHelper.init(getHostName(), getPort());
      do
      {
        try
        {
          if (!fDisplay.isDisposed()) 
          {
            fDisplay.asyncExec(new Runnable() 
            {
              public void
              run() 
              {
                // Collects the reasons for printing the "Using" line once at the end of the tick,
                // after the state has settled.
                boolean updateUsingServer = false;
                // A pending server check runs first, so an INFO query in the same tick goes to the
                // newly selected server.
                if (updateServerSettings)
                {
                  String serverName = requestedServerName != null ? requestedServerName : LicenseHelper.getServerName();
                  int serverPort = requestedServerPort != -1 ? requestedServerPort : LicenseHelper.getServerPort();
                  handleDefaultServer(serverName, serverPort);
                  requestedServerName = null;
                  requestedServerPort = -1;
                  updateServerSettings = false;
                  if (currentDefaultServerIsRunning)
                  {
                    updateUsingServer = true;
                  }
                } 
                if (updateInfoRequest)
                {
                  ProtocolHelper.init(getHostName(), getPort());
                  String result = ProtocolHelper.processQuery("INFO\n");
                  // A null reply means the query failed. The error text is shown instead, and
                  // checkLocalHost probes the local server again.
                  if (result == null)
                  {
                    result = ProtocolHelper.getError();
                    checkLocalHost();
                  }
                  showContent(result);
                  updateInfoRequest = false;
                  infoAction.setEnabled(true);
                }
                // checkLocalHost runs only when the local server's presence differs from the
                // recorded state, for example once a start issued on an earlier tick has taken
                // effect.
                if (currentLocalServerIsRunning != LicenseHelper.checkLocalServer())
                {
                  checkLocalHost();
                  if (currentLocalServerIsValid)
                  {
                    updateUsingServer = true;
                  }
                }
                // When both flags are set, stop is handled in this tick and start in the next.
                if (stopLocalServer)
                {
                  if (currentLocalServerAsService)
                  {
                    // The service is stopped on a separate thread so the UI thread is not held
                    // while it finishes. A failure is reported back through asyncExec, while the
                    // application variant below runs directly on the UI thread.
                    new Thread(new Runnable() 
                    {
                      @Override
                      public void
                      run()
                      {
                        if (!LicenseHelper.stopService())
                        {
                          fDisplay.asyncExec(new Runnable() 
                          {
                            public void
                            run() 
                            {
                              showContent("** " + LicenseHelper.getLastError());
                            }
                          });
                        }
                      } // run
                    }).start();
                  }
                  else if (currentLocalServerAsApplication)
                  {
                    if (!LicenseHelper.stopApplication())
                    {
                      showContent("** " + LicenseHelper.getLastError());
                    }
                  }
                  stopLocalServer = false;
                  // After a local server that was in use is stopped, the view switches to the
                  // configured server and queues a check of it. useLocalServer is cleared first so
                  // getHostName and getPort already report that server.
                  if (useLocalServer)
                  {
                    useLocalServer = false;
                    setUpdateServerSettings(getHostName(), getPort());
                  }
                }
                else if (startLocalServer)
                {
                  // The start method is read now rather than taken from the cached fields. The
                  // flag is cleared before starting, so a failed start is not retried on each
                  // tick.
                  final int method = LicenseHelper.getStartMethod();
                  startLocalServer = false;
                  if (method == LicenseHelper.SERVER_AS_SERVICE)
                  {
                    new Thread(new Runnable() 
                    {
                      @Override
                      public void
                      run()
                      {
                        if (!LicenseHelper.startService())
                        {
                          fDisplay.asyncExec(new Runnable() 
                          {
                            public void
                            run() 
                            {
                              showContent("** " + LicenseHelper.getLastError());
                            }
                          });
                        }
                      } // run
                    }).start();
                  }
                  else if (method == LicenseHelper.SERVER_AS_APPLICATION)
                  {
                    if (!LicenseHelper.startApplication())
                    {
                      showContent("** " + LicenseHelper.getLastError());
                    }
                  }
                  else
                  {
                    showContent("** No start method defined. Please, configure your local server at first.\n");
                  }
                }
                // Enablement is rebuilt on every tick, so any enable state an action sets lasts at
                // most until the next tick.
                _updateOtherMenuButtons();
                _updateCheckButton();
                _updateStartStopButtons();
                if (updateUsingServer)
                {
                  showContent("* Using " + getHostName() + " on port " + getPort() + " as license server.\n");
                }
              } // run
            });
            // The sleep only paces the posting. Posted tasks do not wait for each other, so later
            // ones can queue behind a slow task.
            Thread.sleep(500);
          }
          else
          {
            break;
          }
          
        } catch (InterruptedException ie) { break; } catch (Throwable t) { t.printStackTrace(); }
      } while (true);
    } // run

  } // ActionUpdater
  
} // LicenseManager
