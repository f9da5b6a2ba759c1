/*
 * Runs a token app that shows a code for a chosen site and refreshes it on a timer. A splash
 * screen leads either to a form for defining the master password or to a login form, and then to a
 * main form or a menu for adding, updating, deleting, searching and re-keying stored sites. Each
 * screen, item and command is built lazily by a get_ method and cached in a field. The two
 * commandAction methods dispatch on which screen or item fired which command, and fields such as
 * currentScreen, siteAction, editSite and httpRequestType carry state between screens. Replies to
 * getHttpUrl requests go through onHtmlReceived, which branches on the httpRequestType set just
 * before the request.
 */
package unnamed;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import org.netbeans.microedition.lcdui.SplashScreen;

/**
 * Registered as both the screen-level and the item-level command listener, so every user action
 * passes through one of the two commandAction methods.
 */
public class CATSecurity extends HttpableMidlet implements javax.microedition.lcdui.CommandListener, ItemCommandListener {
    
    /**
     * Holds the site entries (siteStore), the name and URL pairs of the services list
     * (entryStore), the ticker text (authStore) and the master password checks. It stays null if
     * the PasswordStore constructor in initialize throws.
     */
    private PasswordStore stores;
    /**
     * Site whose code is shown on the main form. The timer copies it when it is scheduled, so each
     * assignment is followed by startRefreshTimer for the change to reach the display.
     */
    private ServiceInfo currentSite;
    /**
     * At most one timer is live at a time, because startRefreshTimer cancels the previous one
     * before creating a new one.
     */
    private Timer refreshTimer;
    /**
     * Screen that Back on the shared alert and Cancel on the confirm form return to. Commands from
     * those two screens never overwrite it, so it keeps pointing at the screen the user came from.
     */
    private Displayable currentScreen;
    /**
     * Search results in the same order as the rows of searchResultsChoice, so the row picked at
     * index j is element j here.
     */
    private Vector filteredSites;
    /**
     * Set by main-menu entries 3 and 4 before sitesList is shown, and compared by reference
     * against the same two literals. sitesList's Select and the confirm form's OK both read it.
     */
    private String siteAction;  // UPDATE, DELETE
    /**
     * Store index of the row chosen in sitesList, found with indexOfEntry. The delete confirmation
     * removes this index.
     */
    private int selectedSiteIndex;
    /**
     * Entry loaded when Update is chosen. Its name and id rebuild the key that is removed before
     * the edited copy is added.
     */
    private ServiceInfo editSite;
    
    /**
     * Time of the last user action. Both commandAction methods and every getDisplay call reset it,
     * and the refresh timer compares it with the clock for the idle lockout.
     */
    private Date lastActivity = new Date();
    /**
     * Set at start-up and on each login attempt. The timer runs its idle check only while this is
     * true.
     */
    private boolean awaitingLogin;
    
    /**
     * Tells onHtmlReceived which request a reply belongs to. The values used are "GETMESSAGES",
     * "GETUPDATES" and "GETID", and each is set just before its getHttpUrl call.
     */
    private String httpRequestType;
    /**
     * Once set after a locked-out login, the next Back on the alert shuts the app down instead of
     * returning to the login form.
     */
    private boolean tooManyLoginTries = false;
    /**
     * The CATSecurity constructor.
     */
    public CATSecurity() {
        // All start-up work happens here: the define-password form is built, the splash is shown
        // and the stores are opened.
        initialize();
    }
    
    /**
     * Handles the two button-style string items: "Select Site..." on the add-from-internet form
     * and "Change Site..." on the main form.
     */
    public void commandAction(Command command, Item item) {
        lastActivity = new Date();
        // Each branch matches both the item and its single command, so any other command on these
        // items is ignored.
        if (item == selectSiteLabel){
            if (command == goToListSitesCommand) {
                // The getter runs before refreshServicesList because that method writes to the
                // servicesUrlList field directly, and the field is only created by
                // get_listServicesURLs.
                getDisplay().setCurrent(get_listServicesURLs());
                refreshServicesList();
                return;
            }
        }
        else if (item == changeSiteLabel){
            if (command == changeSiteCommand) {
                // get_formSearchSite creates searchField and searchResultsChoice, which
                // filterSites reads, so the form must be fetched first.
                getDisplay().setCurrent(get_formSearchSite());
                filterSites();
                return;
            }
        }
    }
    
