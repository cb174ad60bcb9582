/*
 * Runs a story backup export or a restore import for another screen, picked by which serialized
 * list the launching intent carries, and ends with setResult and finish. ExportUtil and ImportUtil
 * do the work and report back through onReturnStatus, where this activity shows alerts for lack of
 * space, user stops and completion. The status callback can arrive before the util's AsyncTask
 * reads FINISHED, so the handlers poll the task status on the main thread before restarting,
 * reporting or finishing. If the user declines to end a stopped run, a progress dialog stays up
 * until the stopped task ends, and then the work list the util holds is started again.
 */
package com.teltario.story.storylist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.teltario.story.ImAndExport.ExportUtil;
import com.teltario.story.ImAndExport.ImportUtil;
import com.teltario.story.ImAndExport.StroyUtil;
import com.teltario.story.ImAndExport.exportWork;
import com.teltario.story.ImAndExport.importWork;
import com.teltario.story.R;
import com.teltario.story.provider.StoryListManager;

import java.io.File;
import java.util.ArrayList;

public class BackupTaskWorker extends Activity{
  /**
   * Shared by the export and import stop flows. It is created lazily and set to null once
   * dismissed, so the next stop builds a fresh one.
   */
  ProgressDialog mProgressDialog;
  AlertDialog mAlertDialog;
  /**
   * Intent extra keys; each one holds a serialized ArrayList that onCreate reads.
   */
  public static final String EXTRA_ARRAYLIST_EXPORTWORK = "extra_arraylist_exportWork";
  public static final String EXTRA_ARRAYLIST_IMPORTWORK = "extra_arraylist_importWork";
  public static final String EXTRA_ARRAYLIST_STORYMODEL = "extra_arraylist_storymodel";
  ExportUtil mExportUtil;
  ImportUtil mImportUtil;
  /**
   * Smallest screen width in dp as of the last resume or handled change, used to spot width
   * changes.
   */
  int oldSWDP;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ArrayList<importWork> list_importWork ;
    // An import list takes precedence, and when it is present the export extras are ignored.
    // Otherwise both export lists are read, and either may be null if absent.
    if( getIntent().hasExtra(BackupTaskWorker.EXTRA_ARRAYLIST_IMPORTWORK)) {
      list_importWork = (ArrayList<importWork>) getIntent().getSerializableExtra(BackupTaskWorker.EXTRA_ARRAYLIST_IMPORTWORK);
      startRecovery(list_importWork);
    } else {
      ArrayList<exportWork> list_exportWork = (ArrayList<exportWork>) getIntent().getSerializableExtra(BackupTaskWorker.EXTRA_ARRAYLIST_EXPORTWORK);
      ArrayList<StoryListManager.StoryModel> list_storymodel = (ArrayList<StoryListManager.StoryModel>) getIntent().getSerializableExtra(BackupTaskWorker.EXTRA_ARRAYLIST_STORYMODEL);
      startExport(list_exportWork, list_storymodel);
    }
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Only a change of smallest width matters here. When it changes, any progress dialog the
    // export or import util is showing is dismissed; the tasks themselves are not stopped.
    if( oldSWDP != newConfig.smallestScreenWidthDp) {
      oldSWDP = newConfig.smallestScreenWidthDp;
      if( mExportUtil != null ) {
        if( mExportUtil.progressDialog != null && mExportUtil.progressDialog.isShowing()) {
          mExportUtil.progressDialog.dismiss();
        }
      }
      if( mImportUtil != null ) {
        if( mImportUtil.progressDialog != null && mImportUtil.progressDialog.isShowing()) {
          mImportUtil.progressDialog.dismiss();
        }
      }
    }
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // Records the current width so the first configuration change after a resume compares against
    // it.
    oldSWDP = getResources().getConfiguration().smallestScreenWidthDp;
  }
  
  private void startExport(final ArrayList<exportWork> exportList,final ArrayList<StoryListManager.StoryModel> currentStoryList) {
    // The util is kept across restarts, so a resumed export reuses the same instance. Its callback
    // is replaced on each call.
    if( mExportUtil == null ) {
      mExportUtil = new ExportUtil(this);
    }
    mExportUtil.setCallback(new ExportUtil.Callback() {
      public void onReturnStatus(int status) {
        if( status == ExportUtil.EXPORT_SPACE_IS_NOT_ENOUGH) {
          // Lack of space ends the run: the OK button of the non-cancelable alert returns
          // RESULT_OK and finishes.
          mAlertDialog = new AlertDialog.Builder(BackupTaskWorker.this).create();
          mAlertDialog.setCancelable(false);
          mAlertDialog.setTitle(getResources().getText(R.string.export_space_no_enough_title));
          mAlertDialog.setMessage(getResources().getText(R.string.export_space_no_enough_mess));
          mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog,final int which) {
              setResult(RESULT_OK);
              finish();
            }
          });
          mAlertDialog.show();
        } else if( status == ExportUtil.EXPORT_USER_STOP ) {
          // Asks the running task to stop. If its status is still not FINISHED right afterwards,
          // the user is asked whether to end the export.
          if (mExportUtil != null && AsyncTask.Status.FINISHED != mExportUtil.getExportTaskStatus()) {
            mExportUtil.stopExportTask();
          }
          
          if (mExportUtil != null && AsyncTask.Status.FINISHED != mExportUtil.getExportTaskStatus()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(BackupTaskWorker.this);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.dia_export_is_stop_title));
            builder.setMessage(getResources().getText(R.string.dia_export_is_stop_mess));
            // Yes finishes without setting a result.
            builder.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog,final int which) {
                finish();
              }
            });
            
            builder.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
              
              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                // No keeps the activity open: a non-cancelable, indeterminate progress dialog
                // stays up while the stopped task winds down.
                if (null == mProgressDialog) {
                  mProgressDialog = ProgressDialog.show(BackupTaskWorker.this,getResources().getText(R.string.dia_proce_export_title),getResources().getText(R.string.dia_proce_export_mess_plese_wait),true,false);
                }
                if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                  mProgressDialog.show();
                }
                
                // wait for the stopped task to finish, then resume the remaining work
                Handler finalHandle = new Handler();
                finalHandle.post(new Runnable() {
                  @Override
                  public void run() {
                    // Rechecks every 500 ms. Once the status is FINISHED, the dialog is closed and
                    // startExport runs again with the util's current work list and the original
                    // story list.
                    if (null != mExportUtil && AsyncTask.Status.FINISHED == mExportUtil.getExportTaskStatus() ) {
                      if (null != mProgressDialog && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                      }
                      ArrayList<exportWork> list = new ArrayList<exportWork>();
                      list = mExportUtil.getExportWorkList();
                      startExport(list, currentStoryList);
                      
                    } else {
                      new Handler().postDelayed(this, 500);
                    }
                  }
                });
              }
            });
            builder.create();
            builder.show();
            
          }
        } else if( status == ExportUtil.EXPORT_FINISHED) {
          
          Handler handler = new Handler();
          handler.postDelayed(new Runnable () {
            public void run() {
              // Rechecks every 50 ms until the export task reads FINISHED, then shows the
              // completion alert.
              if( mExportUtil.getExportTaskStatus()!=AsyncTask.Status.FINISHED ) {
                new Handler().postDelayed(this, 50);
              } else {
                showExportDialog();
              }
            }
          }, 50);
        }
      }
    });
    mExportUtil.startRun(exportList,currentStoryList);
  }
  
  /**
   * Shows a non-cancelable completion alert whose OK button returns RESULT_OK and finishes. It
   * then submits every entry of the backup directory to the media scanner.
   */
  private void showExportDialog() {
    
    mAlertDialog = new AlertDialog.Builder(BackupTaskWorker.this).create();
    mAlertDialog.setCancelable(false);
    mAlertDialog.setTitle(getResources().getText(R.string.dia_proce_export_final_title));
    mAlertDialog.setMessage(getResources().getText(R.string.dia_proce_export_final_mess));
    
    mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        setResult(RESULT_OK);
        finish();
      }
    });
    mAlertDialog.show();
    
    // make the backup files visible to the media scanner
    File tmp = new File(StroyUtil.getBackUpPath());
    if( tmp != null ) {
      File[] zips = tmp.listFiles();
      // listFiles yields null when the path is not a readable directory, and in that case nothing
      // is scanned.
      if( zips != null ) {
        String[] zipPaths = new String[zips.length]; 
        for( int i=0 ; i<zips.length ; i++ ) {
          zipPaths[i] = zips[i].getAbsolutePath();
        }
        // Null MIME types let the scanner infer each type, and with a null callback no completion
        // notice is received.
        MediaScannerConnection.scanFile(BackupTaskWorker.this, zipPaths, null, null); 
      }
    }
  }
  
  
  private void startRecovery(final ArrayList<importWork> importList) {
    // Without external storage this finishes the activity without starting anything.
    if (!StroyUtil.checkExtStore()) {
      finish();
      return;
    }
    // A new util and callback are made only if none exists or the current one reports it is not
    // running. Otherwise the call starts nothing.
    if (null == mImportUtil || (null != mImportUtil && !mImportUtil.getRunFlag())) {
      mImportUtil = new ImportUtil(this);
      mImportUtil.setCallback(new ImportUtil.Callback() {
        @Override
        public void onReturnStatus(final int status) {
          if (status == ImportUtil.IMPORT_SPACE_IS_NOT_ENOUGH) {
            // Lack of space only shows a toast; the activity stays open and no result is set.
            Toast.makeText(BackupTaskWorker.this, R.string.import_space_no_enough, Toast.LENGTH_SHORT).show();
          } else if (status == ImportUtil.IMPORT_USER_STOP) {

            // Same stop handling as export: stop the task, then ask the user only if the task has
            // not yet finished.
            if (mImportUtil != null && AsyncTask.Status.FINISHED != mImportUtil.getImportTaskStatus()) {
              mImportUtil.stopExportTask();
            }
            
            if (mImportUtil != null && AsyncTask.Status.FINISHED != mImportUtil.getImportTaskStatus()) {
              AlertDialog.Builder builder = new AlertDialog.Builder(BackupTaskWorker.this);
              builder.setCancelable(false);
              builder.setTitle(getString(R.string.dia_import_is_stop_title));
              builder.setMessage(getResources().getText(R.string.dia_import_is_stop_mess));
              builder.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog,final int which) {
                  // Yes waits for the task to finish, rechecking every 50 ms, before returning
                  // RESULT_OK, so the activity outlives the stopping task.
                  Handler handler = new Handler();
                  handler.postDelayed(new Runnable () {
                    public void run() {
                      if( mImportUtil.getImportTaskStatus()!=AsyncTask.Status.FINISHED ) {
                        new Handler().postDelayed(this, 50);
                      } else {
                        setResult(RESULT_OK);
                        finish();
                      }
                    }
                  }, 50);
                }
              });
              
              builder.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                  if (null == mProgressDialog) {
                    mProgressDialog = ProgressDialog.show(BackupTaskWorker.this,getResources().getText(R.string.import_dial_title),null,true,false);
                  }
                  if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                  }
                  
                  // wait for the stopped task to finish, then resume the remaining work
                  Handler finalHandle = new Handler();
                  finalHandle.post(new Runnable() {
                    
                    @Override
                    public void run() {
                      // Rechecks every 500 ms. Once the status is FINISHED, the dialog is closed
                      // and startRecovery runs again with the list that getExportWorkList returns,
                      // passing through the same storage and run-flag checks.
                      if (null != mImportUtil && AsyncTask.Status.FINISHED == mImportUtil.getImportTaskStatus() ) {
                        if (null != mProgressDialog && mProgressDialog.isShowing()) {
                          mProgressDialog.dismiss();
                          mProgressDialog = null;
                        }
                        
                        ArrayList<importWork> list = new ArrayList<importWork>();
                        list = mImportUtil.getExportWorkList();
                        startRecovery(list);
                        
                      } else {
                        new Handler().postDelayed(this, 500);
                      }
                    }
                  });
                }
              });
              builder.create();
              builder.show();
              
            }
          } else if (status == ImportUtil.IMPORT_FINISHED) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable () {
              public void run() {
                // Waits for FINISHED, then returns RESULT_OK and shows a completion toast.
                if( mImportUtil.getImportTaskStatus()!=AsyncTask.Status.FINISHED ) {
                  new Handler().postDelayed(this, 50);
                } else {
                  setResult(RESULT_OK);
                  Toast.makeText(BackupTaskWorker.this, R.string.story_list_restore_complete, Toast.LENGTH_SHORT).show();
                  finish();
                }
              }
            }, 50);
          }
        }
      });
      
      mImportUtil.startRun(importList);
    }
  }
  
}
