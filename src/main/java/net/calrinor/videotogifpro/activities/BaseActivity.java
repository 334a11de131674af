/*
 * Hosts the gallery and settings fragments in one of two layouts, chosen by whether the inflated
 * layout contains framelayout_container. With the container, a gallery fragment starts in it and
 * is swapped with a settings fragment through back-stack transactions. Without it, the settings
 * fragment lives in a right-hand sliding menu, and gallery calls go to whatever gallery fragment
 * is attached. The settings object comes from the application in onCreate and is written back to
 * it and to the preferences in onPause, so changes made through getSettingsManager last across
 * restarts.
 */
package net.calrinor.videotogifpro.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;
import android.view.WindowManager;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;

import net.calrinor.videotogifpro.R;
import net.calrinor.videotogifpro.VideoToGif;
import net.calrinor.videotogifpro.manager.SettingsManager;

public class BaseActivity extends ActionBarActivity {

	private SlidingMenu optionsMenu;
	private SettingsManager settingsManager;

		/** Called when the activity is first created. */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Window features must be requested before setContentView, so this call has to stay
			// ahead of it.
			supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			loadSavedData();
			setContentView(R.layout.activity_settings);	
			setSupportProgressBarIndeterminateVisibility(false);

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		

			if(findViewById(R.id.framelayout_container)!=null){
	            // A gallery is added only on a fresh start; after recreation the fragment manager
	            // restores the existing one under the "gallery" tag.
	            if (savedInstanceState == null) {
       	                 FragmentGallery gallery = new FragmentGallery();
	                    
       	                 getSupportFragmentManager().beginTransaction().add(R.id.framelayout_container, gallery, "gallery").commit();
	            }
			}
			else{
				// In the layout without a container, optionsMenu is created only here, and
				// onBackPressed and startTransaction use it on that path.
				setUpSlidingMenu();

			}
		}
		

	@Override
	protected void onResume() {		
		super.onResume();
		// The flag is cleared as soon as the dialog is shown, so the dialog appears only once; the
		// false value reaches the preferences at the next onPause.
		if(settingsManager.isFirstTime()){
			settingsManager.setFirstTime(false);
			InfoDialogFragment newFragment = new InfoDialogFragment();
			newFragment.show(getSupportFragmentManager(), "info");
		}
			
	}
		
	@Override
	protected void onPause() {
		saveCurrentData();
		InfoDialogFragment f= (InfoDialogFragment) getSupportFragmentManager().findFragmentByTag("info");
		// The info dialog is dismissed when the activity pauses, so it is not left open over a
		// paused screen.
		if(f!=null)f.dismiss();
		super.onPause();
	}

		private void setUpSlidingMenu(){
			// instantiate the sliding menu
			optionsMenu = new SlidingMenu(this);
			optionsMenu.setMode(SlidingMenu.RIGHT);
			// With TOUCHMODE_NONE, a swipe does not open the menu; it opens and closes only
			// through toggle.
			optionsMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			optionsMenu.setShadowWidthRes(R.dimen.shadow_width);
			optionsMenu.setShadowDrawable(R.drawable.shadow);
			optionsMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
			optionsMenu.setFadeDegree(0.35f);
			optionsMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
			optionsMenu.setMenu(R.layout.sliding_menu);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			FragmentSettings settingsFragment = new FragmentSettings();
			transaction.add(R.id.slinding_frame, settingsFragment,"settings");
			transaction.commit();
			// Each time the menu closes, the GIF info is refreshed so that settings changed inside
			// it show at once.
			optionsMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
				
				@Override
				public void onClosed() {
					updateGifInfo();
					
				}
			});
			
		}

		/**
		 * Finds the video fragment under the id fragment_settings, asks it to refresh its GIF info
		 * and returns its size text. Returns null when no such fragment is attached.
		 */
		protected String updateGifInfo(){
			FragmentVideo videoFragment=(FragmentVideo) getSupportFragmentManager().findFragmentById(R.id.fragment_settings);
			String sizeInfo=null;
			if(videoFragment!=null){
				videoFragment.refreshGifInfo();
				sizeInfo=videoFragment.getSizeVideoInfo();
			}
			return sizeInfo;
		}
		
		protected void updateGifSettings(String size){
			FragmentSettings fg=(FragmentSettings) getSupportFragmentManager().findFragmentByTag("settings");
			if(fg!=null){
				fg.updateGifSettings(size);
			}
		}
		
		
		
		private void loadSavedData(){
			VideoToGif app=(VideoToGif) getApplication();
			settingsManager=app.getSettingsManager();

		}
		
		/**
		 * The keys and types written here match those that VideoToGif.loadSavedData reads. If a
		 * key is renamed on only one side, the saved value is lost and its default is read
		 * instead. The settings object is also handed back to the application, so activities
		 * created later start from these values.
		 */
		private void saveCurrentData(){
			VideoToGif app=(VideoToGif) getApplication();
			app.setSettingsManager(settingsManager);
			SharedPreferences sharedPreferences = getSharedPreferences("Videotogif", MODE_PRIVATE);
			Editor editor = sharedPreferences.edit();
			editor.putInt("fps", settingsManager.getFps() );
			editor.putInt("quality", settingsManager.getQuality() );
			editor.putInt("size", settingsManager.getSize());
			editor.putInt("repeat", settingsManager.getRepeat());
			editor.putBoolean("auto", settingsManager.isAutoSize());
			editor.putBoolean("delete", settingsManager.isAutoDelete());
			editor.putBoolean("locked", settingsManager.isLocked());
			editor.putString("folder", settingsManager.getFolder());
			editor.putString("order", settingsManager.getOrder());
			editor.putBoolean("loopback", settingsManager.isLoopBack());
			editor.putInt("speed", settingsManager.getSpeed());
			editor.putBoolean("reverse", settingsManager.isReverse());
			editor.putBoolean("isFirstTime", settingsManager.isFirstTime());
			editor.commit();
		}
		


		@Override
		public void onBackPressed() {
			// No container means the sliding-menu layout. There, the back key first closes an open
			// menu and only otherwise leaves the activity.
			if(findViewById(R.id.framelayout_container)==null){
				if (optionsMenu.isMenuShowing()) {
					optionsMenu.toggle();
				}
				else {
					super.onBackPressed();
				}
			}
			else{
				FragmentGallery fg=(FragmentGallery) getSupportFragmentManager().findFragmentByTag("gallery");
				
					// A visible gallery gets the back key first; when its handler returns true,
					// the key is used up and nothing else happens.
					if(fg!=null && fg.isVisible() && fg.onBackPressed()){
						;
					}
					else{
						super.onBackPressed();
					}
				

			}
		}
		
		/**
		 * Without a gallery fragment, the GIF opens in GalleryActivity, with its absolute path in
		 * the "gifpath" extra; CLEAR_TOP reuses an existing copy of that activity. Otherwise the
		 * gallery is brought to the front if it is hidden, and the file is passed to it.
		 */
		public void showGif(File gif){
			FragmentGallery gallery=(FragmentGallery) getSupportFragmentManager().findFragmentByTag("gallery");
			if(gallery==null){
		    	Intent intent=new Intent(this, GalleryActivity.class);
		    	intent.putExtra("gifpath", gif.getAbsolutePath());
		    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(intent);
			}
			else{
				if(!gallery.isVisible()){
					switchFragments(true);
				}
				gallery.gifCreated(gif);
			}
		}
		
		protected void sortGalleryBy(String order){
			FragmentGallery f= (FragmentGallery) getSupportFragmentManager().findFragmentByTag("gallery");
			if(f!=null){
				f.sortGalleryBy(order);
			}
		}
		
		/**
		 * In the sliding-menu layout, showGallery is ignored and the menu is simply opened or
		 * closed.
		 */
		public void startTransaction(boolean showGallery) {
			if(findViewById(R.id.framelayout_container)!=null){
				switchFragments(showGallery);

			}
			else{
				optionsMenu.toggle();

			}
			
		}



		private void switchFragments(boolean showGallery) {
			
			FragmentManager fragmentManager= getSupportFragmentManager();
			FragmentTransaction transaction= fragmentManager.beginTransaction();
			FragmentGallery fg= (FragmentGallery) fragmentManager.findFragmentByTag("gallery");
			boolean doTransition=false;
			// Showing the gallery reuses the tagged instance when one exists, or creates a new
			// one. Nothing is done if the gallery is already visible.
			if(showGallery){
				if(fg==null){
					FragmentGallery newGallery=new FragmentGallery();
					transaction.replace(R.id.framelayout_container, newGallery, "gallery");
					doTransition=true;
					
				}
				else{
					if(!fg.isVisible()){
						transaction.replace(R.id.framelayout_container, fg, "gallery");
						doTransition=true;
					}					
				}
		
			}
			else {
				// Settings replace the gallery only while the gallery is visible; each time, a new
				// settings fragment is created.
				if(fg!=null && fg.isVisible()){
					FragmentSettings settingsFragment= new FragmentSettings();
					transaction.replace(R.id.framelayout_container, settingsFragment, "settings");
					doTransition=true;
				}
			}
			// The transaction is committed only when a replace was queued. Adding it to the back
			// stack lets the back key return to the previous fragment with the same fade.
			if(doTransition){
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.addToBackStack(null);
				transaction.commit();
			}
			
		}
		
		public SettingsManager getSettingsManager() {
			return settingsManager;
		}
		
		
		/**
		 * True only when the gallery fragment is attached and currently visible.
		 */
		public boolean isGalleryMode(){
			boolean visible=false;
			FragmentGallery fg= (FragmentGallery) getSupportFragmentManager().findFragmentByTag("gallery");
			
			if(fg!=null && fg.isVisible()){
				visible= true;
			}
			
			return visible;
				
		}
		
		
		/**
		 * Brings the gallery to the front if needed, then asks the tagged gallery to list the GIFs
		 * folder. showCameraPictures below follows the same steps for camera pictures.
		 */
		public void showMyGifs(){
			if(!isGalleryMode()){
				switchFragments(true);
			}
			setGifsFolder();
		}
		
		
		private void setGifsFolder(){
			FragmentGallery f= (FragmentGallery) getSupportFragmentManager().findFragmentByTag("gallery");
			if(f!=null){
				f.showGifsFolder();
			}
		}


		protected void showAds() {
			
		}

		public void showCameraPictures(){
			if(!isGalleryMode()){
				switchFragments(true);
			}
			setCameraPictures();
		}
		
		
		private void setCameraPictures(){
			FragmentGallery f= (FragmentGallery) getSupportFragmentManager().findFragmentByTag("gallery");
			if(f!=null){
				f.showCameraPictures();
			}
		}
		
	}