    /**
     * Central dispatcher for commands from every screen. It first records activity and the current
     * screen, then branches on the screen and the command. Most branches end by showing another
     * screen, or by showing the shared alert with a new title and text.
     */
    public void commandAction(Command command, Displayable displayable) {
        lastActivity = new Date();
        // The alert and the confirm form are overlays. Leaving currentScreen untouched here lets
        // their Back or Cancel return to the screen underneath.
        if ((displayable != errorAlert) && (displayable != okCancelForm)) {
            currentScreen = displayable;
        }
        // Main form: Menu opens the menu list, and Exit closes the stores and ends the app.
        if (displayable == mainForm) {
            if (command == menuCommand) {
                getDisplay().setCurrent(get_listMenu());
                return;
            } else if (command == exitMainCommand) {
                exitMIDlet();
                return;
            }
        } else if (displayable == loginForm) {
            if (command == exitSetupCommand) {
                exitMIDlet();
                return;
            } else if (command == loginCommand) {
                String password, retyped;
                password = (definePasswordField.getString());
                retyped = (retypeDefinePasswordField.getString());
                // Passwords shorter than 6 characters are rejected. For example, "abc12" (5)
                // fails, and "abc123" (6) passes on to the match check.
                if (password.length() < 6 ) {
                    // ERROR
                    getDisplay().setCurrent(get_alert1());
                    errorAlert.setTitle("Invalid password.");
                    errorAlert.setString("Password has to have more then 6 characters. Please try again.");
                    
                    // Both fields are cleared so the user retypes the pair from scratch, rather
                    // than fixing only one of them.
                    definePasswordField.setString("");
                    retypeDefinePasswordField.setString("");
                    return;
                }
                else if (password.equals(retyped) != true) {
                    // ERROR, Retyped password does not match
                    getDisplay().setCurrent(get_alert1());
                    errorAlert.setTitle("Invalid password.");
                    errorAlert.setString("Retyped Password does not match. Please try again.");
                    
                    definePasswordField.setString("");
                    retypeDefinePasswordField.setString("");
                    return;
                }
                else {
                    try
                    {
                        // PasswordStore.setPassword receives the new master password. If it
                        // throws, its message is shown and the user stays on the define form.
                        stores.setPassword(password);
                        // A newly defined password has no sites yet, so the menu is shown rather
                        // than the main form.
                        getDisplay().setCurrent(get_listMenu());
                        return;
                    }
                    catch(Exception sex){
                        //store could not be initialized.
                        
                        String msg = sex.getMessage();
                        getDisplay().setCurrent(get_alert1());
                        errorAlert.setTitle("Invalid password.");
                        errorAlert.setString("Could not resolve password. Reason: " + msg);
                        return;
                    }
                }
            }
        } else if (displayable == mainMenuList) {
            if (command == backMenuCommand) {
                // The main form displays a site's code, so Back only leads there when at least one
                // site exists. Otherwise the alert asks for a site to be added.
                if (stores.siteStore.entries.size() != 0) {
                    getDisplay().setCurrent(get_formMain());
                    refreshMainForm();
                    return;
                }
                else {
                    getDisplay().setCurrent(get_alert1());
                    errorAlert.setTitle("Main Menu");
                    errorAlert.setString("There are no sites yet. Please Add a Site or Exit");
                    
                    return;
                }
            } else if (command == List.SELECT_COMMAND) {
                // Case numbers follow the order of the strings in get_listMenu: 0 updates, 1 add
                // from internet, 2 add manually, 3 update, 4 delete, 5 advanced, 6 about, 7
                // messages. Reordering that array means renumbering these cases.
                switch (get_listMenu().getSelectedIndex()) {
                    case 0:
                        // The wait alert stays up until onHtmlReceived overwrites its title and
                        // text with the result of the updates request.
                        getDisplay().setCurrent(get_alert1());
                        errorAlert.setTitle("Waiting for data");
                        errorAlert.setString("Please wait....");
                        
                        requestUpdates();
                        break;
                    case 1:
                        getDisplay().setCurrent(get_formAddSiteFromInternet());
                        break;
                    case 2:
                        // The form is fetched before its fields are cleared, because
                        // get_siteDetails creates the fields. Each manual add then starts blank.
                        getDisplay().setCurrent(get_siteDetails());
                        siteNameField.setString("");
                        userIdField.setString("");
                        secretDataField.setString("");
                        break;
                    case 3:
                        // Update needs at least one site. get_listSitesAction creates sitesList
                        // before its title is set, and siteAction is set before the list is filled
                        // so that Select knows which action to run.
                        if (stores.siteStore.entries.size() != 0) {
                            getDisplay().setCurrent(get_listSitesAction());
                            siteAction = "UPDATE";
                            sitesList.setTitle("Update Site");
                            refreshSitesList();
                            break;
                        }
                        // Reached only when the store is empty. The return leaves the switch just
                        // as break would, because the method returns right after the switch
                        // anyway.
                        getDisplay().setCurrent(get_alert1());
                        errorAlert.setTitle("Update Site");
                        errorAlert.setString("There are no sites yet.");
                        return;
                    case 4:
                        // Same flow as update, with siteAction set to "DELETE" so that Select on
                        // the list leads to the confirm form.
                        if (stores.siteStore.entries.size() != 0) {
                            getDisplay().setCurrent(get_listSitesAction());
                            siteAction = "DELETE";
                            sitesList.setTitle("Delete Site");
                            refreshSitesList();
                        }
                        else
                        {
                            getDisplay().setCurrent(get_alert1());
                            errorAlert.setTitle("Delete Sites");
                            errorAlert.setString("There are no sites yet.");
                            return;
                        }
                        break;
                    case 5:
                        getDisplay().setCurrent(get_listAdvancedMenu());
                        break;
                    case 6:
                        getDisplay().setCurrent(get_formAbout());
                        break;
                    case 7:
                        getDisplay().setCurrent(get_MyMessages());
                        break;
                }
                return;
            } else if (command == exitMenuCommand) {
                exitMIDlet();
                return;
            }
        } else if (displayable == passwordLoginForm) {
            // Login screen used once a master password exists.
            if (command == loginOkCommand) {
                String password;
                
                // Re-arms the idle check in the refresh timer.
                awaitingLogin = true;
                
                password = (loginPasswordField.getString());
                
                // On a wrong password, isLocked decides between a final refusal and another try.
                // The locked case sets tooManyLoginTries, so the alert's Back ends the app.
                if (stores.checkPassword(password) == false) {
                    if (stores.isLocked())
                    {
                        getDisplay().setCurrent(get_alert1());
                        errorAlert.setTitle("Wrong password.");
                        errorAlert.setString("Too many Login tries.CAT will shutdown now.");
                        
                        tooManyLoginTries = true;
                        return;
                    }
                    else {
                        // ERROR, wrong password
                        getDisplay().setCurrent(get_alert1());
                        errorAlert.setTitle("Wrong password.");
                        errorAlert.setString("Password did not match. Please try again.");
                        
                        // Only the password field is cleared. The user stays on this form, which
                        // is currentScreen, once the alert is dismissed.
                        loginPasswordField.setString("");
                        return;
                    }
                }
                
                // After a correct password the user sees a code if any site exists, and the menu
                // otherwise.
                if (stores.siteStore.entries.size() != 0) {
                    getDisplay().setCurrent(get_formMain());
                    refreshMainForm();
                }
                else {
                    getDisplay().setCurrent(get_listMenu());
                }
            }
            else if (command == exitLoginCommand) {
                exitMIDlet();
                return;
            }
        } else if (displayable == splashScreen) {
            // When the splash screen is dismissed, the app branches on whether a master password
            // exists. The define form (loginForm) is taken from its field because initialize
            // builds it eagerly, while the login form comes from its getter.
            if (command == SplashScreen.dismissCommand) {
                if (stores.isPasswordSet() == false) {
                    getDisplay().setCurrent(loginForm);
                } else {
                    getDisplay().setCurrent(get_formLogin());
                }
                return;
            }
        } else if (displayable == siteDetailsForm) {
            if (command == backDetailsCommand) {
                getDisplay().setCurrent(get_listMenu());
                return;
            } else if (command == saveSiteCommand) {
                // Manual add requires a site name of at least 3 characters and secret data of at
                // least 8. For example, a 7-character secret such as "abcdefg" is refused.
                String siteName = siteNameField.getString();
                
                if (siteName.length() < 3 ) {
                    getDisplay().setCurrent(get_alert1());
                    errorAlert.setTitle("Invalid Site Name.");
                    errorAlert.setString("Site Name has to have more then 3 characters. Please try again.");
                    
                    return;
                }
                String secretData = secretDataField.getString();
                if (secretData.length() < 8 ) {
                    getDisplay().setCurrent(get_alert1());
                    errorAlert.setTitle("Invalid Secret Data.");
                    errorAlert.setString("Secret Data has to have more then 7 characters. Please try again.");
                    
                    return;
                }
                
                // Duplicates are judged on the pair of site name and user id, so the same name
                // with a different user id is accepted.
                boolean found = stores.siteStore.containsEntry(siteName,userIdField.getString());
                
                if (found == true)
                {
                    getDisplay().setCurrent(get_alert1());
                    errorAlert.setTitle("Duplicate Site.");
                    errorAlert.setString("Site already exists.");
                    
                    return;
                }
                
                RecordCache ds = stores.siteStore;
                try
                {
                    // The entry is built from the form fields, fixed values 6, 0 and a fixed URL
                    // string, and the selected password-type index (0 OTP, 1 Fixed, 2 OTP Num).
                    ds.addEntry(new ServiceInfo(siteNameField.getString(), userIdField.getString(),
                            secretDataField.getString(), 6, 0, "http://siteurl", passwordTypeChoice.getSelectedIndex()));
                }
                catch (Exception ex) {
                    String msg = ex.getMessage();
                    getDisplay().setCurrent(get_alert1());
                    errorAlert.setTitle("Add Site problem.");
                    errorAlert.setString("Could not add site. Reason: " + msg);
                    return;
                }
                
                
                // After a successful add, the main form is refreshed and the displayed site reset
                // to store entry 0, which is not necessarily the site just added.
                getDisplay().setCurrent(get_formMain());
                refreshMainForm();
                try {
                    currentSite = ds.getEntry(0);
                } catch(Exception me) {}
                startRefreshTimer();
                return;
            }
        } else if (displayable == messagesForm) {
            // The two Screen commands on the messages form do nothing.
            if (command == screenMessagesCommand) {
                return;
            } else if (command == getMessagesCommand) {
                // The label shows a wait text until onHtmlReceived replaces it with the reply. The
                // request type is set before the fetch so that the reply is routed to this label.
                messagesLabel.setText("Please wait.....");
                httpRequestType = "GETMESSAGES";
                getHttpUrl("http://www.samplecourses.example/hello.txt");
                return;
            } else if (command == exitMessagesCommand) {
                getDisplay().setCurrent(get_formMain());
                refreshMainForm();
                return;
            } else if (command == screenMessagesCommand2) {
                return;
            }
        } else if (displayable == addFromInternetForm) {
            if (command == backAddCommand) {
                getDisplay().setCurrent(get_listMenu());
                return;
            } else if (command == addSiteCommand) {
                // Both the site key and the service URL are required before anything is fetched.
                if (siteKeyField.getString().length() == 0) {
                    getDisplay().setCurrent(get_alert1());
                    errorAlert.setTitle("Missing value");
                    errorAlert.setString("Please enter the unique ID value");
                    return;
                }
                if (siteUrlField.getString().length() == 0) {
                    getDisplay().setCurrent(get_alert1());
                    errorAlert.setTitle("Missing value");
                    errorAlert.setString("Please enter or select the Service URL");
                    return;
                }
                String url = siteUrlField.getString();
                url = url + "?id=" + siteKeyField.getString();
                if ( (url != null) && (url.length() >= 15) &&
                        (url.indexOf("http://www.") >= 0) ) {
                    addStatusLabel.setText("Please wait....");
                    httpRequestType = "GETID";
                    getHttpUrl(url);
                } else {
                    // Rejection is reported on the form's status label, not through the alert.
                    addStatusLabel.setText("Invalid URL. Renter.");
                }
                return;
            }
        } else if (displayable == errorAlert) {
            // Back on the shared alert returns to the remembered screen. After a locked-out login
            // it first calls destroyApp, which closes the stores and notifies destruction.
            if (command == backAlertCommand) {
                if (tooManyLoginTries)
                    this.destroyApp(false); // no use in logging in again
                getDisplay().setCurrent(currentScreen);
                return;
            }
        } else if (displayable == okCancelForm) {
            if (command == confirmOkCommand) {
                // OK only acts when the confirm form was opened from sitesList in delete mode. In
                // any other case the command falls through and nothing happens.
                if ( (currentScreen == sitesList) && (siteAction=="DELETE") ) {
                    try {

                        // The displayed site resets to entry 0 after removal. Removing the last
                        // site makes getEntry(0) throw, which lands in the catch, and the empty
                        // store then sends the user to the menu.
                        stores.siteStore.removeEntry(selectedSiteIndex);
                        currentSite = stores.siteStore.getEntry(0);
                        startRefreshTimer();
                    } catch (Exception ex) {
                        getDisplay().setCurrent(get_alert1());
                        errorAlert.setTitle("Error");
                        errorAlert.setString("Could not complele Delete Site. " + ex.getMessage());
                    }
                    // While sites remain, the delete list is rebuilt so that several sites can be
                    // removed in a row.
                    if (stores.siteStore.entries.size() > 0) {
                        getDisplay().setCurrent(get_listSitesAction());
                        siteAction = "DELETE";
                        sitesList.setTitle("Delete Site");
                        refreshSitesList();
                    }
                    else
                    {
                        getDisplay().setCurrent(get_listMenu());
                    }
                    return;
                }
            } else if (command == cancelCommand) {
                // Cancel returns to the list the confirmation came from, since the confirm form
                // never becomes currentScreen.
                getDisplay().setCurrent(currentScreen);
                return;
            }
        } else if (displayable == aboutForm) {
            if (command == backAboutCommand) {
                getDisplay().setCurrent(get_listMenu());
                return;
            }
        } else if (displayable == updateSiteForm) {
            if (command == saveUpdateCommand) {
                // TextField.size() is the number of characters entered. The same limits as manual
                // add apply: at least 3 for the name and 8 for the secret.
                if (updSiteNameField.size() < 3 ) {
                    getDisplay().setCurrent(get_alert1());
                    errorAlert.setTitle("Invalid Site Name.");
                    errorAlert.setString("Site Name has to have more then 3 characters. Please try again.");
                    
                    return;
                }
                
                if (updSecretField.size() < 8 ) {
                    getDisplay().setCurrent(get_alert1());
                    errorAlert.setTitle("Invalid Secret Data.");
                    errorAlert.setString("Secret Data has to have more then 7 characters. Please try again.");
                    
                    return;
                }
                
                // The secret must be typed twice. Both fields are prefilled from the stored entry,
                // so an unchanged secret passes this check.
                if (updSecretField.getString().equals(updRetypeSecretField.getString()) != true) {
                    getDisplay().setCurrent(get_alert1());
                    errorAlert.setTitle("Invalid Secret Data.");
                    errorAlert.setString("Retyped Secret Data does not match. Please try again.");
                    
                    return;
                }
                
                try{
                    // An update is done as remove then add. The key is name, comma and id,
                    // matching the rows of sitesList: name "mail" with id "bob" gives "mail,bob",
                    // and a null id gives "mail,null" on both sides. If the add below throws, the
                    // old entry has already been removed.
                    stores.siteStore.removeEntry(stores.siteStore.indexOfEntry(editSite.name + ',' + editSite.id));
                }
                catch(Exception erex)
                {
                    String msg = erex.getMessage();
                    getDisplay().setCurrent(get_alert1());
                    errorAlert.setTitle("Update site problem.");
                    errorAlert.setString("Could not update site. Reason: " + msg);
                    return;
                }
                
                RecordCache ds = stores.siteStore;
                try
                {
                    // The replacement entry gets the same fixed values as a manual add, plus the
                    // type chosen on the update form.
                    ds.addEntry(new ServiceInfo(updSiteNameField.getString(), updUserIdField.getString(),
                            updSecretField.getString(), 6, 0, "http://siteurl",
                            updPasswordTypeChoice.getSelectedIndex()));
                }
                catch (Exception ex) {
                    String msg = ex.getMessage();
                    getDisplay().setCurrent(get_alert1());
                    errorAlert.setTitle("Update site problem.");
                    errorAlert.setString("Could not update site. Reason: " + msg);
                    
                    return;
                }
                
                
                // As after an add, the main form is shown and the displayed site reset to entry 0.
                // Here, unlike the add path, a failure to read entry 0 is reported.
                getDisplay().setCurrent(get_formMain());
                refreshMainForm();
                try {
                    currentSite = ds.getEntry(0);
                } catch(Exception me) {
                    String msg = me.getMessage();
                    getDisplay().setCurrent(get_alert1());
                    errorAlert.setTitle("Update site problem.");
                    errorAlert.setString("Could not set as current site. Reason: " + msg);
                    return;
                }
                startRefreshTimer();
                return;
            } else if (command == cancelUpdateCommand) {
                getDisplay().setCurrent(get_listMenu());
                return;
            }
        } else if (displayable == searchForm) {
            // Back on the search form returns to the main form without changing the site. Search
            // rebuilds the result list from the typed prefix.
            if (command == backSearchFormCommand) {
                getDisplay().setCurrent(get_formMain());
                return;
            } else if (command == searchCommand) {
                getDisplay().setCurrent(get_formSearchSite());
                filterSites();
                return;
            }
        } else if (displayable == advancedMenuList) {
            // Index 0 is the only entry in the advanced menu ("Change CAT Password").
            if (command == List.SELECT_COMMAND) {
                switch (get_listAdvancedMenu().getSelectedIndex()) {
                    case 0:
                        getDisplay().setCurrent(get_formChangePassword());
                        
                        break;
                }
                return;
            } else if (command == backAdvancedCommand) {
                getDisplay().setCurrent(get_listMenu());
                return;
            }
        } else if (displayable == sitesList) {
            // Select on the shared site list serves both update and delete, with siteAction
            // choosing the branch.
            if (command == selectSiteCommand) {
                int index;
                // An empty list yields index -1, and the command is ignored.
                if ( (index = sitesList.getSelectedIndex()) < 0) {
                    return;
                }
                // The row text "name,id" is used as the lookup key, so it must stay in the same
                // format as the key indexOfEntry expects.
                String selectedString = sitesList.getString(index);
                
                try
                {
                    selectedSiteIndex = stores.siteStore.indexOfEntry(selectedString);
                }
                catch(Exception ex)
                {
                    String msg = ex.getMessage();
                    getDisplay().setCurrent(get_alert1());
                    errorAlert.setTitle("Selected site");
                    errorAlert.setString("Could not identify selected site. Reason: " + msg);
                    return;
                }
                
                
                // Delete only asks for confirmation here. The removal itself runs in the OK
                // handler of okCancelForm, using selectedSiteIndex.
                if (siteAction == "DELETE") {
                    getDisplay().setCurrent(get_formOKCancel());
                    confirmLabel.setLabel("You are about to Delete Site: " + selectedString
                            + ". Please select OK to continue.");
                }
                else if (siteAction == "UPDATE") {
                    try
                    {
                        // The entry is read before the form is shown, so that a failed read leaves
                        // the user on the list with an alert.
                        editSite = stores.siteStore.getEntry(selectedSiteIndex);
                        
                    }
                    catch(Exception ex)
                    {
                        String msg = ex.getMessage();
                        getDisplay().setCurrent(get_alert1());
                        errorAlert.setTitle("Selected site");
                        errorAlert.setString("Could not open selected site. Reason: " + msg);
                        return;
                    }
                    
                    // The update form is fetched before its fields are filled, because the getter
                    // creates them. The retype field receives the stored secret too, so that
                    // saving unchanged data passes the match check.
                    getDisplay().setCurrent(get_formUpdateSite());
                    updSiteNameField.setString(editSite.name);
                    updUserIdField.setString(editSite.id);
                    updSecretField.setString(editSite.secret);
                    updRetypeSecretField.setString(editSite.secret);
                    // The stored kind is used as a choice index and must be 0, 1 or 2. Any other
                    // value makes setSelectedIndex throw IndexOutOfBoundsException.
                    updPasswordTypeChoice.setSelectedIndex(editSite.kind, true);
                }
                return;
            } else if (command == backSitesCommand) {
                getDisplay().setCurrent(get_listMenu());
                return;
            }
        } else if (displayable == changePasswordForm) {
            // Changing the password reuses the define-password rules, then stores the new
            // password, clears the site store and adds the held entries back one by one.
            if (command == okChangePasswordCommand) {
                String password, retyped;
                password = (newPasswordField.getString());
                retyped = (retypeNewPasswordField.getString());
                // Same limits as on the define form: at least 6 characters, and the retyped value
                // must be identical.
                if (password.length() < 6 ) {
                    // ERROR
                    getDisplay().setCurrent(get_alert1());
                    errorAlert.setTitle("Invalid password.");
                    errorAlert.setString("Password has to have more then 6 characters. Please try again.");
                    
                    newPasswordField.setString("");
                    retypeNewPasswordField.setString("");
                    return;
                }
                else if (password.equals(retyped) != true) {
                    // ERROR, Retyped password does not match
                    getDisplay().setCurrent(get_alert1());
                    errorAlert.setTitle("Invalid password.");
                    errorAlert.setString("Retyped Password does not match. Please try again.");
                    
                    newPasswordField.setString("");
                    retypeNewPasswordField.setString("");
                    return;
                }
                else {
                    boolean itemsFailed = false;
                    // The entries are referenced before the reset so that they can be added again
                    // afterwards. The loop below reads from this reference.
                    Vector sites = stores.siteStore.entries;
                    int i = 0;
                    try
                    {
                        stores.setPassword(password);
                        
                        
                    }
                    catch(Exception sex){
                        //store could not be initialized.
                        
                        String msg = sex.getMessage();
                        getDisplay().setCurrent(get_alert1());
                        errorAlert.setTitle("Invalid password.");
                        errorAlert.setString("Could not resolve password. Reason: " + msg);
                        return;
                    }
                    
                    // Delete old site db
                    try {
                        // If clearing the store fails, the new password has already been set, and
                        // the alert reports that the data may be inconsistent.
                        stores.siteStore.reset();
                    } catch(Exception ex) {
                        String msg = ex.getMessage();
                        getDisplay().setCurrent(get_alert1());
                        errorAlert.setTitle("Change password.");
                        errorAlert.setString("Could clear datastore. The data may be currupted. Reason: " + msg);
                        return;
                    }
                    // Re-import sites
                    for ( i = sites.size()-1; i >= 0; i--) {
                        try
                        {
                            stores.siteStore.addEntry((ServiceInfo)sites.elementAt(i));
                        }
                        catch (Exception ex) {
                            itemsFailed = true;
                        }
                    }
                    // The alert's Back then lands on the main menu rather than on the
                    // change-password form.
                    currentScreen = mainMenuList;
                    if (itemsFailed) {
                        getDisplay().setCurrent(get_alert1());
                        errorAlert.setTitle("Change password.");
                        errorAlert.setString("Had a problem converting some of the old sites to the new password.");
                        
                        return;
                    }
                    getDisplay().setCurrent(get_alert1());
                    errorAlert.setTitle("Change password.");
                    errorAlert.setString("Password was changed successfuly. Remember your new password for your next Login.");
                    return;
                }
            } else if (command == backChangePasswordCommand) {
                getDisplay().setCurrent(get_listAdvancedMenu());
                return;
            }
        } else if (displayable == servicesUrlList) {
            if (command == backServicesCommand) {
                getDisplay().setCurrent(get_formAddSiteFromInternet());
                return;
            } else if (command == List.SELECT_COMMAND) {
                getDisplay().setCurrent(get_formAddSiteFromInternet());
                // The list row index equals the entryStore index because refreshServicesList
                // appends one row per entry in order. A failed lookup leaves the URL field
                // unchanged.
                int index = servicesUrlList.getSelectedIndex();
                StringPair sp;
                try {sp = stores.entryStore.get(index);
                siteUrlField.setString(sp.second);
                } catch(Exception sex) {
                }
                    return;
            }
            
        }
    }
    
