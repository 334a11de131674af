/*
 * Holds app-wide state that the activities share: a settings object read lazily from the
 * "Videotogif" preferences, a list of photo file paths, a picture-taking flag, a start time and a
 * call counter. getSettingsManager builds the settings on first use. Activities then replace the
 * settings through setSettingsManager, so every screen sees the same instance.
 */
package net.calrinor.videotogifpro;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.ArrayList;

import net.calrinor.videotogifpro.manager.SettingsManager;

public class VideoToGif extends Application {

	public static final String TAG = "VideoToGif";
	private SettingsManager settingsManager;
	private boolean isTakingPics;
	/**
	 * Paths stay in the order they were added. containsFoto searches the list linearly, and
	 * addFoto does not check for duplicates, so callers must check first if they want each path
	 * only once.
	 */
	private ArrayList<String> fotos;
	private long initTime;
	private int counter=0;

	@Override
	public void onCreate() {
		super.onCreate();
		isTakingPics=false;
		fotos=new ArrayList<String>();
	}
	
	
	/**
	 * The preferences are read only on the first call, or again after the settings have been set
	 * to null.
	 */
	public SettingsManager getSettingsManager() {
		if(settingsManager==null)loadSavedData();
		return settingsManager;
	}
	
	private void loadSavedData(){
			SharedPreferences sharedPreferences = getSharedPreferences("Videotogif", MODE_PRIVATE);
			int fps = sharedPreferences.getInt("fps", 10);
			int quality = sharedPreferences.getInt("quality", 50);
			int size = sharedPreferences.getInt("size", 4);
			int repeat = sharedPreferences.getInt("repeat", 0);
			boolean isAutoSize = sharedPreferences.getBoolean("auto", false);
			boolean isAutoDelete = sharedPreferences.getBoolean("delete", false);
			boolean isLocked = sharedPreferences.getBoolean("locked", false);
			// This stays null when no folder has ever been saved.
			String folder = sharedPreferences.getString("folder", null);
			String order = sharedPreferences.getString("order", "DATE_ASC");
			boolean isLoopBack = sharedPreferences.getBoolean("loopback", false);
			boolean isFirstTime = sharedPreferences.getBoolean("isFirstTime", true);
			int speed = sharedPreferences.getInt("speed", 5);
			boolean isReverse = sharedPreferences.getBoolean("reverse", false);
			// Any stored order other than these four names falls back to date ascending, so an
			// unknown value never reaches the settings object.
			if(!order.contentEquals("NAME_DESC") && !order.contentEquals("NAME_ASC")
					&& !order.contentEquals("DATE_DESC") && !order.contentEquals("DATE_ASC")){
				order="DATE_ASC";
			}
			settingsManager=new SettingsManager(fps, quality, size, repeat, isAutoSize,isAutoDelete, isLocked, folder, order, isLoopBack, speed, isReverse, isFirstTime);
			
	}
	
	public void setSettingsManager(SettingsManager settingsManager) {
		this.settingsManager = settingsManager;
	}


	public boolean isTakingPics() {
		return isTakingPics;
	}


	public void setTakingPics(boolean isTakingPics) {
		this.isTakingPics = isTakingPics;
	}


	public ArrayList<String> getFotos() {
		return fotos;
	}


	public void setFotos(ArrayList<String> fotos) {
		this.fotos = fotos;
	}


	public long getInitTime() {
		return initTime;
	}


	public void setInitTime(long initTime) {
		this.initTime = initTime;
	}


	public void clearFotos() {
		fotos.clear();
		
	}


	public boolean containsFoto(String filePath) {
		return fotos.contains(filePath);
	}


	public void addFoto(String filePath) {
		fotos.add(filePath);
		
	}


	/**
	 * Returns true on the first call and on every third call after it. Counter values 0, 3 and 6
	 * give true; 1, 2, 4 and 5 give false. The count is not saved, so it starts again at zero with
	 * each new process.
	 */
	public boolean loadInterstitialAd() {
		boolean res=false;
		if(counter%3==0){
			res=true;
			
		}
		counter++;
		return res;
	}
	
	

}
