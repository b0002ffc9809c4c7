/*
 * A started service that runs only while the preferences say a check is active. It waits for a
 * selected package to be installed, optionally waits for that package's process to reach the
 * foreground, and posts a "complete" or "fail" status to the server. PackageWaitTask polls for
 * installation; if checking is still on when it finishes, it starts ProcessMonitorTask, whose
 * onPostExecute reports the status and clears the tracking and checking flags. Both loops re-read
 * settings.isChecking() on each pass, so clearing that flag elsewhere ends the wait. onDestroy
 * cancels whichever task references exist.
 */
package free.data.mobile;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import free.data.mobile.api.ApiClient;
import free.data.mobile.api.ResponseHandler;
import free.data.mobile.utils.DeviceUtils;
import free.data.mobile.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MyService extends Service {

     private PackageWaitTask packageWaitTask;
     private ProcessMonitorTask processMonitorTask;
     private PreferenceStore settings;
     long startedAt=0;
     long stoppedAt=0;
     public static Intent startIntent;
   
    @Override
    public IBinder onBind(Intent intent) {
          return null;
    }
   
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       
     // The preferences are re-created and reloaded on each start command before the isChecking
     // decision.
     settings = new PreferenceStore(this);
     settings.reloadPrefs(this);
     
   	 if(settings.isChecking())
   	 {
   	 
		// Each start command while checking creates a new PackageWaitTask and replaces this field.
		packageWaitTask = new PackageWaitTask();
		packageWaitTask.execute();
	

     }else{
    	 
    	 this.stopSelf();
     }
    
     
    
    // START_STICKY asks the system to recreate the service after it is killed. The intent can then
    // be null, but it is not read here.
    return START_STICKY;
    }
    
    
    
    
    @Override
    public void onDestroy() {
          super.onDestroy();
          // cancel(true) marks the task cancelled and interrupts its thread. The polling loops
          // read isCancelled() to exit.
          if(packageWaitTask != null){
        	  packageWaitTask.cancel(true);
          }
          if(processMonitorTask != null){
        	  processMonitorTask.cancel(true);
          }
    }

    /**
     * A NameNotFoundException from the lookup means the package is not installed.
     */
    private boolean isPackageInstalled(String pkgName){
       	  PackageManager manager = this.getPackageManager();
       	  try {
       	       manager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
       	  } catch (PackageManager.NameNotFoundException e) {
       	       return false; 
       	  }
       	  return true;
    }
  
   
    /**
     * The process name must equal the package name exactly and have IMPORTANCE_FOREGROUND. A null
     * name returns false without any lookup.
     */
    boolean isProcessInForeground (String packageName) {
    	if(packageName != null){
    		ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
    		
    		for (ActivityManager.RunningAppProcessInfo backgroundAppProcess : am.getRunningAppProcesses()) {
    			if(packageName.equals(backgroundAppProcess.processName) && backgroundAppProcess.importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
    				return true;
    			}
    		}
    		
    	}
    	return false;
    }
   
   
    private class PackageWaitTask extends AsyncTask<Void, Void, Void> {
   	    @Override
        protected void onPreExecute() {
   	 	    super.onPreExecute();
   	 	}

    	@Override
    	protected Void doInBackground(Void... params) {

    		// Loops until the package is installed, the task is cancelled, or checking is switched
    		// off.
    		while(!isPackageInstalled(settings.getSelPackageName()))
   	        {
   	  	      if(this.isCancelled() || !settings.isChecking()){
   	  	    	  break;
   	  	      }
   	  	    }
   	        
   	    	// If checking was switched off, the service stops itself. onPostExecute reads the flag
   	    	// again and skips monitoring.
   	    	if(!settings.isChecking())
   	    	{
   	    		MyService.this.stopSelf();
   	    	}
   	       
   	        
   	        return null;
    	}
      
    	@Override
    	protected void onPostExecute(Void res) {
    		super.onPostExecute(res);
    		
    		if(!settings.isChecking()){	// the wait was given up: nothing to monitor
    			return;
    		}
    		processMonitorTask = new ProcessMonitorTask();
     	    processMonitorTask.execute();
    		
    	}
    }
   
   
    private class ProcessMonitorTask extends AsyncTask<Void, Void, Void> {
    	@Override
        protected void onPreExecute() {
    	 super.onPreExecute();
    	}

    	@Override
    	protected Void doInBackground(Void... params) {

    		// A category above 0 requires the package to reach the foreground; 0 or less skips
    		// that wait.
    		if(settings.getSelPackageCat()>0){
		    	while(!isProcessInForeground(settings.getSelPackageName()))
		        {
		        
		  	      if(this.isCancelled() || !settings.isChecking()){
		  	    	  break;
		  	      }
		  	    }
		    	
		    	// Leaving the loop by cancellation or because checking went off records "fail".
		    	// Otherwise the foreground state was seen, and "complete" is stored.
		    	if(settings.isChecking() && !this.isCancelled()){
		    		settings.setSelStatus("complete");
		    	}else{
		    		settings.setSelStatus("fail");
		    		MyService.this.stopSelf();
		    	}
		    }else{
		    	// No foreground check needed: complete unless already failed
		    		if(!this.isCancelled() && !"fail".equals(settings.getSelStatus())){
		    		    settings.setSelStatus("complete");
		    		}
		    	
		    }
    		return null;
    	}
      
    	@Override
    	protected void onPostExecute(Void res) {
    		super.onPostExecute(res);
    		
    		if(!this.isCancelled()){
    			reportCampaignStatus();
    		}
    		
    		// Both flags are cleared whether or not a report was sent, so the next start command
    		// stops the service unless they are set again.
    		settings.setTracking(false);
    		settings.setChecking(false);
    		
    		Log.e("LOGGER", "Finished onPostExecute"+isCancelled());
    		
    	}
    
    }
    
    /**
     * Posts the user id, the selected campaign's id, status and reward, both tokens and the
     * network type. The stored status is cleared after being read and before the POST. The
     * response handler then stops the service and clears the flags.
     */
    private void reportCampaignStatus(){
    	DeviceUtils.isNetworkConnected(this);

        	ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
   	        nameValuePairs.add(new BasicNameValuePair("userId", settings.getUserId()));
   	        nameValuePairs.add(new BasicNameValuePair("campId", settings.getSelCampId()));
   	        nameValuePairs.add(new BasicNameValuePair("status", settings.getSelStatus()));
   	        nameValuePairs.add(new BasicNameValuePair("reward", String.valueOf(settings.getSelCampReward())));
   	        nameValuePairs.add(new BasicNameValuePair("token", settings.getAccessToken()));
   	    	nameValuePairs.add(new BasicNameValuePair("auth_token", settings.getAuthToken()));
   	    	nameValuePairs.add(new BasicNameValuePair("data_type", String.valueOf(DeviceUtils.networkType)));
   		
   		    // Clear the stored status
   		    settings.setSelStatus("");
   	        
   	        new ApiClient().post(this, settings.getBaseUrl()+settings.getCompletedTaskUrl(), nameValuePairs, new ResponseHandler(){
   	    		@Override
   	    		public void onResponse(String response){
   	    			
   	    			MyService.this.stopSelf();
   	    		    settings.setTracking(false);
   	        		settings.setChecking(false);
   	    		}
   	    		
   	    	});
        
       
    }
}