    /**
     * Builds the define-password form first, because the splash-dismiss handler reads the
     * loginForm field directly. Then it shows the splash and opens the four stores.
     */
    private void initialize() {
        loginForm = new Form("CAT Login ",
                new Item[] {get_textPW(), get_textRetypePW()});
        loginForm.addCommand(get_exitCommand2());
        loginForm.addCommand(get_okCommand2());
        loginForm.setCommandListener(this);
        // The splash is created through its getter, which registers this class as its command
        // listener and sets a 2000 ms delay.
        getDisplay().setCurrent(get_splashScreen1());
        
        lastActivity = new Date();
        // Arms the idle check before any login has taken place.
        awaitingLogin = true;
        
        try {
            // The four arguments name the underlying stores. If construction throws, the exception
            // is swallowed and stores stays null.
            stores = new PasswordStore("CatManagerName1", "SiteManagerName1", 
                    "ServicesURLsManagerName1", "SettingsManagerName1");
            return;
        }
        catch(Exception e) {
        }
    }
    
    /**
     * Returns the display of this MIDlet and records the user activity.
     * @return the display
     */
    public Display getDisplay() {
        // Every screen change made through this method counts as user activity, which includes the
        // lockout alert raised by the timer.
        lastActivity = new Date();
        return Display.getDisplay(this);
    }
    
    /**
     * Exits MIDlet.
     */
    public void exitMIDlet() {
        // The display is cleared before shutdown. destroyApp closes the stores and already calls
        // notifyDestroyed, so the final call repeats it.
        this.getDisplay().setCurrent(null);
        destroyApp(true);
        this.notifyDestroyed();
    }
    
