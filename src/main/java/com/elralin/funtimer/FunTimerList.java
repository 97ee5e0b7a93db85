/*
 * Shows a list of countdown timers, each drawn as an icon, a title and an mm:ss duration, and lets
 * the user start, add, edit, delete or reset them. Timers live in the static array gTimerList, and
 * gPositionToIndex maps each on-screen row to a slot in that array. The static EfficientAdapter
 * reads both directly, so each change to them is followed by setting the layout again.
 * LoadDefaultTimers fills in the built-in timers, and LoadTimersFromFile then overlays stored
 * copies through TimerFileHandler and adds custom timers at the top. Adding or editing runs as a
 * chain of picker activities (image, then sound) that ends in a title dialog and EditTimerSave,
 * while onResume checks the month because the set of built-in timers depends on it.
 */
package com.elralin.funtimer;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class FunTimerList extends ListActivity {
  
  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // DEFINES
  ////////////////////////////////////////////////////////////////////////////////////////////////////  
  private static final boolean FUNCDEBUG = false;
  
  /**
   * Built-in timers use object IDs 0 to 18, equal to their storage slots; custom timers use IDs
   * from Const.kCUSTOM_TIMER_OFFSET upward.
   */
  public static final int kDefaultTimerListSize  = 19; // number of default timers, hidden ones count too.
  /**
   * Together with kDefaultTimerListSize this gives the capacity of 49 entries used for gTimerList
   * and gPositionToIndex.
   */
  public static final int kMaxCustomTimerListSize  = 30; // number of maximum custom timers.

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // GLOBALS
  ////////////////////////////////////////////////////////////////////////////////////////////////////
  public static TimerObject[] gTimerList; // timer objects as (ordered) array.
  /**
   * LoadDefaultTimers overwrites this with 0 in November and December and 1 otherwise. It is
   * subtracted from the capacity in getCount, updateMenuItems, getItem and EditTimerSave, so the
   * usable limit is 49 - gNonVisibleTimers rows.
   */
  public static int gNonVisibleTimers = 3; // number of hidden default timers, depending on the current month
  /**
   * Also marks the row of the extra "add own timer" entry, because that row sits at position
   * gTimerListLength.
   */
  public static int gTimerListLength;  // number of timers in the list (visible default timers and custom timers)
  /**
   * Storage slots are filled in append order, but custom timers are inserted at row 0, so they
   * appear above the built-in ones. Example: with 18 built-in timers and one custom timer in slot
   * 18, rows 0..18 map to slots 18, 0, 1, ..., 17.
   */
  public static int[] gPositionToIndex = new int[kDefaultTimerListSize + kMaxCustomTimerListSize]; // mapping from positions (shown to user) to indices (in storage)  
  private EfficientAdapter adap;
  /**
   * Row position (not storage slot) of the timer last opened or being edited; -1 means none, so
   * onResume skips the reload from file.
   */
  private int gTimerToUpdate = -1;
  TimerFileHandler gTimerFileHandler = new TimerFileHandler();
  Intent gTimerDisplayIntent = null; 
  Intent gAboutIntent = null;
  Intent gHelpIntent = null;
  
  MenuItem gMenuItemAddTimer;

  AdHandler gAdHandler;
  /**
   * Month numbered 1 to 12 (Calendar.MONTH is zero-based); onResume compares it with the current
   * month to detect crossing into or out of November.
   */
  int gCurrentMonth;
  
  // for new timer data:
  int gNewTimerID;
  /**
   * Wizard state kept between the picker results (kIMAGE_PICKER/kSOUND_PICKER for a new timer,
   * kIMAGE_PICKER_EDIT/kSOUND_PICKER_EDIT for editing) and the title dialog.
   */
  String gNewTimerImage;
  String gNewTimerSound;
  String gNewTimerTitle;
  TimerObject gNewTimerObject;
  /**
   * Selects the branch in EditTimerSave: true updates the timer at gTimerToUpdate, false creates a
   * new custom timer.
   */
  boolean gEditExisting = false;

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // CODE
  ////////////////////////////////////////////////////////////////////////////////////////////////////
  
  /** Called when the activity is first created. */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features have to be requested before setContentView, which is why this comes first.
    // On Honeycomb and later the action bar overlays the content, while earlier versions drop the
    // title bar.
    final int currentapiVersion = android.os.Build.VERSION.SDK_INT;
    if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB){
      getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    }
    else{
      requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, 
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Loaded before the layout and adapter are set up, so the first list pass already sees the
    // final gTimerListLength and row mapping.
    LoadTimersFromFile();
    this.gTimerToUpdate = -1;      
    this.setContentView(R.layout.main);
  
    AdView mAdView = (AdView) findViewById(R.id.adView);
    gAdHandler = new AdHandler(this, mAdView);
    gAdHandler.showCookieWarning();
    
    if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB){    
      final ActionBar actionBar = getActionBar();
      if (actionBar != null)
      {
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbarbackground));
        // Passing 0 as the value with this mask clears both the home icon and the title, leaving
        // the background and the menu items.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
      }
    }    
    adap = new EfficientAdapter(this);
    setListAdapter(adap);
    // After this, a long press on a row calls onCreateContextMenu.
    this.registerForContextMenu(this.getListView());
    
    // volume keys control the media stream used for the app's sounds
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    // Check current month (react on change of month, e.g. for Christmas)
    Calendar localCal = Calendar.getInstance(TimeZone.getDefault());
    gCurrentMonth = localCal.get(Calendar.MONTH) + 1;
  }

  protected void onResume() {
    super.onResume();

    // Check month in order to react on change to Christmas (November - December)
    Calendar localCal = Calendar.getInstance(TimeZone.getDefault());
    int month =localCal.get(Calendar.MONTH) + 1;
    boolean loadDefault = false;
    // Reloads only when the month crosses from October into November or from December into
    // January. Example: a stored 10 and a current 11 trigger a reload, while 11 to 12 does not.
    if (gCurrentMonth < 11 && month >= 11) {
      loadDefault = true;
    }
    else if (gCurrentMonth >= 11 && month < 11) {
      loadDefault = true;
    }
    gCurrentMonth = month;

    if (loadDefault) {
      // Re-load default timers (to include or exclude Father Christmas)
      this.gTimerToUpdate = 0;      
      gTimerListLength = 0;      
      LoadTimersFromFile();
      // Setting the layout again creates a new ListView and AdView, so the ad handler is rebuilt
      // and the context menu is registered on the new list.
      this.setContentView(R.layout.main);
      resetAdview();
      this.registerForContextMenu(this.getListView());     
      updateMenuItems();
    }
    else {
      // Refreshes the row opened in SelectedItem or touched by an edit with whatever
      // TimerFileHandler now holds for it.
      if (gTimerToUpdate >= 0) {
        UpdateTimerFromFile(this.gTimerToUpdate);
      }
      if (gAdHandler != null) {
        gAdHandler.DisplayAd();
      }    
    }
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    if (gAdHandler != null) {
      gAdHandler.PauseAd();
    }
  }  
  
  @Override
  protected void onDestroy() {
    if (gAdHandler != null) {
      gAdHandler.Destroy();
      gAdHandler = null;
    }
    this.unregisterForContextMenu(this.getListView());      
    super.onDestroy();
  }
  
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    this.SelectedItem(position);
  }
  
  public void ShutDown(){
     finish();
  }

  public void ShowElraLin(){
    LaunchWebPage("market://search?q=pub:appy-now");
  }
  
  public void ShowAbout() {
    if (gAboutIntent == null) {
      gAboutIntent = new Intent (this, About.class);
      gAboutIntent.setAction(Intent.ACTION_VIEW);        
    }
    // The About intent is built once and reused on later calls.
    startActivity(gAboutIntent);
  }  
  
  public void ShowOwnTimerWizard() {
    Intent wizardIntent = new Intent (this, ImagePicker.class);
    wizardIntent.setAction(Intent.ACTION_VIEW);
    // Starts the new-timer chain; the result comes back in onActivityResult with
    // Const.kIMAGE_PICKER.
    startActivityForResult(wizardIntent, Const.kIMAGE_PICKER);
  }  
  
  public void ShowHelp() {
    if (gHelpIntent == null) {
      gHelpIntent = new Intent (this, Help.class);
      gHelpIntent.setAction(Intent.ACTION_VIEW);        
      Uri data = Uri.parse("1");
      gHelpIntent.setData(data);
    }
    startActivity(gHelpIntent);
  }
  
  public void RateApp(){
    LaunchWebPage("market://details?id=" + Const.kPackageName);
  }  

  public void LaunchWebPage(final String page){
    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(page));
    // Launch failures, such as no app handling a market: URI, are swallowed, so the menu item then
    // does nothing.
    try
    {
      startActivity(intent);              
    }
    catch(ActivityNotFoundException anfe)
    {
    }    
  }  

  /**
   * Each picker result stores its path in the gNewTimer* fields and starts the next step. A result
   * other than RESULT_OK, or a null Intent, ends the chain with nothing saved.
   */
  protected void onActivityResult (int requestCode, int resultCode, Intent data){
    super.onActivityResult(requestCode, resultCode, data);

    // The request codes form chains. New timer: image, then sound, then the title dialog.
    // Edit: image, then sound, then the title dialog.
    if(requestCode==Const.kIMAGE_PICKER)
    {
      if (resultCode == Activity.RESULT_OK)
      {
        if (data != null)
        {
          // first select image, then select sound
          Intent wizardIntent = new Intent (this, SoundPicker.class);
          wizardIntent.setAction(Intent.ACTION_VIEW);
          // The sound picker starts before the image path is stored below; its result only arrives
          // after this method has returned.
          startActivityForResult(wizardIntent, Const.kSOUND_PICKER);
          Uri pictureUri = data.getData();
          if (pictureUri == null)
          {
            // The marker "noimage" matches the R.drawable.noimage resource name, so getView
            // resolves it through getIdentifier.
            gNewTimerImage = "noimage";
          }
          else
          {
            // Only the path part of the URI is kept; getView later decodes it as a file.
            gNewTimerImage = pictureUri.getPath();
          }         
        }
      }
    }
    else if(requestCode==Const.kIMAGE_PICKER_EDIT)
    {
      if (resultCode == Activity.RESULT_OK)
      {
        if (data != null)
        {
          Uri pictureUri = data.getData();
          // Without a URI, the current image path set by EditTimerImage is kept.
          if (pictureUri != null)
          {
            gNewTimerImage = pictureUri.getPath();
          }
          // Now edit sound
          EditTimerSound(this.gTimerToUpdate);
        }
      }
    }
    else if(requestCode==Const.kSOUND_PICKER)
    {
      if (resultCode == Activity.RESULT_OK)
      {
        if (data != null)
        {
          // The title stays empty when no sound is chosen. Otherwise it comes from the sound's
          // info file, or from its file name when the name has no usable extension.
          gNewTimerTitle = "";
          Uri soundUri = data.getData();
          if (soundUri == null)
          {
            gNewTimerSound = "";
          }
          else
          {
            gNewTimerSound = soundUri.getPath();
            File file = new File(gNewTimerSound);
            String fileName = file.getName();
            gNewTimerTitle = getSoundInformation(fileName);
          }         
          gEditExisting = false;
          EditTimerTitle();
        }
      }
    }
    else if (requestCode==Const.kSOUND_PICKER_EDIT)
    {
      if (resultCode == Activity.RESULT_OK)
      {
        if (data != null)
        {
          // gTimerToUpdate is a row position, so it goes through gPositionToIndex to reach the
          // storage slot.
          int i = gPositionToIndex[this.gTimerToUpdate];
          gNewTimerTitle = gTimerList[i].text_line;
          Uri soundUri = data.getData();
          // Without a URI, gNewTimerSound keeps the current sound path set in EditTimerSound.
          if (soundUri != null)
          {            
            gNewTimerSound = soundUri.getPath();
            // A stored title is kept; only an empty one is replaced from the sound info.
            if (gNewTimerTitle.length() <= 0)
            {
              gNewTimerTitle = getSoundInformation(new File(gNewTimerSound).getName());
            }
          }
          gEditExisting = true;
          EditTimerTitle();
        }
      }
    }
  }

  /**
   * Reads a title stored next to a recording. For "song.3gp" it reads <files
   * dir>/Const.kAppRecordingDir/song plus Const.kSaveSoundInfoType through TimerFileHandler. A
   * name with no dot, or whose only dot is the first character, is returned unchanged.
   */
  private String getSoundInformation(String fileNameExt)
  {
    // cut file extension before appending ".txt"
    int idx = fileNameExt.lastIndexOf('.');
    if (idx > 0)
    {
      String fileName = fileNameExt.substring(0, idx);
      final String folderName = getApplicationContext().getFilesDir().getPath() + "/" + Const.kAppRecordingDir;
      final String fileFullPath = folderName + "/" + fileName + Const.kSaveSoundInfoType;
      return (gTimerFileHandler.readFromFile(fileFullPath));
    }
    return (fileNameExt); // if no information is available, title will be set to name of the sound itself
  }  
  
  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // Menu creation:
  ////////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    super.onCreateOptionsMenu(menu);

    // Item IDs from Const are matched in onOptionsItemSelected. The add-timer item is kept in a
    // field so updateMenuItems can hide it.
    MenuItem mi = menu.add(0, Const.kMENU_ELRALIN, 0, R.string.elralin);
    mi.setIcon(R.drawable.but_elralin);
    mi = menu.add(0, Const.kMENU_RATE, 0, R.string.rate_app);
    mi.setIcon(R.drawable.but_rate);
    mi = menu.add(0, Const.kMENU_WEB_ELRALIN, 0, R.string.appynowsmallurl);
    mi.setIcon(R.drawable.but_internet);
  
    gMenuItemAddTimer = menu.add(0, Const.kMENU_OWN_TIMER, 0, R.string.menu_owntimer);
    gMenuItemAddTimer.setIcon(R.drawable.but_plus);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      gMenuItemAddTimer.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }
    mi = menu.add(0, Const.kMENU_HELP, 0, R.string.helptitle);
    mi.setIcon(R.drawable.but_questionmark);
    mi = menu.add(0, Const.kMENU_RESET, 0, R.string.menu_reset);
    mi.setIcon(R.drawable.but_warning);
    mi = menu.add(0, Const.kMENU_ABOUT, 0, R.string.about);
    mi.setIcon(R.drawable.but_i);
    // The ad settings entry is added only when AdHandler reports the request location as EEA or
    // unknown.
    if (gAdHandler != null && gAdHandler.isRequestLocationInEEAOrUnknown()) {
      menu.add(0, Const.kMENU_AD_SETTINGS, 0, "Ad settings");
    }
    return (true);
  }
  
  private void updateMenuItems() {
    // Hides the add item once the list is full. Example: in October the limit is 19 + 30 - 1 = 48
    // rows, so with 48 timers the item is hidden.
    if (gTimerListLength < kDefaultTimerListSize + kMaxCustomTimerListSize - gNonVisibleTimers) {
      if (gMenuItemAddTimer != null) {
        gMenuItemAddTimer.setVisible(true);
      }
    }
    else {
      if (gMenuItemAddTimer != null) {
        gMenuItemAddTimer.setVisible(false);
      }        
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Runs each time the menu is prepared, so the add item follows additions and deletions.
    updateMenuItems();
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
    case Const.kMENU_ELRALIN:
      this.ShowElraLin();   
      return (true);
    case Const.kMENU_EXIT:
      this.ShutDown();
      return (true);
    case Const.kMENU_ABOUT:
      this.ShowAbout();
      return (true);
    case Const.kMENU_OWN_TIMER:
      this.ShowOwnTimerWizard();
      return (true);
    case Const.kMENU_HELP:
      this.ShowHelp();
      return (true);
    case Const.kMENU_RATE:
      this.RateApp();
      return (true);
    case Const.kMENU_WEB_ELRALIN:
      this.LaunchWebPage("http://www.timerapps.example/android/?funtimer");
      return (true);
    case Const.kMENU_RESET:
      this.ResetApp();
      return (true);
    case Const.kMENU_AD_SETTINGS:
      if (gAdHandler != null) {
        gAdHandler.showConsentForm();
      }
      return (true);
    }
    return (false);
  }

  
  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // Context menu:
  ////////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // info.position is a row position and is mapped to the storage slot before the timer is read.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    int i = gPositionToIndex[info.position];
    menu.add(0, Const.kCONTEXTMENU_SELECT, 0, R.string.menu_select);
    if (gTimerList[i] != null) {       
      menu.setHeaderTitle(gTimerList[i].text_line);              
      
      // custom timers (IDs from 1000 on) can be edited and deleted
      if (gTimerList[i].gObjectID >= Const.kCUSTOM_TIMER_OFFSET) {
        menu.add(0, Const.kCONTEXTMENU_EDIT, 0, R.string.menu_edit_timer);        
        menu.add(0, Const.kCONTEXTMENU_DELETE, 0, R.string.menu_delete);        
      }
    }    
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    android.widget.AdapterView.AdapterContextMenuInfo info = (android.widget.AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    // The storage slot is taken here, before the dialog opens, and the Yes handler deletes the
    // timer in that slot.
    int iIndex = gPositionToIndex[info.position];
    switch (item.getItemId())
    {            
    case Const.kCONTEXTMENU_SELECT:
      this.SelectedItem(info.position);
      return true;
    case Const.kCONTEXTMENU_EDIT:
      this.EditTimerImage(info.position);
      return true;
    case Const.kCONTEXTMENU_DELETE:  
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(R.string.delete_timer)
             .setCancelable(false)
             .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                   if (gTimerList[iIndex] != null) {                    
                     // After the file is removed, the whole list is rebuilt from the defaults and
                     // the files, which renumbers the slots and rows of the remaining custom
                     // timers.
                     gTimerFileHandler.remove_timer(gTimerList[iIndex].gObjectID);
                     gTimerListLength = 0;
                     LoadTimersFromFile();
                     setContentView(R.layout.main);
                     resetAdview();
                     registerForContextMenu(getListView());
                     updateMenuItems();                     
                   }
               }
             })
             .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                      dialog.cancel();
                 }
             });
      AlertDialog alert = builder.create();
      alert.show();              
      return true;
    }    
    return super.onContextItemSelected(item);
  }
  ////////////////////////////////////////////////////////////////////////////////////////////////////
  
  public void SelectedItem(int position){
    // The row after the last timer is the "add own timer" entry drawn by getView, so it starts the
    // wizard instead.
    if (position == gTimerListLength) {
      ShowOwnTimerWizard();       
      return;
    }
    int index = this.gPositionToIndex[position];         
    // The in-memory timer is written before the display screen opens, and that screen receives
    // only the object ID as the Intent data.
    this.gTimerFileHandler.SaveTimerToFile(this.gTimerList[index].gObjectID, this.gTimerList[index], false);
    
    // Remembered so onResume reloads this row from file when the user returns.
    this.gTimerToUpdate = position;
    if (gTimerDisplayIntent == null) {
      gTimerDisplayIntent = new Intent (this, FunTimerDisplay.class);
      gTimerDisplayIntent.setAction(Intent.ACTION_VIEW);        
    }
    Uri data = Uri.parse(String.valueOf(this.gTimerList[index].gObjectID));
    gTimerDisplayIntent.setData(data);
    startActivity(gTimerDisplayIntent);  
  }

  public void EditTimerImage(int position) {         
    int index = this.gPositionToIndex[position];         
    this.gTimerFileHandler.SaveTimerToFile(this.gTimerList[index].gObjectID, this.gTimerList[index], false);
    this.gTimerToUpdate = position;
    // The image part of icon_line is passed to the picker as the Intent data. It also stays in
    // gNewTimerImage as the fallback when the picker returns no URI.
    gNewTimerImage = this.gTimerFileHandler.getImageFilename(this.gTimerList[index].icon_line);
    Intent intent = new Intent (this, ImagePicker.class);
    intent.setAction(Intent.ACTION_EDIT);
    Uri data = Uri.parse(gNewTimerImage);
    intent.setData(data);
    startActivityForResult(intent, Const.kIMAGE_PICKER_EDIT);
  }
  
  public void EditTimerSound(int position) {         
    int index = this.gPositionToIndex[position];         
    this.gTimerFileHandler.SaveTimerToFile(this.gTimerList[index].gObjectID, this.gTimerList[index], false);
    this.gTimerToUpdate = position;
    // The sound part of icon_line is passed to the picker the same way, and gNewTimerSound is the
    // fallback when no URI comes back.
    gNewTimerSound = this.gTimerFileHandler.getSoundFilename(this.gTimerList[index].icon_line);
    Intent intent = new Intent (this, SoundPicker.class);
    intent.setAction(Intent.ACTION_EDIT);
    Uri data = Uri.parse(gNewTimerSound);
    intent.setData(data);
    startActivityForResult(intent, Const.kSOUND_PICKER_EDIT);
  }
  
  /**
   * Shows a one-line text dialog prefilled with gNewTimerTitle and capped at
   * Const.kMAX_TITLE_LENGTH characters. OK stores the text and saves, while cancel drops the whole
   * wizard result.
   */
  private void EditTimerTitle() {    
    AlertDialog.Builder alert = new AlertDialog.Builder(this);
    alert.setTitle("Set Timer Title");    
    final EditText input = new EditText(this);    
    input.setInputType(InputType.TYPE_CLASS_TEXT);  
    input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(Const.kMAX_TITLE_LENGTH)});
    input.setText(gNewTimerTitle);
    alert.setView(input);    
    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        gNewTimerTitle = input.getText().toString();
        EditTimerSave();
      }
    });    
    alert.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.cancel();
      }
    });    
    alert.show();        
  }
  
  /**
   * Both branches store icon_line as the image path, ';' and the sound path, which is the format
   * getView splits on the last ';'.
   */
  private void EditTimerSave() {
    if (gEditExisting) {
      int index = this.gPositionToIndex[gTimerToUpdate];
      String str = gNewTimerImage + ";" + gNewTimerSound;            
      // The file is written and the list redrawn only when the image, the sound or the title
      // actually changed.
      if (!gTimerList[index].icon_line.contentEquals(str) || !gTimerList[index].text_line.contentEquals(gNewTimerTitle)) {
        gTimerList[index].icon_line = str;
        gTimerList[index].text_line = gNewTimerTitle;                
        gTimerFileHandler.SaveTimerToFile(gTimerList[index].gObjectID, gTimerList[index], true);
        this.setContentView(R.layout.main);
        resetAdview();
        this.registerForContextMenu(this.getListView());                                  
      }
    }
    else {
      // The new timer is saved under the next free custom ID with a default of 30000 ms, shown as
      // 00:30.
      gNewTimerID = gTimerFileHandler.GetNextFreeCustomTimerID();
      gNewTimerObject = new TimerObject();
      gNewTimerObject.icon_line = gNewTimerImage + ";" + gNewTimerSound;
      gNewTimerObject.text_line = gNewTimerTitle;
      gNewTimerObject.gObjectID = gNewTimerID;      
      gNewTimerObject.time_line = 30000;
      gTimerFileHandler.SaveTimerToFile(gNewTimerID, gNewTimerObject, true);
      // The save above always runs; the timer goes on screen only while the list has room, stored
      // in the next slot and shown in the top row.
      if (gTimerListLength < kDefaultTimerListSize + kMaxCustomTimerListSize - gNonVisibleTimers) {
        gTimerList[gTimerListLength] = gNewTimerObject;
        InsertTimerToList(0, gTimerListLength);
        gTimerListLength++;          
        this.setContentView(R.layout.main);
        resetAdview();
        this.registerForContextMenu(this.getListView());
        updateMenuItems();
      }
    }
  }

  public void ResetApp() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.reset_warning)
           .setCancelable(false)
           .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                 // Removes every possible stored timer: built-in IDs 0 to 18 and custom IDs from
                 // Const.kCUSTOM_TIMER_OFFSET to that offset + 29.
                 for (int i = 0; i < kDefaultTimerListSize; i++) {
                   gTimerFileHandler.remove_timer(i);
                 }               
                 for (int i = 0; i < kMaxCustomTimerListSize; i++) {
                   gTimerFileHandler.remove_timer(Const.kCUSTOM_TIMER_OFFSET + i);
                 }
                 gTimerListLength = 0;
                 // Only the built-in timers are loaded afterwards, since nothing is left on file.
                 LoadDefaultTimers();
                 setContentView(R.layout.main);
                 resetAdview();
                 registerForContextMenu(getListView());
                 updateMenuItems();
             }
           })
           .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
               }
           });
    AlertDialog alert = builder.create();
    alert.show();              
  }

  /**
   * Rebuilds the built-in timers in slots 0 to 18, mapping each row to the slot of the same
   * number. time_line is in milliseconds (10000 shows as 00:10) and gColor is an ARGB value used
   * as the icon background. gTimerListLength ends at the count of built-in timers, so later slots
   * are not shown until LoadTimersFromFile adds them again.
   */
  void LoadDefaultTimers() {
    if (gTimerList == null) {
      gTimerList =   new TimerObject[kDefaultTimerListSize + kMaxCustomTimerListSize]; // Gets 49 timer list objects in total then.
    }    
    int i = 0;
    gTimerList[i] = new TimerObject();        
    gTimerList[i].gObjectID = i;
    gTimerList[i].gColor = 0xFF008000;
    gTimerList[i].time_line = 10000;
    gTimerList[i].icon_line = "icon_sheep";
    gTimerList[i].text_line = "sheep";
    gPositionToIndex[i] = i;
    i++;
    gTimerList[i] = new TimerObject();        
    gTimerList[i].gObjectID = i;
    gTimerList[i].gColor = 0xFF00FFFF;
    gTimerList[i].time_line = 30000;
    gTimerList[i].icon_line = "icon_duck";
    gTimerList[i].text_line = "duck";
    gPositionToIndex[i] = i;
    i++;
    gTimerList[i] = new TimerObject();        
    gTimerList[i].gObjectID = i;
    gTimerList[i].gColor = 0xFFFF0000;
    gTimerList[i].time_line = 60000;
    gTimerList[i].icon_line = "icon_tractor";
    gTimerList[i].text_line = "tractor";
    gPositionToIndex[i] = i;
    i++;
    gTimerList[i] = new TimerObject();        
    gTimerList[i].gObjectID = i;
    gTimerList[i].gColor = 0xFFFFFF00;
    gTimerList[i].time_line = 120000;
    gTimerList[i].icon_line = "icon_toothbrush";
    gTimerList[i].text_line = "brushing";
    gPositionToIndex[i] = i;
    i++;
    gTimerList[i] = new TimerObject();        
    gTimerList[i].gObjectID = i;
    gTimerList[i].gColor = 0xFF0000FF;
    gTimerList[i].time_line = 60000;
    gTimerList[i].icon_line = "icon_dog";
    gTimerList[i].text_line = "dog";
    gPositionToIndex[i] = i;
    i++;
    gTimerList[i] = new TimerObject();        
    gTimerList[i].gObjectID = i;
    gTimerList[i].gColor = 0xFFFFFFFF;
    gTimerList[i].time_line = 120000;
    gTimerList[i].icon_line = "icon_rocket";
    gTimerList[i].text_line = "rocket";
    gPositionToIndex[i] = i;
    i++;
    gTimerList[i] = new TimerObject();        
    gTimerList[i].gObjectID = i;
    gTimerList[i].gColor = 0xFFFFA500;
    gTimerList[i].time_line = 180000;
    gTimerList[i].icon_line = "icon_teddy2";
    gTimerList[i].text_line = "teddy";
    gPositionToIndex[i] = i;
    i++;
    gTimerList[i] = new TimerObject();        
    gTimerList[i].gObjectID = i;
    gTimerList[i].gColor = 0xFF00FFFF;
    gTimerList[i].time_line = 180000;
    gTimerList[i].icon_line = "icon_clock";
    gTimerList[i].text_line = "clock";
    gPositionToIndex[i] = i;
    i++;
    gTimerList[i] = new TimerObject();        
    gTimerList[i].gObjectID = i;
    gTimerList[i].gColor = 0xFFFF0000;
    gTimerList[i].time_line = 240000;
    gTimerList[i].icon_line = "icon_frog";
    gTimerList[i].text_line = "frog";
    gPositionToIndex[i] = i;
    i++;
    gTimerList[i] = new TimerObject();        
    gTimerList[i].gObjectID = i;
    gTimerList[i].gColor = 0xFF0000FF;
    gTimerList[i].time_line = 240000;
    gTimerList[i].icon_line = "icon_airplane";
    gTimerList[i].text_line = "airplane";
    gPositionToIndex[i] = i;
    i++;
    gTimerList[i] = new TimerObject();        
    gTimerList[i].gObjectID = i;
    gTimerList[i].gColor = 0xFF008000;
    gTimerList[i].time_line = 300000;
    gTimerList[i].icon_line = "icon_egg";
    gTimerList[i].text_line = "egg";
    gPositionToIndex[i] = i;
    i++;
    gTimerList[i] = new TimerObject();        
    gTimerList[i].gObjectID = i;
    gTimerList[i].gColor = 0xFFFF0000;
    gTimerList[i].time_line = 300000;
    gTimerList[i].icon_line = "icon_car";
    gTimerList[i].text_line = "car";
    gPositionToIndex[i] = i;
    i++;
    gTimerList[i] = new TimerObject();        
    gTimerList[i].gObjectID = i;
    gTimerList[i].gColor = 0xFFFF00FF;
    gTimerList[i].time_line = 600000;
    gTimerList[i].icon_line = "icon_flower";
    gTimerList[i].text_line = "flower";
    gPositionToIndex[i] = i;
    i++;
    gTimerList[i] = new TimerObject();        
    gTimerList[i].gObjectID = i;
    gTimerList[i].gColor = 0xFF0000FF;
    gTimerList[i].time_line = 600000;
    gTimerList[i].icon_line = "icon_boat";
    gTimerList[i].text_line = "boat";
    gPositionToIndex[i] = i;
    i++;
    gTimerList[i] = new TimerObject();        
    gTimerList[i].gObjectID = i;
    gTimerList[i].gColor = 0xFFA52A2A;
    gTimerList[i].time_line = 1200000;
    gTimerList[i].icon_line = "icon_cow";
    gTimerList[i].text_line = "cow";
    gPositionToIndex[i] = i;
    i++;
    gTimerList[i] = new TimerObject();        
    gTimerList[i].gObjectID = i;
    gTimerList[i].gColor = 0xFFFFFF00;
    gTimerList[i].time_line = 1800000;
    gTimerList[i].icon_line = "icon_teddy";
    gTimerList[i].text_line = "pilot teddy";
    gPositionToIndex[i] = i;
    // Christmas stuff: Father Christmas is only included in November/December.
    // Check month (start 1)
    int month = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.MONTH) + 1;
    i++;
    gTimerList[i] = new TimerObject();        
    gTimerList[i].gObjectID = i;
    gTimerList[i].gColor = 0xFFFFFFFF;
    gTimerList[i].time_line = 10000;
    gTimerList[i].icon_line = "icon_reindeer";
    gTimerList[i].text_line = "Rudolph";
    gPositionToIndex[i] = i;    
    i++;
    gTimerList[i] = new TimerObject();        
    gTimerList[i].gObjectID = i;
    gTimerList[i].gColor = 0xFFFF0000;
    gTimerList[i].time_line = 10000;
    gTimerList[i].icon_line = "icon_snowman";
    gTimerList[i].text_line = "snowman";
    gPositionToIndex[i] = i;
    i++;
    // In November and December, Father Christmas takes slot 18 and all 19 built-in timers are
    // shown; in other months the list ends after 18.
    if (month >= 11) {
      gTimerList[i] = new TimerObject();        
      gTimerList[i].gObjectID = i;
      gTimerList[i].gColor = 0xFF0000FF;
      gTimerList[i].time_line = 10000;
      gTimerList[i].icon_line = "icon_santa";
      gTimerList[i].text_line = "Father Christmas";
      gPositionToIndex[i] = i;    
      i++;      
      gNonVisibleTimers = 0;
    }
    else {
      gNonVisibleTimers = 1; // Father Christmas must not be displayed outside November/December.
    }    
    gTimerListLength = i;
  }
  
  /**
   * position is a row, not a storage slot. The stored copy replaces the in-memory timer when its
   * duration, colour or icon line differs, and the layout is set again so the list redraws. When
   * the file yields null, nothing changes.
   */
  void UpdateTimerFromFile(int position) {
    if (gTimerList == null) return;
    int index = gPositionToIndex[position];
    // Rejects slots outside the 49-entry array.
    if (index < 0 || index >= (kDefaultTimerListSize + kMaxCustomTimerListSize)) return;
    int objectID = gTimerList[index].gObjectID;
    TimerObject to = gTimerFileHandler.LoadTimer(objectID);
    if (to != null) {
      if (gTimerList[index].time_line != to.time_line || gTimerList[index].gColor != to.gColor) {
        gTimerList[index] = to;
        setContentView(R.layout.main);
        resetAdview();
        registerForContextMenu(getListView());        
      } 
      else if (!gTimerList[index].icon_line.equals(to.icon_line)) {
        gTimerList[index] = to;
        setContentView(R.layout.main);
        resetAdview();
        registerForContextMenu(getListView());
      }
    }
  }
  
  /**
   * Sets up the built-in timers first; a stored version of any visible built-in timer then
   * replaces it. Custom IDs are probed in order, and each one found is stored in the next slot and
   * inserted at row 0, so the last one loaded ends up at the top.
   */
  void LoadTimersFromFile() {
    if (gTimerList == null) {
      gTimerList =   new TimerObject[kDefaultTimerListSize + kMaxCustomTimerListSize]; // Gets 49 timer list objects in total then.
    }    
    LoadDefaultTimers();
    // gNonVisibleTimers was just set by LoadDefaultTimers, so outside November and December the
    // stored Father Christmas timer is skipped.
    for (int i = 0; i < kDefaultTimerListSize - gNonVisibleTimers; i++) {
      TimerObject to = gTimerFileHandler.LoadTimer(i);
      if (to != null) {
        gTimerList[i] = to;
        if (i + 1 > gTimerListLength) {
          gTimerListLength = i + 1;
        }
      }
    }
    for (int i = 0; i < kMaxCustomTimerListSize; i++) {
      TimerObject to = gTimerFileHandler.LoadTimer(Const.kCUSTOM_TIMER_OFFSET + i);
      if (to != null) {
        gTimerList[gTimerListLength] = to;
        InsertTimerToList(0, gTimerListLength);
        gTimerListLength++;
        if (gTimerListLength > kDefaultTimerListSize + kMaxCustomTimerListSize) {
          gTimerListLength = kDefaultTimerListSize + kMaxCustomTimerListSize;
          break;
        }
      }
    }
  }

  void SaveTimersToFile() {
    for (int i = 0; i < gTimerListLength; i++) {      
      this.gTimerFileHandler.SaveTimerToFile(this.gTimerList[i].gObjectID, this.gTimerList[i], true);
    }
  }
  
  /**
   * Moves every row mapping from position onward down by one and writes index at position; the
   * entry in the last row (48) drops off. Example: inserting 20 at position 0 into [18, 0, 1, ...]
   * gives [20, 18, 0, 1, ...]. Positions out of range are ignored.
   */
  void InsertTimerToList(int position, int index) {
    if (position < 0 || position >= kDefaultTimerListSize + kMaxCustomTimerListSize) return;
    for (int i = kDefaultTimerListSize + kMaxCustomTimerListSize - 1; i > position; i--) {
      gPositionToIndex[i] = gPositionToIndex[i-1];
    }
    gPositionToIndex[position] = index;
  }
  
  /**
   * Destroys the previous ad handler and creates one for the AdView in the current layout, so it
   * has to run after each setContentView.
   */
  private void resetAdview() {
    if (gAdHandler != null) {
      gAdHandler.Destroy();
    }
    AdView mAdView = (AdView) findViewById(R.id.adView);
    gAdHandler = new AdHandler(this, mAdView);
    if (gAdHandler != null) {
      gAdHandler.DisplayAd();
    }
  }
  
  
  ////////////////////////////////////////////////////////////////////////////////
  // list display:
  // Static class that binds the proper timers to the main list view
  ////////////////////////////////////////////////////////////////////////////////
  public static class EfficientAdapter extends BaseAdapter implements Filterable {
  
    private LayoutInflater mInflater;  
    private Context context;
    /**
     * Scratch bitmap shared by all rows, overwritten on each getView call.
     */
    private Bitmap mIcon1;
  
    /**
     * Reads all data through FunTimerList's static fields rather than holding its own copy, so
     * each redraw shows the current list.
     */
    public EfficientAdapter(Context context) {
      mInflater = LayoutInflater.from(context);
      this.context = context;
    }
    
    /**
     * Make a view to hold each row.
     *
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
      // A ViewHolder keeps references to children views to avoid unneccessary calls
      // to findViewById() on each row.
      ViewHolder holder;   
      // When convertView is not null, we can reuse it directly, there is no need
      // to re-inflate it. We only inflate a new View when the convertView supplied
      // by ListView is null.
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.main_list_item, null);
  
        // Creates a ViewHolder and store references to the children views
        // we want to bind data to.
        holder = new ViewHolder();
        holder.textLine = (TextView) convertView.findViewById(R.id.textLine);
        holder.iconLine = (ImageView) convertView.findViewById(R.id.iconLine);
        holder.timeLine = (TextView) convertView.findViewById(R.id.timeLine);        
  
        convertView.setTag(holder);
      } else {
        // Get the ViewHolder back to get fast access to the TextView and the ImageView.
        holder = (ViewHolder) convertView.getTag();
      }      
      // The row right after the last timer is the add entry, which exists only when getCount
      // allows it.
      if (position == FunTimerList.gTimerListLength)
      {
        mIcon1 = BitmapFactory.decodeResource(context.getResources(),R.drawable.but_plus);
        holder.iconLine.setImageBitmap(mIcon1);
        holder.iconLine.setBackgroundColor(Color.BLACK);
        holder.textLine.setText("add own timer");
        holder.timeLine.setText("");
        return convertView;
      }      
      int index = FunTimerList.gPositionToIndex[position];
      // For custom timers icon_line holds "image;sound", so the part before the last ';' is the
      // image. Built-in entries have no ';' and are used whole.
      String str = FunTimerList.gTimerList[index].icon_line;
      int pos = str .lastIndexOf(';');
      if (pos > 0) {
        try
        {
          str = str.substring(0, pos);
        } 
        catch(IndexOutOfBoundsException ex) 
        { 
          //nothing to do, keep complete string if indexing is not right
        }
      }
      // A name that matches a drawable in this package, such as "icon_sheep", is loaded as a
      // resource; anything else is treated as a file path.
      int resid = context.getResources().getIdentifier(str, "drawable", Const.kPackageName);
      if (resid != 0) {
        mIcon1 = BitmapFactory.decodeResource(context.getResources(),resid);
      }
      else {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inSampleSize 8 decodes at one eighth of the width and height, which keeps photo bitmaps
        // small.
        opts.inSampleSize = 8;
        opts.inDither = true;
        mIcon1 = BitmapFactory.decodeFile(str, opts);
      }
      // Covers files that are missing or cannot be decoded.
      if (mIcon1 == null) {
        mIcon1 = BitmapFactory.decodeResource(context.getResources(),R.drawable.noimage);          
      }            
      holder.iconLine.setImageBitmap(mIcon1);
      holder.iconLine.setBackgroundColor(FunTimerList.gTimerList[index].gColor);
      holder.textLine.setText(FunTimerList.gTimerList[index].text_line);
      holder.timeLine.setText(DisplayTimeText(FunTimerList.gTimerList[index].time_line));
      return convertView;
    }
  
    static class ViewHolder {
      TextView textLine;
      ImageView iconLine;
      TextView timeLine;
    }
    
    /**
     * Converts milliseconds to mm:ss, cutting off to whole seconds. Example: 90500 ms gives 90 s,
     * which is 1 min and 30 s, shown as "01:30". Anything under 1000 ms, or negative, shows
     * "--:--", and minutes above 99 print with more digits.
     */
    public String DisplayTimeText(int milliseconds) 
    {
      int timesec = milliseconds / 1000;
      if (timesec <= 0) {
        return "--:--";
      }
      int timemin = timesec / 60;
      timesec = timesec - timemin * 60;                
      return String.format(Locale.US, "%02d:%02d", timemin, timesec);
    }
  
    /**
     * Adds one row for the add entry while there is room. Example: 18 built-in timers in October
     * give 18 < 48, so there are 19 rows.
     */
    public int getCount() {
      if (gTimerListLength < kDefaultTimerListSize + kMaxCustomTimerListSize - gNonVisibleTimers) {
        return gTimerListLength + 1;
      }
      else {
        return gTimerListLength;
      }
    }
  
    public Object getItem(int position) {
      // The add row has no timer object.
      if (position == gTimerListLength) return null;
      int index = gPositionToIndex[position];
      // Storage slots at or above the usable limit return null.
      if (index < kDefaultTimerListSize + kMaxCustomTimerListSize - gNonVisibleTimers) {        
        return gTimerList[index];        
      }
      else {
        return null;
      }
    }
  
    public long getItemId(int position) {
      return 0;
    }
  
    public Filter getFilter() {
      return null;
    }
  }    
    
}