    private Image catIcon;
    /**
     * Returns an initiliazed instance of catIcon component.
     * @return the initialized component instance
     */
    public Image get_CATIcnS() {
        // The icon is loaded once and shared by the splash and the about screen. If loading fails,
        // the field stays null and the next call tries again.
        if (catIcon == null) {
            try {
                catIcon = Image.createImage("/CATIcnS.jpg");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return catIcon;
    }
    
    private Command continueCommand;
    /**
     * Returns an initiliazed instance of continueCommand component.
     * @return the initialized component instance
     */
    public Command get_okCommand1() {
        if (continueCommand == null) {
            continueCommand = new Command("Continue", Command.OK, 1);
        }
        return continueCommand;
    }
    
    
    private Command exitAppCommand;
    /**
     * Returns an initiliazed instance of exitAppCommand component.
     * @return the initialized component instance
     */
    public Command get_exitCommand1() {
        if (exitAppCommand == null) {
            exitAppCommand = new Command("Exit", Command.EXIT, 1);
        }
        return exitAppCommand;
    }
    
    private Form loginForm;
    private Command exitSetupCommand;
    
    /**
     * Returns an initiliazed instance of exitSetupCommand component.
     * @return the initialized component instance
     */
    public Command get_exitCommand2() {
        if (exitSetupCommand == null) {
            exitSetupCommand = new Command("Exit", Command.EXIT, 1);
        }
        return exitSetupCommand;
    }
    
    private Command loginCommand;
    /**
     * Returns an initiliazed instance of loginCommand component.
     * @return the initialized component instance
     */
    public Command get_okCommand2() {
        if (loginCommand == null) {
            loginCommand = new Command("Login", Command.OK, 1);
        }
        return loginCommand;
    }
    private TextField retypePasswordField;
    
    /**
     * Returns an initiliazed instance of retypePasswordField component.
     * @return the initialized component instance
     */
    public TextField get_textField1() {
        if (retypePasswordField == null) {
            retypePasswordField = new TextField("Retype Password", null, 120, TextField.ANY);
        }
        return retypePasswordField;
    }
    private TextField passwordField;
    
    /**
     * Returns an initiliazed instance of passwordField component.
     * @return the initialized component instance
     */
    public TextField get_textField2() {
        if (passwordField == null) {
            passwordField = new TextField("\nPassword:", "", 120, TextField.ANY);
        }
        return passwordField;
    }
    
    private List mainMenuList;
    
    /**
     * Returns an initiliazed instance of mainMenuList component.
     * @return the initialized component instance
     */
    public List get_listMenu() {
        if (mainMenuList == null) {
            // The order of these eight strings defines the case numbers in the main menu's SELECT
            // branch.
            mainMenuList = new List("CAT Menu", Choice.IMPLICIT,
                    new String[] {"Get CAT Updates","Add Site from Internet", "Add Site Manually",
                        "Update Site","Delete Site", "Advanced Menu", "About", "My Messages" },
                    new Image[] {null,null,null,null,null,null,null,null });
            mainMenuList.addCommand(get_backCommand1());
            mainMenuList.addCommand(get_exitCommand5());
            mainMenuList.setCommandListener(this);
            // No entry starts pre-marked. An IMPLICIT list fires SELECT_COMMAND with the entry
            // under the cursor.
            mainMenuList.setSelectedFlags(new boolean[] {false, false, false, false, false, false, false, false });
        }
        return mainMenuList;
    }
    private Form mainForm;
    private Spacer topSpacer;
    private Command exitMainCommand;
    private Command menuCommand;
    private Command backMenuCommand;
    private Ticker mainTicker;
    
    /**
     * Returns an initiliazed instance of mainTicker component.
     * @return the initialized component instance
     */
    public Ticker get_ticker1() {
        if (mainTicker == null) {
            // The ticker starts with this text. refreshMainForm replaces it with
            // stores.authStore.entry.value.
            mainTicker = new Ticker("Cellular Authentication Token Security, Example Works (c) All Rights Reserved");
        }
        return mainTicker;
    }
    private StringItem siteLabel;
    private StringItem defineSecretLabel;
    private Spacer spacer2;
    private TextField definePasswordField;
    private TextField retypeDefinePasswordField;
    private Command screenCommand;
    private StringItem otpLabel;
    private Command helpCommand;
    private Font boldLargeFont;
    private Form passwordLoginForm;
    private TextField loginPasswordField;
    private Command exitLoginCommand;
    private Command loginOkCommand;
    private Command exitMenuCommand;
    private SplashScreen splashScreen;
    private Command okCommand;
    private Form siteDetailsForm;
    private Command backDetailsCommand;
    private Command saveSiteCommand;
    private TextField siteNameField;
    private TextField userIdField;
    private TextField secretDataField;
    private ChoiceGroup passwordTypeChoice;
    private Form messagesForm;
    private StringItem messagesLabel;
    private ChoiceGroup messagesChoice;
    private Command exitMessagesCommand;
    private Command screenMessagesCommand;
    private Command screenMessagesCommand2;
    private Command getMessagesCommand;
    private Form addFromInternetForm;
    private Command backAddCommand;
    private Command addSiteCommand;
    private TextField siteKeyField;
    private TextField siteUrlField;
    private StringItem addStatusLabel;
    private Alert errorAlert;
    private Command backAlertCommand;
    private Form okCancelForm;
    private Command cancelCommand;
    private Command confirmOkCommand;
    private StringItem confirmLabel;
    private Form aboutForm;
    private Command backAboutCommand;
    private ImageItem catIconItem;
    private StringItem aboutLabel;
    private Form updateSiteForm;
    private Command cancelUpdateCommand;
    private Command saveUpdateCommand;
    private TextField updSiteNameField;
    private TextField updUserIdField;
    private TextField updSecretField;
    private TextField updRetypeSecretField;
    private ChoiceGroup updPasswordTypeChoice;
    private Form searchForm;
    private Command backSearchCommand;
    private Command backSearchFormCommand;
    private TextField searchField;
    private ChoiceGroup searchResultsChoice;
    private Command searchCommand;
    private Spacer spacer3;
    private StringItem openSearchLabel;
    private Command screenSearchCommand;
    private Command screenSearchCommand2;
    private List advancedMenuList;
    private Command backAdvancedCommand;
    private List sitesList;
    private Command backSitesCommand;
    private Command selectSiteCommand;
    private Spacer spacer4;
    private Form changePasswordForm;
    private Command backChangePasswordCommand;
    private Command okChangePasswordCommand;
    private TextField newPasswordField;
    private TextField retypeNewPasswordField;
    private StringItem selectSiteLabel;
    private Command okGoToListCommand;
    private Command goToListSitesCommand;
    private List servicesUrlList;
    private Command backServicesCommand;
    private StringItem changeSiteLabel;
    private Command changeSiteCommand;
    private Gauge progressGauge;
    private Spacer spacer5;
    private StringItem currentTimeLabel;
    
    /**
     * Returns an initiliazed instance of mainForm component.
     * @return the initialized component instance
     */
    public Form get_formMain() {
        if (mainForm == null) {
            // Item positions matter: 0 spacer, 1 site label, 2 code label, 3 time label, 4 spacer,
            // 5 gauge and 6 the "Change Site..." button, which refreshMainForm removes by index 6.
            mainForm = new Form("CAT Security", new Item[] { get_spacer1(),
            get_stringSite(), get_stringOTP(),
            get_stringCurrentTime(), get_spacer3(), get_gaugeCurrentTime(),
            get_stringOpenSearchSite1() });
            mainForm.addCommand(get_exitCommand3());
            mainForm.addCommand(get_okCommand3());
            mainForm.setCommandListener(this);
            mainForm.setTicker(get_ticker1());
            // Only on first creation, the displayed site is set to store entry 0 and the timer
            // started. With no readable entry, the site label reads "Error loading." and no timer
            // starts.
            try {
                siteLabel.setText("Initializing....");
                currentSite = stores.siteStore.getEntry(0);
                startRefreshTimer();
            } catch(Exception me) {
                siteLabel.setText("Error loading.");
            }
            
            // Clears the placeholder digits set by get_stringOTP until the timer writes the first
            // code.
            otpLabel.setText("");
            
        }
        return mainForm;
    }
    
    /**
     * Returns an initiliazed instance of topSpacer component.
     * @return the initialized component instance
     */
    public Spacer get_spacer1() {
        if (topSpacer == null) {
            // A 1000-pixel-wide, 1-pixel-high spacer forces the items after it onto a new row.
            topSpacer = new Spacer(1000, 1);
        }
        return topSpacer;
    }
    
    /**
     * Returns an initiliazed instance of exitMainCommand component.
     * @return the initialized component instance
     */
    public Command get_exitCommand3() {
        if (exitMainCommand == null) {
            exitMainCommand = new Command("Exit", Command.EXIT, 1);
        }
        return exitMainCommand;
    }
    
    /**
     * Returns an initiliazed instance of menuCommand component.
     * @return the initialized component instance
     */
    public Command get_okCommand3() {
        if (menuCommand == null) {
            menuCommand = new Command("Menu", Command.OK, 1);
        }
        return menuCommand;
    }
    
    /**
     * Returns an initiliazed instance of backMenuCommand component.
     * @return the initialized component instance
     */
    public Command get_backCommand1() {
        if (backMenuCommand == null) {
            backMenuCommand = new Command("Back", Command.BACK, 1);
        }
        return backMenuCommand;
    }
    
    /**
     * Returns an initiliazed instance of siteLabel component.
     * @return the initialized component instance
     */
    public StringItem get_stringSite() {
        if (siteLabel == null) {
            siteLabel = new StringItem(null, " Example Works");
            // The layout centers the label and ends the row after it. The timer overwrites the
            // initial text with "name,id" of the current site.
            siteLabel.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2);
        }
        return siteLabel;
    }
    
    
    
    /**
     * Returns an initiliazed instance of defineSecretLabel component.
     * @return the initialized component instance
     */
    public StringItem get_stringItem1() {
        if (defineSecretLabel == null) {
            defineSecretLabel = new StringItem("Define a Password to protect your CAT", ":");
        }
        return defineSecretLabel;
    }
    
    /**
     * Returns an initiliazed instance of spacer2 component.
     * @return the initialized component instance
     */
    public Spacer get_spacer2() {
        if (spacer2 == null) {
            spacer2 = new Spacer(1000, 1);
        }
        return spacer2;
    }
    
    /**
     * Returns an initiliazed instance of definePasswordField component.
     * @return the initialized component instance
     */
    public TextField get_textPW() {
        if (definePasswordField == null) {
            definePasswordField = new TextField("Define CAT Password: ", null, 50, TextField.ANY | TextField.PASSWORD);
        }
        return definePasswordField;
    }
    
    /**
     * Returns an initiliazed instance of retypeDefinePasswordField component.
     * @return the initialized component instance
     */
    public TextField get_textRetypePW() {
        if (retypeDefinePasswordField == null) {
            retypeDefinePasswordField = new TextField("Retype CAT Password:", null, 50, TextField.ANY | TextField.PASSWORD);
        }
        return retypeDefinePasswordField;
    }
    
    /**
     * Returns an initiliazed instance of screenCommand component.
     * @return the initialized component instance
     */
    public Command get_screenCommand1() {
        if (screenCommand == null) {
            screenCommand = new Command("Screen", Command.SCREEN, 1);
        }
        return screenCommand;
    }
    
    /**
     * Returns an initiliazed instance of otpLabel component.
     * @return the initialized component instance
     */
    public StringItem get_stringOTP() {
        if (otpLabel == null) {
            // The initial digits are a placeholder. get_formMain clears them, and the timer writes
            // "OTP: " plus the generated code every 5 seconds.
            otpLabel = new StringItem(null, "123456");
            otpLabel.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2);
            otpLabel.setFont(get_fontBoldLarge());
        }
        return otpLabel;
    }
    
    /**
     * Returns an initiliazed instance of helpCommand component.
     * @return the initialized component instance
     */
    public Command get_helpCommand1() {
        if (helpCommand == null) {
            helpCommand = new Command("Help", Command.HELP, 1);
        }
        return helpCommand;
    }
    
    /**
     * Returns an initiliazed instance of boldLargeFont component.
     * @return the initialized component instance
     */
    public Font get_fontBoldLarge() {
        if (boldLargeFont == null) {
            boldLargeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        }
        return boldLargeFont;
    }
    
    /**
     * Returns an initiliazed instance of passwordLoginForm component.
     * @return the initialized component instance
     */
    public Form get_formLogin() {
        if (passwordLoginForm == null) {
            passwordLoginForm = new Form("CAT Login", new Item[] { get_spacer4(), get_textLoginPassword() });
            passwordLoginForm.addCommand(get_exitCommand4());
            passwordLoginForm.addCommand(get_okCommand4());
            passwordLoginForm.setCommandListener(this);
        }
        return passwordLoginForm;
    }
    
    /**
     * Returns an initiliazed instance of loginPasswordField component.
     * @return the initialized component instance
     */
    public TextField get_textLoginPassword() {
        if (loginPasswordField == null) {
            loginPasswordField = new TextField("Enter CAT Password", null, 50, TextField.ANY | TextField.PASSWORD);
        }
        return loginPasswordField;
    }
    
    /**
     * Returns an initiliazed instance of exitLoginCommand component.
     * @return the initialized component instance
     */
    public Command get_exitCommand4() {
        if (exitLoginCommand == null) {
            exitLoginCommand = new Command("Exit", Command.EXIT, 1);
        }
        return exitLoginCommand;
    }
    
    /**
     * Returns an initiliazed instance of loginOkCommand component.
     * @return the initialized component instance
     */
    public Command get_okCommand4() {
        if (loginOkCommand == null) {
            loginOkCommand = new Command("Login", Command.OK, 1);
        }
        return loginOkCommand;
    }
    
    /**
     * Returns an initiliazed instance of exitMenuCommand component.
     * @return the initialized component instance
     */
    public Command get_exitCommand5() {
        if (exitMenuCommand == null) {
            exitMenuCommand = new Command("Exit", Command.EXIT, 1);
        }
        return exitMenuCommand;
    }
    
    /**
     * Returns an initiliazed instance of okCommand component.
     * @return the initialized component instance
     */
    public Command get_okCommand5() {
        if (okCommand == null) {
            okCommand = new Command("Ok", Command.OK, 1);
        }
        return okCommand;
    }
    
    /**
     * Returns an initiliazed instance of splashScreen component.
     * @return the initialized component instance
     */
    public SplashScreen get_splashScreen1() {
        if (splashScreen == null) {
            splashScreen = new SplashScreen(getDisplay());
            splashScreen.setCommandListener(this);
            splashScreen.setTitle("CAT Security");
            splashScreen.setImage(get_CATIcnS());
            // The splash stays up for 2000 ms unless the user dismisses it. Its dismiss command is
            // handled in the splash branch of commandAction.
            splashScreen.delayMillis = 2000;
        }
        return splashScreen;
    }
    
    /**
     * Returns an initiliazed instance of siteDetailsForm component.
     * @return the initialized component instance
     */
    public Form get_siteDetails() {
        if (siteDetailsForm == null) {
            siteDetailsForm = new Form("Site Details", new Item[] { get_textSiteName(), get_textUserID(), get_textSecretData(), get_choicePasswordType() });
            siteDetailsForm.addCommand(get_backCommand2());
            siteDetailsForm.addCommand(get_okCommand6());
            siteDetailsForm.setCommandListener(this);
        }
        return siteDetailsForm;
    }
    
    /**
     * Returns an initiliazed instance of backDetailsCommand component.
     * @return the initialized component instance
     */
    public Command get_backCommand2() {
        if (backDetailsCommand == null) {
            backDetailsCommand = new Command("Back", Command.BACK, 1);
        }
        return backDetailsCommand;
    }
    
    /**
     * Returns an initiliazed instance of saveSiteCommand component.
     * @return the initialized component instance
     */
    public Command get_okCommand6() {
        if (saveSiteCommand == null) {
            saveSiteCommand = new Command("Save", Command.OK, 1);
        }
        return saveSiteCommand;
    }
    
    /**
     * Returns an initiliazed instance of siteNameField component.
     * @return the initialized component instance
     */
    public TextField get_textSiteName() {
        if (siteNameField == null) {
            siteNameField = new TextField("Site name:", null, 20, TextField.ANY);
        }
        return siteNameField;
    }
    
    /**
     * Returns an initiliazed instance of userIdField component.
     * @return the initialized component instance
     */
    public TextField get_textUserID() {
        if (userIdField == null) {
            userIdField = new TextField("User ID (Optional):", null, 20, TextField.ANY);
        }
        return userIdField;
    }
    
    /**
     * Returns an initiliazed instance of secretDataField component.
     * @return the initialized component instance
     */
    public TextField get_textSecretData() {
        if (secretDataField == null) {
            secretDataField = new TextField("Secret Data:", null, 20, TextField.ANY );
        }
        return secretDataField;
    }
    
    /**
     * Returns an initiliazed instance of passwordTypeChoice component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_choicePasswordType() {
        if (passwordTypeChoice == null) {
            // The positions 0 "OTP", 1 "Fixed" and 2 "OTP Num" are stored as the site's kind, and
            // are read back by the update form.
            passwordTypeChoice = new ChoiceGroup("Password type:", Choice.EXCLUSIVE,
                    new String[] {"OTP","Fixed","OTP Num" }, new Image[] {null,null,null });
            passwordTypeChoice.setSelectedFlags(new boolean[] {false, false, false });
        }
        return passwordTypeChoice;
    }
    
    /**
     * Returns an initiliazed instance of messagesForm component.
     * @return the initialized component instance
     */
    public Form get_MyMessages() {
        if (messagesForm == null) {
            messagesForm = new Form("My Messages", new Item[] { get_stringMessages(), get_choiceMyMessages() });
            messagesForm.addCommand(get_exitCommand6());
            messagesForm.addCommand(get_screenCommand2());
            messagesForm.addCommand(get_screenCommand3());
            messagesForm.addCommand(get_itemGetMessages());
            messagesForm.setCommandListener(this);
        }
        return messagesForm;
    }
    
    /**
     * Returns an initiliazed instance of messagesLabel component.
     * @return the initialized component instance
     */
    public StringItem get_stringMessages() {
        if (messagesLabel == null) {
            messagesLabel = new StringItem(null, "No Messages");
        }
        return messagesLabel;
    }
    
    /**
     * Returns an initiliazed instance of messagesChoice component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_choiceMyMessages() {
        if (messagesChoice == null) {
            // Starts empty. The messages reply is shown in messagesLabel instead.
            messagesChoice = new ChoiceGroup(null, Choice.MULTIPLE,
            new String[] {},
            new Image[] {});
            messagesChoice.setSelectedFlags(new boolean[] {});
        }
        return messagesChoice;
    }
    
    /**
     * Returns an initiliazed instance of exitMessagesCommand component.
     * @return the initialized component instance
     */
    public Command get_exitCommand6() {
        if (exitMessagesCommand == null) {
            exitMessagesCommand = new Command("Exit", Command.EXIT, 1);
        }
        return exitMessagesCommand;
    }
    
    /**
     * Returns an initiliazed instance of screenMessagesCommand component.
     * @return the initialized component instance
     */
    public Command get_screenCommand2() {
        if (screenMessagesCommand == null) {
            screenMessagesCommand = new Command("Screen", Command.SCREEN, 1);
        }
        return screenMessagesCommand;
    }
    
    /**
     * Returns an initiliazed instance of screenMessagesCommand2 component.
     * @return the initialized component instance
     */
    public Command get_screenCommand3() {
        if (screenMessagesCommand2 == null) {
            screenMessagesCommand2 = new Command("Screen", Command.SCREEN, 1);
        }
        return screenMessagesCommand2;
    }
    
    /**
     * Returns an initiliazed instance of getMessagesCommand component.
     * @return the initialized component instance
     */
    public Command get_itemGetMessages() {
        if (getMessagesCommand == null) {
            // An ITEM-type command that triggers the messages request in the messages branch.
            getMessagesCommand = new Command("Get Messages", Command.ITEM, 1);
        }
        return getMessagesCommand;
    }
    
    /**
     * Returns an initiliazed instance of addFromInternetForm component.
     * @return the initialized component instance
     */
    public Form get_formAddSiteFromInternet() {
        if (addFromInternetForm == null) {
            // The URL field can be typed or filled from the services list through the "Select
            // Site..." button that follows it.
            addFromInternetForm = new Form("Add From Internet", new Item[] { get_textUniqIDCode(), get_spacer5(), get_textSiteURLForIDDetails(), get_buttonSelectURL(), get_stringMessage1() });
            addFromInternetForm.addCommand(get_backCommand3());
            addFromInternetForm.addCommand(get_okCommand7());
            addFromInternetForm.setCommandListener(this);
        }
        return addFromInternetForm;
    }
    
    /**
     * Returns an initiliazed instance of backAddCommand component.
     * @return the initialized component instance
     */
    public Command get_backCommand3() {
        if (backAddCommand == null) {
            backAddCommand = new Command("Back", Command.BACK, 1);
        }
        return backAddCommand;
    }
    
    /**
     * Returns an initiliazed instance of addSiteCommand component.
     * @return the initialized component instance
     */
    public Command get_okCommand7() {
        if (addSiteCommand == null) {
            addSiteCommand = new Command("Add site", Command.OK, 1);
        }
        return addSiteCommand;
    }
    
    /**
     * Returns an initiliazed instance of siteKeyField component.
     * @return the initialized component instance
     */
    public TextField get_textUniqIDCode() {
        if (siteKeyField == null) {
            siteKeyField = new TextField("your Site Key: ", null, 30, TextField.ANY);
        }
        return siteKeyField;
    }
    
    /**
     * Returns an initiliazed instance of siteUrlField component.
     * @return the initialized component instance
     */
    public TextField get_textSiteURLForIDDetails() {
        if (siteUrlField == null) {
            siteUrlField = new TextField("Site URL:", "", 150, TextField.ANY);
        }
        return siteUrlField;
    }
    
    /**
     * Returns an initiliazed instance of addStatusLabel component.
     * @return the initialized component instance
     */
    public StringItem get_stringMessage1() {
        if (addStatusLabel == null) {
            // The initial text is a single space. Status and error text from requests go here.
            addStatusLabel = new StringItem(null, " ");
        }
        return addStatusLabel;
    }
    
    /**
     * Returns an initiliazed instance of errorAlert component.
     * @return the initialized component instance
     */
    public Alert get_alert1() {
        if (errorAlert == null) {
            // The single alert is used for errors, waits and success notices alike. Callers change
            // its title and text after showing it.
            errorAlert = new Alert("CAT Error", "Oooppps", null, AlertType.ERROR);
            errorAlert.addCommand(get_backCommand4());
            errorAlert.setCommandListener(this);
            // With a FOREVER timeout the alert never closes by itself, so the only way off it is
            // Back, which returns to currentScreen.
            errorAlert.setTimeout(Alert.FOREVER);
        }
        return errorAlert;
    }
    
    /**
     * Returns an initiliazed instance of backAlertCommand component.
     * @return the initialized component instance
     */
    public Command get_backCommand4() {
        if (backAlertCommand == null) {
            backAlertCommand = new Command("Back", Command.BACK, 1);
        }
        return backAlertCommand;
    }
    
    
    
    /**
     * Returns an initiliazed instance of okCancelForm component.
     * @return the initialized component instance
     */
    public Form get_formOKCancel() {
        if (okCancelForm == null) {
            okCancelForm = new Form("Select OK to continue", new Item[] { get_stringOKCancel() });
            okCancelForm.addCommand(get_cancelCommand1());
            okCancelForm.addCommand(get_okCommand8());
            okCancelForm.setCommandListener(this);
        }
        return okCancelForm;
    }
    
    /**
     * Returns an initiliazed instance of cancelCommand component.
     * @return the initialized component instance
     */
    public Command get_cancelCommand1() {
        if (cancelCommand == null) {
            cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        }
        return cancelCommand;
    }
    
    /**
     * Returns an initiliazed instance of confirmOkCommand component.
     * @return the initialized component instance
     */
    public Command get_okCommand8() {
        if (confirmOkCommand == null) {
            confirmOkCommand = new Command("Ok", Command.OK, 1);
        }
        return confirmOkCommand;
    }
    
    /**
     * Returns an initiliazed instance of confirmLabel component.
     * @return the initialized component instance
     */
    public StringItem get_stringOKCancel() {
        if (confirmLabel == null) {
            // The label text is fixed. The delete handler writes the site-specific prompt into the
            // item label instead.
            confirmLabel = new StringItem("\nYou are about to...  Please select OK to continus or Cancel to return.", "");
        }
        return confirmLabel;
    }
    
    /**
     * Returns an initiliazed instance of aboutForm component.
     * @return the initialized component instance
     */
    public Form get_formAbout() {
        if (aboutForm == null) {
            aboutForm = new Form("About CAT", new Item[] { get_imageItem1(), get_stringItem2() });
            aboutForm.addCommand(get_backCommand5());
            aboutForm.setCommandListener(this);
        }
        return aboutForm;
    }
    
    /**
     * Returns an initiliazed instance of backAboutCommand component.
     * @return the initialized component instance
     */
    public Command get_backCommand5() {
        if (backAboutCommand == null) {
            backAboutCommand = new Command("Back", Command.BACK, 1);
        }
        return backAboutCommand;
    }
    
    /**
     * Returns an initiliazed instance of catIconItem component.
     * @return the initialized component instance
     */
    public ImageItem get_imageItem1() {
        if (catIconItem == null) {
            catIconItem = new ImageItem("", get_CATIcnS(), ImageItem.LAYOUT_DEFAULT, null);
        }
        return catIconItem;
    }
    
    /**
     * Returns an initiliazed instance of aboutLabel component.
     * @return the initialized component instance
     */
    public StringItem get_stringItem2() {
        if (aboutLabel == null) {
            aboutLabel = new StringItem("Cellular Authentication Tken", "\nThe CAT is a TFA OTP Strong Authentication software token developed by Example Works (c) All rights Reserved.\n\nwww.exampleworks.example\nsupport@exampleworks.example");
        }
        return aboutLabel;
    }
    
    /**
     * Returns an initiliazed instance of updateSiteForm component.
     * @return the initialized component instance
     */
    public Form get_formUpdateSite() {
        if (updateSiteForm == null) {
            updateSiteForm = new Form("Update Site", new Item[] { get_textUpdSiteName(), get_textUpdUserID(), get_textUpdSecretData(), get_textUpdRetypeSD(), get_choiceUpdPasswordType() });
            updateSiteForm.addCommand(get_cancelCommand2());
            updateSiteForm.addCommand(get_okCommand9());
            updateSiteForm.setCommandListener(this);
        }
        return updateSiteForm;
    }
    
    /**
     * Returns an initiliazed instance of cancelUpdateCommand component.
     * @return the initialized component instance
     */
    public Command get_cancelCommand2() {
        if (cancelUpdateCommand == null) {
            cancelUpdateCommand = new Command("Cancel", Command.CANCEL, 1);
        }
        return cancelUpdateCommand;
    }
    
    /**
     * Returns an initiliazed instance of saveUpdateCommand component.
     * @return the initialized component instance
     */
    public Command get_okCommand9() {
        if (saveUpdateCommand == null) {
            saveUpdateCommand = new Command("Save", Command.OK, 1);
        }
        return saveUpdateCommand;
    }
    
    /**
     * Returns an initiliazed instance of updSiteNameField component.
     * @return the initialized component instance
     */
    public TextField get_textUpdSiteName() {
        if (updSiteNameField == null) {
            updSiteNameField = new TextField("Site Name:", null, 30, TextField.ANY);
        }
        return updSiteNameField;
    }
    
    /**
     * Returns an initiliazed instance of updUserIdField component.
     * @return the initialized component instance
     */
    public TextField get_textUpdUserID() {
        if (updUserIdField == null) {
            updUserIdField = new TextField("User ID (Optional):", null, 30, TextField.ANY);
        }
        return updUserIdField;
    }
    
    /**
     * Returns an initiliazed instance of updSecretField component.
     * @return the initialized component instance
     */
    public TextField get_textUpdSecretData() {
        // The secret fields here are masked, unlike the unmasked secret field on the manual-add
        // form.
        if (updSecretField == null) {
            updSecretField = new TextField("Secret Data:", null, 50, TextField.ANY | TextField.PASSWORD);
        }
        return updSecretField;
    }
    
    /**
     * Returns an initiliazed instance of updRetypeSecretField component.
     * @return the initialized component instance
     */
    public TextField get_textUpdRetypeSD() {
        if (updRetypeSecretField == null) {
            updRetypeSecretField = new TextField("Reenter:", null, 120, TextField.ANY | TextField.PASSWORD);
        }
        return updRetypeSecretField;
    }
    
    /**
     * Returns an initiliazed instance of updPasswordTypeChoice component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_choiceUpdPasswordType() {
        if (updPasswordTypeChoice == null) {
            updPasswordTypeChoice = new ChoiceGroup("Password Type:", Choice.EXCLUSIVE,
                    new String[] {"OTP","Fixed","OTP Num" }, new Image[] {null,null,null });
            updPasswordTypeChoice.setSelectedFlags(new boolean[] {false, false, false });
        }
        return updPasswordTypeChoice;
    }
    
    /**
     * Returns an initiliazed instance of searchForm component.
     * @return the initialized component instance
     */
    public Form get_formSearchSite() {
        if (searchForm == null) {
            searchForm = new Form("Search Site", new Item[] { get_textSearchFor(), get_choiceSearchList() });
            searchForm.addCommand(get_backCommand7());
            searchForm.addCommand(get_okCommand10());
            searchForm.setCommandListener(this);
            // selecting a search result makes it the current site
            searchForm.setItemStateListener(new ItemStateListener() {
                public void itemStateChanged(Item item) {
                    if (item instanceof ChoiceGroup) {
                        ChoiceGroup cg = (ChoiceGroup)item;
                        if (cg == searchResultsChoice){
                            // With a MULTIPLE choice, several flags may be set. The loop keeps the
                            // highest checked index, so checking rows 1 and 3 selects row 3.
                            int selected = -1;
                            boolean[] results = new boolean[cg.size()];
                            cg.getSelectedFlags(results);
                            for (int j = 0; j < cg.size(); j++){
                                if (results[j]) {
                                    selected = j;
                                }
                            }
                            
                            if (selected < 0)
                                return;
                            
                            ServiceInfo findSite;
                            try{
                                // The row index maps into filteredSites, and the store is then
                                // searched by name alone. Two sites with the same name but
                                // different user ids therefore resolve to whichever entry
                                // findEntry returns.
                                findSite = (ServiceInfo)filteredSites.
                                        elementAt(selected);
                                currentSite = stores.siteStore.findEntry(findSite.name);
                            }
                            catch(Exception res){
                                // If the lookup fails, the current site and the timer are left
                                // untouched.
                                return;
                            }
                            
                            startRefreshTimer();
                            
                            String siteName = currentSite.name;
                            // The label shows "name,id", or just the name when the id is null.
                            if (currentSite.id != null)
                                siteName = siteName + "," + currentSite.id;
                            siteLabel.setText(siteName);
                            getDisplay().setCurrent(get_formMain());
                        }
                    }
                }
            });
        }
        return searchForm;
    }
    
    /**
     * Returns an initiliazed instance of backSearchCommand component.
     * @return the initialized component instance
     */
    public Command get_backCommand6() {
        if (backSearchCommand == null) {
            backSearchCommand = new Command("Back", Command.BACK, 1);
        }
        return backSearchCommand;
    }
    
    /**
     * Returns an initiliazed instance of backSearchFormCommand component.
     * @return the initialized component instance
     */
    public Command get_backCommand7() {
        if (backSearchFormCommand == null) {
            backSearchFormCommand = new Command("Back", Command.BACK, 1);
        }
        return backSearchFormCommand;
    }
    
    /**
     * Returns an initiliazed instance of searchField component.
     * @return the initialized component instance
     */
    public TextField get_textSearchFor() {
        if (searchField == null) {
            searchField = new TextField("Search for:", null, 30, TextField.ANY);
        }
        return searchField;
    }
    
    /**
     * Returns an initiliazed instance of searchResultsChoice component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_choiceSearchList() {
        if (searchResultsChoice == null) {
            // MULTIPLE mode shows check boxes, and checking any row fires the item state listener
            // above. filterSites unchecks all rows each time it rebuilds the list.
            searchResultsChoice = new ChoiceGroup("Select:", Choice.MULTIPLE,
            new String[] {},
            new Image[] {});
            searchResultsChoice.setSelectedFlags(new boolean[] {});
        }
        return searchResultsChoice;
    }
    
    /**
     * Returns an initiliazed instance of searchCommand component.
     * @return the initialized component instance
     */
    public Command get_okCommand10() {
        if (searchCommand == null) {
            searchCommand = new Command("Search", Command.OK, 1);
        }
        return searchCommand;
    }
    
    /**
     * Returns an initiliazed instance of spacer3 component.
     * @return the initialized component instance
     */
    public Spacer get_spacer3() {
        if (spacer3 == null) {
            spacer3 = new Spacer(1000, 1);
        }
        return spacer3;
    }
    
    /**
     * Returns an initiliazed instance of openSearchLabel component.
     * @return the initialized component instance
     */
    public StringItem get_stringOpenSearchSite() {
        if (openSearchLabel == null) {
            openSearchLabel = new StringItem("", "Choose Site...", Item.BUTTON);
            openSearchLabel.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_2);
        }
        return openSearchLabel;
    }
    
    /**
     * Returns an initiliazed instance of screenSearchCommand component.
     * @return the initialized component instance
     */
    public Command get_screenCommand4() {
        if (screenSearchCommand == null) {
            screenSearchCommand = new Command("Screen", Command.SCREEN, 1);
        }
        return screenSearchCommand;
    }
    
    /**
     * Returns an initiliazed instance of screenSearchCommand2 component.
     * @return the initialized component instance
     */
    public Command get_screenCommand5() {
        if (screenSearchCommand2 == null) {
            screenSearchCommand2 = new Command("Screen", Command.SCREEN, 1);
        }
        return screenSearchCommand2;
    }
    
    /**
     * Returns an initiliazed instance of advancedMenuList component.
     * @return the initialized component instance
     */
    public List get_listAdvancedMenu() {
        if (advancedMenuList == null) {
            advancedMenuList = new List("Advanced Menu", Choice.IMPLICIT,
                    new String[] {"Change CAT Password"},
                    new Image[] {null });
            advancedMenuList.addCommand(get_backCommand8());
            advancedMenuList.setCommandListener(this);
            advancedMenuList.setSelectedFlags(new boolean[] {false });
        }
        return advancedMenuList;
    }
    
    /**
     * Returns an initiliazed instance of backAdvancedCommand component.
     * @return the initialized component instance
     */
    public Command get_backCommand8() {
        if (backAdvancedCommand == null) {
            backAdvancedCommand = new Command("Back", Command.BACK, 1);
        }
        return backAdvancedCommand;
    }
    
    /**
     * Returns an initiliazed instance of sitesList component.
     * @return the initialized component instance
     */
    public List get_listSitesAction() {
        if (sitesList == null) {
            // The initial title is replaced with "Update Site" or "Delete Site" each time the menu
            // opens this list.
            sitesList = new List("Delete Site", Choice.IMPLICIT,
            new String[] {},
            new Image[] {});
            sitesList.addCommand(get_backCommand9());
            sitesList.addCommand(get_okCommand11());
            sitesList.setCommandListener(this);
            sitesList.setSelectedFlags(new boolean[] {});
        }
        return sitesList;
    }
    
    /**
     * Returns an initiliazed instance of backSitesCommand component.
     * @return the initialized component instance
     */
    public Command get_backCommand9() {
        if (backSitesCommand == null) {
            backSitesCommand = new Command("Back", Command.BACK, 1);
        }
        return backSitesCommand;
    }
    
    /**
     * Returns an initiliazed instance of selectSiteCommand component.
     * @return the initialized component instance
     */
    public Command get_okCommand11() {
        if (selectSiteCommand == null) {
            selectSiteCommand = new Command("Select", Command.OK, 1);
        }
        return selectSiteCommand;
    }
    
    /**
     * Returns an initiliazed instance of spacer4 component.
     * @return the initialized component instance
     */
    public Spacer get_spacer4() {
        if (spacer4 == null) {
            spacer4 = new Spacer(1000, 1);
        }
        return spacer4;
    }
    
    /**
     * Returns an initiliazed instance of changePasswordForm component.
     * @return the initialized component instance
     */
    public Form get_formChangePassword() {
        if (changePasswordForm == null) {
            changePasswordForm = new Form("Change CAT Password", new Item[] { get_textNewPassword(), get_textNewPasswordRetype() });
            changePasswordForm.addCommand(get_backChangePassword());
            changePasswordForm.addCommand(get_okChangePassword());
            changePasswordForm.setCommandListener(this);
        }
        return changePasswordForm;
    }
    
    /**
     * Returns an initiliazed instance of backChangePasswordCommand component.
     * @return the initialized component instance
     */
    public Command get_backChangePassword() {
        if (backChangePasswordCommand == null) {
            backChangePasswordCommand = new Command("Back", Command.BACK, 1);
        }
        return backChangePasswordCommand;
    }
    
    /**
     * Returns an initiliazed instance of okChangePasswordCommand component.
     * @return the initialized component instance
     */
    public Command get_okChangePassword() {
        if (okChangePasswordCommand == null) {
            okChangePasswordCommand = new Command("Ok", Command.OK, 1);
        }
        return okChangePasswordCommand;
    }
    
    /**
     * Returns an initiliazed instance of newPasswordField component.
     * @return the initialized component instance
     */
    public TextField get_textNewPassword() {
        if (newPasswordField == null) {
            newPasswordField = new TextField("NewCAT Password", null, 20, TextField.ANY | TextField.PASSWORD);
        }
        return newPasswordField;
    }
    
    /**
     * Returns an initiliazed instance of retypeNewPasswordField component.
     * @return the initialized component instance
     */
    public TextField get_textNewPasswordRetype() {
        if (retypeNewPasswordField == null) {
            retypeNewPasswordField = new TextField("Retype CAT Password", null, 20, TextField.ANY | TextField.PASSWORD);
        }
        return retypeNewPasswordField;
    }
    
    /**
     * Returns an initiliazed instance of selectSiteLabel component.
     * @return the initialized component instance
     */
    public StringItem get_buttonSelectURL() {
        if (selectSiteLabel == null) {
            selectSiteLabel = new StringItem(" ", "Select Site...", Item.BUTTON);
            // The same ITEM command is added and made the default, so pressing the button opens
            // the services list directly.
            selectSiteLabel.addCommand(get_itemGoToListSitesAction());
            selectSiteLabel.setItemCommandListener(this);
            selectSiteLabel.setLayout(Item.LAYOUT_RIGHT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_2);
            selectSiteLabel.setDefaultCommand(get_itemGoToListSitesAction());
        }
        return selectSiteLabel;
    }
    
    /**
     * Returns an initiliazed instance of okGoToListCommand component.
     * @return the initialized component instance
     */
    public Command get_okGotToListSitesAction() {
        if (okGoToListCommand == null) {
            okGoToListCommand = new Command("Command", Command.OK, 1);
        }
        return okGoToListCommand;
    }
    
    /**
     * Returns an initiliazed instance of goToListSitesCommand component.
     * @return the initialized component instance
     */
    public Command get_itemGoToListSitesAction() {
        if (goToListSitesCommand == null) {
            goToListSitesCommand = new Command("Item", Command.ITEM, 1);
        }
        return goToListSitesCommand;
    }
    
    /**
     * Returns an initiliazed instance of servicesUrlList component.
     * @return the initialized component instance
     */
    public List get_listServicesURLs() {
        if (servicesUrlList == null) {
            servicesUrlList = new List("Select Site", Choice.IMPLICIT,
            new String[] {},
            new Image[] {});
            servicesUrlList.addCommand(get_backCommand10());
            servicesUrlList.setCommandListener(this);
            servicesUrlList.setSelectedFlags(new boolean[] {});
        }
        return servicesUrlList;
    }
    
    /**
     * Returns an initiliazed instance of backServicesCommand component.
     * @return the initialized component instance
     */
    public Command get_backCommand10() {
        if (backServicesCommand == null) {
            backServicesCommand = new Command("Back", Command.BACK, 1);
        }
        return backServicesCommand;
    }
    
    /**
     * Returns an initiliazed instance of changeSiteLabel component.
     * @return the initialized component instance
     */
    public StringItem get_stringOpenSearchSite1() {
        if (changeSiteLabel == null) {
            // This button is item 6 of the main form. refreshMainForm removes or appends it
            // depending on how many sites exist.
            changeSiteLabel = new StringItem(" ", "Change Site...", Item.BUTTON);
            changeSiteLabel.addCommand(get_cmdOpenSearchSite());
            changeSiteLabel.setItemCommandListener(this);
            changeSiteLabel.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_2);
            changeSiteLabel.setDefaultCommand(get_cmdOpenSearchSite());
        }
        return changeSiteLabel;
    }
    
    /**
     * Returns an initiliazed instance of changeSiteCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdOpenSearchSite() {
        if (changeSiteCommand == null) {
            changeSiteCommand = new Command("Item", Command.ITEM, 1);
        }
        return changeSiteCommand;
    }
    
    
    /**
     * Returns an initiliazed instance of progressGauge component.
     * @return the initialized component instance
     */
    public Gauge get_gaugeCurrentTime() {
        if (progressGauge == null) {
            // Maximum 60 with a non-interactive gauge: the timer sets it to the wall-clock second,
            // from 0 to 59.
            progressGauge = new Gauge("", false, 60, 0);
        }
        return progressGauge;
    }
    
    /**
     * Returns an initiliazed instance of spacer5 component.
     * @return the initialized component instance
     */
    public Spacer get_spacer5() {
        if (spacer5 == null) {
            spacer5 = new Spacer(1000, 1);
        }
        return spacer5;
    }
    
    /**
     * Returns an initiliazed instance of currentTimeLabel component.
     * @return the initialized component instance
     */
    public StringItem get_stringCurrentTime() {
        if (currentTimeLabel == null) {
            // Created empty. Nothing in this class writes text to it.
            currentTimeLabel = new StringItem(null, null);
        }
        return currentTimeLabel;
    }
    
    /**
     * Called when MIDlet is started.
     */
    public void startApp() {
        
    }
    
    /**
     * Called when MIDlet is paused; the MIDlet is destroyed instead.
     */
    public void pauseApp() {
        // Pausing ends the app instead. The stores are not closed here, unlike in destroyApp.
        this.notifyDestroyed();
        
        
    }
    
    /**
     * Called to exit the MIDlet.
     */
    public void exitApp() {
        this.notifyDestroyed();
    }
    
    /**
     * Stops the MIDlet by notifying that it is destroyed.
     */
    public void stop() {
        // no need to save cache
        this.notifyDestroyed();
        
    }
        
    /**
     * Called to signal the MIDlet to terminate.
     * Closes the stores and notifies that the MIDlet is destroyed.
     */
    public void destroyApp(boolean destroyDataStore) {
        // Close errors, including a null stores, are ignored so that shutdown always reaches
        // notifyDestroyed. The flag argument is not read.
        try
        {
            stores.close();
        }
        catch(Exception sex){}
        
        super.notifyDestroyed();
    }
    
    /**
     * Same shutdown as destroyApp: close the stores, ignore failures, then notify destruction.
     */
    public void requestTerminate() {
        try
        {
            stores.close();
        }
        catch(Exception sex){}
        super.notifyDestroyed();
    }
    
    // Restarts the timer that refreshes the OTP display for the current site
    private void startRefreshTimer() {
        Vector sites = stores.siteStore.entries;
        int count=sites.size();
        if(count >= 1) {
            for(int i=1; i < count; ++i){
                sites.elementAt(i);
            }
        }
        
        try {
            // On the first call refreshTimer is null. The resulting exception is swallowed, so
            // cancelling and creating work the same way on every call.
            refreshTimer.cancel();
        } catch (Exception ex) {
        }
        
        refreshTimer = new Timer();
        // The task keeps its own copy of the site, so a later change to currentSite shows only
        // after this method runs again.
        final ServiceInfo site = currentSite;
        // The task runs after 1 ms and then every 5000 ms. Each run either raises the idle lockout
        // or refreshes the code, the gauge and the site label.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                Date today = new Date();
                if ( awaitingLogin ) {
                    // Idle time is measured in whole seconds and then whole minutes, and must
                    // exceed 3. An idle time of 239 s gives 3 and does not lock, while 240 s gives
                    // 4 and locks. The check runs at most every 5 s, so the lock appears within 5
                    // s of that point.
                    if ((((today.getTime()/1000) - (lastActivity.getTime()/1000))/60) > 3) {
                        // Sets the login form as the screen behind the alert, so its Back leads to
                        // a blank password entry. The getDisplay call below resets lastActivity,
                        // so the alert appears again only after another idle period.
                        currentScreen = get_formLogin();
                        loginPasswordField.setString("");
                        getDisplay().setCurrent(get_alert1());
                        awaitingLogin = true; // continue waiting
                        
                        errorAlert.setTitle("CAT Closing.");
                        errorAlert.setString( "The CAT was left open for more then: 3 minutes. " +
                                "For safty, you'll need to enter your password again.");
                        // No code is generated on a tick that shows the lockout.
                        return;
                    }
                }
                
                // A new generator is built from the copied site on every tick, and its code field
                // is shown with an "OTP: " prefix.
                CodeGenerator cg = new CodeGenerator(site);
                String otp = "OTP: " + cg.code;
                otpLabel.setText(otp);
                
                // The gauge tracks the clock's seconds, for example 37 at 12:00:37, so it fills
                // once a minute.
                progressGauge.setValue((int)( (today.getTime()/1000) % 60));
                
                String siteName = site.name;
                if (site.id != null)
                    siteName = siteName + "," + site.id;
                siteLabel.setText(siteName);
                
                
            }
        }, 1, 5000);
    }
    
    /**
     * Rebuilds the search results: sites whose name starts with the search text, ignoring case, or
     * every site when the field is empty. The list is sorted by name and the rows are written to
     * searchResultsChoice.
     */
    private void filterSites() {
        // A new Vector on each call keeps the previous result list apart from the new one, unless
        // the empty-search branch below replaces it with the store's own Vector.
        filteredSites = new Vector<ServiceInfo>();
        
        Vector sites = stores.siteStore.entries;
        int count=sites.size();
        // The old rows are removed first, so an empty store or no match leaves an empty list.
        searchResultsChoice.deleteAll();
        
        if(count >= 1) {
            if (searchField.getString().length() > 0) {
                for(int i=0; i < count; ++i){
                    ServiceInfo site = (ServiceInfo)
                    sites.elementAt(i);
                    // Prefix match after upper-casing both sides: search "ma" matches "Mail"
                    // (position 0) but not "Gmail" (position 1).
                    if (site.name.toUpperCase().indexOf(
                            searchField.getString().toUpperCase()) == 0) {
                        filteredSites.addElement(site);
                    }
                }
            } else {
                // just building from older vector
                filteredSites = sites;
            }
        }
        
        // sort now!
        if (filteredSites.size() > 1) {
            // Exchange sort by name using String.compareTo, which compares character codes. Upper
            // case sorts before lower case, so "Mail" comes before "bank".
            for (int i=0; i < (filteredSites.size()-1); i++ ) {
                for (int j= filteredSites.size() - 1; j > i; j--) {
                    ServiceInfo info_i = (ServiceInfo)
                    filteredSites.elementAt(i);
                    ServiceInfo info_j = (ServiceInfo)
                    filteredSites.elementAt(j);
                    if ((info_i.name.compareTo(info_j.name)) > 0) {
                        ServiceInfo temp = info_i;
                        filteredSites.setElementAt(info_j, i);
                        filteredSites.setElementAt(temp, j);
                    }
                }
            }
        }
        
        // Rows are written as "name,id" in the sorted order, all unchecked, so that index j
        // matches filteredSites element j for the state listener.
        for(int i=0; i < filteredSites.size(); ++i) {
            ServiceInfo info = (ServiceInfo)
            filteredSites.elementAt(i);
            searchResultsChoice.append(info.name + "," + info.id, null);
            searchResultsChoice.setSelectedIndex(i, false);
        }
    }
    
    
    /**
     * Fills sitesList with "name,id" rows after sorting the store's entry Vector in place by name.
     * The caller must create sitesList through its getter first.
     */
    private void refreshSitesList(){
        Vector sites = stores.siteStore.entries;
        ServiceInfo info;
        
        sitesList.deleteAll();

        
        // Same exchange sort as filterSites, applied directly to stores.siteStore.entries, so the
        // stored order itself becomes alphabetical.
        if (sites.size() > 0) {
            for (int i=0; i < (sites.size()-1); i++ ) {
                for (int j= sites.size() - 1; j > i; j--) {
                    ServiceInfo info_i = (ServiceInfo)
                    sites.elementAt(i);
                    ServiceInfo info_j = (ServiceInfo)
                    sites.elementAt(j);
                    if ((info_i.name.compareTo(info_j.name)) > 0) {
                        ServiceInfo temp = info_i;
                        sites.setElementAt(info_j, i);
                        sites.setElementAt(temp, j);
                    }
                }
            }
        }
        
        
        for(int i = 0; i < sites.size(); i++){
            info = (ServiceInfo)sites.elementAt(i);
            // The row format must match the keys indexOfEntry accepts, because Select passes the
            // row text straight to it.
            sitesList.append(info.name + "," + info.id, null);
        }
    }
    
    /**
     * Writes one row per entryStore pair, showing the pair's first value. The SELECT handler
     * relies on row index equalling entry index.
     */
    private void refreshServicesList(){
        Vector services = stores.entryStore.entries;
        StringPair sp;
        
        servicesUrlList.deleteAll();

        
        for(int i=0; i<services.size(); i++){
            sp = (StringPair)services.elementAt(i);
            servicesUrlList.append(sp.first, null);
        }
    }
    
    /**
     * The reply to this request is parsed by the GETUPDATES branch of onHtmlReceived.
     */
    private void requestUpdates() {
        httpRequestType = "GETUPDATES";
        String url = "http://www.exampleworks.example/security/CATGetUpdates.asp";
        getHttpUrl(url);
    }
    
    // Gets the response string and parses it
    public final void onHtmlReceived(String respString) {
        // A reply containing "error" in any case goes to the add-from-internet status label,
        // whatever the request type.
        if (respString.toUpperCase().indexOf("ERROR") >= 0)
        {
            get_stringMessage1().setText(respString);
            return;
        }
        // The request type is compared by reference with the same literals that were assigned to
        // it before the request.
        if (httpRequestType == "GETMESSAGES")
        {
            messagesLabel.setText(respString);
            return;
        }
        if (httpRequestType == "GETUPDATES")
        {
            String nextSite, httpResponse = respString;
            // look for Site=
            int siteNameIndex = httpResponse.indexOf("Site=");
            // Parses repeated "Site=<name>&...URL=<url>&" pairs, then text after "Adverts:". For
            // "Site=Bank&URL=u1&Site=Mail&URL=u2&Adverts:Hi", the first pass yields ("Bank","u1")
            // and cuts the text at index 16. The second pass yields ("Mail","u2") and leaves
            // "&Adverts:Hi", whose text after "Adverts:" is "Hi".
            try
            {
                // The old services list is emptied before parsing. If parsing throws midway, the
                // pairs added so far remain.
                stores.entryStore.clear();

                while (siteNameIndex >= 0)
                {
                    int urlIndex = -1, endUrlIndex = -1;
                    // found Site, getting Site=
                    nextSite = httpResponse.substring(siteNameIndex +5,
                            httpResponse.indexOf("&", siteNameIndex));
                    // Each search for "URL=" starts at the beginning of the remaining text, and
                    // the text is then cut at the "&" that follows the URL. A missing "&" gives
                    // index -1, makes substring throw, and leads to the failure alert.
                    urlIndex = httpResponse.indexOf("URL=");
                    endUrlIndex = httpResponse.indexOf("&", urlIndex);
                    String urli = httpResponse.substring(urlIndex + 4, endUrlIndex);
                    
                    String name = nextSite;
                    
                    
                    StringPair sp = new StringPair(name, urli);
                    stores.entryStore.add(sp);
                    httpResponse = httpResponse.substring(endUrlIndex);
                    siteNameIndex = httpResponse.indexOf("Site=");
                }
                
                // If "Adverts:" is absent, indexOf returns -1, and the text kept starts at offset
                // 7 of the remainder.
                String adverts = httpResponse.substring(httpResponse.indexOf("Adverts:") + 8);

                AuthEntry ae;
                ae = new AuthEntry(adverts);
                stores.authStore.save(ae);
                    
                // Success replaces the wait alert that was shown when the request was made.
                getDisplay().setCurrent(get_alert1());
                errorAlert.setTitle("CAT Updates");
                errorAlert.setString("Update finished successfuly");
            }
            catch (Exception ex) {
                String msg = ex.getMessage();
                getDisplay().setCurrent(get_alert1());
                errorAlert.setTitle("CAT Updates");
                errorAlert.setString("Could not complete the update. Reason: " + msg);
                return;
            }

        }
        else
        {
            if (httpRequestType == "GETID")
            {
                // Reads the four parameters. A missing parameter becomes an empty string rather
                // than an error.
                String httpResponse = respString;
                // look for Site=
                String site = extractParam(httpResponse, "Site=");
                String user = extractParam(httpResponse, "UserID=");
                String secret = extractParam(httpResponse, "SecretData=");
                String url = extractParam(httpResponse, "URL=");
                
                // The same name and user-id duplicate rule as a manual add. A duplicate is
                // reported on the add form's status label.
                boolean found = stores.siteStore.containsEntry(site, user);
                
                if (found == true)
                {
                    addStatusLabel.setText("Site already exists.");
                    return;
                }

                RecordCache ds = stores.siteStore;
                try
                {
                    // Sites added from a reply always get password type 0 and the URL taken from
                    // the reply.
                    ds.addEntry(new ServiceInfo(site, user, secret, 6, 0, url, 0));
                    
                    getDisplay().setCurrent(get_formMain());
                    refreshMainForm();
                    // As after a manual add, the shown site resets to entry 0 and the timer
                    // restarts.
                    currentSite = stores.siteStore.getEntry(0);
                    startRefreshTimer();
                    return;
                }
                catch (Exception ex) {
                    String msg = ex.getMessage();
                    getDisplay().setCurrent(get_alert1());
                    errorAlert.setTitle("CAT Get ID");
                    errorAlert.setString("Could not complete the update. Reason: " + msg);
                    
                    return;
                }
            }
        }
    }
    
    
    /**
     * Returns the text after the first occurrence of param up to the next "&", or to the end, and
     * returns "" when param is absent. For example, ("Site=Bank&UserID=bob", "UserID=") gives
     * "bob". An empty value such as ("Site=&UserID=bob", "Site=") finds "&" at index 0, fails the
     * > 0 test and returns "&UserID=bob".
     */
    private static String extractParam(String httpResponse, String param) {
        int siteNameIndex = httpResponse.indexOf(param);
        int paramEnd;
        
        if (siteNameIndex >= 0)
        {
            httpResponse = httpResponse.substring(siteNameIndex +param.length());
        }
        else return "";

        if ((paramEnd = httpResponse.indexOf("&")) > 0)
        {
            return httpResponse.substring(0, paramEnd);
        }
        else 
            return httpResponse;
    }
    
    /**
     * Updates the ticker and shows or hides the "Change Site..." button. The caller must have
     * created mainForm through get_formMain first, because this method uses the field directly.
     */
    private void refreshMainForm(){
        String msg = stores.authStore.entry.value;
        
        mainForm.getTicker().setString(msg);
        
        // do we have to allow for "change site"?
        if (stores.siteStore.entries.size() < 2) {
            try {
                mainForm.delete(6); // remove the label
            } catch (Exception ex) {
            }
        } else {
            try {
                // Form.append throws IllegalStateException for an item already owned by a Form.
                // The catch absorbs it, so repeated calls leave a single copy of the button.
                mainForm.append(get_stringOpenSearchSite1());
            } catch (Exception ex) {
            }
        }
        
    }
    
}
