/*
 * Holds the user's GIF and listing settings as plain fields with public defaults, and both
 * constructors fill them through init. The GIF creation task reads fps, speed, quality, size, auto
 * size, repeat, loop back and reverse from it to set up the encoder and the frame order. angle
 * lies outside init and stays 0 until setAngle is called.
 */
package net.calrinor.videotogifpro.manager;

public class SettingsManager {
	public static final boolean DEFAULT_AUTO_DELETE = false;
	/**
	 * Sort keys for order; the no-argument constructor picks DATE_ORDER_ASC.
	 */
	public static final String DATE_ORDER_ASC = "DATE_ASC";
	public static final String NAME_ORDER_ASC = "NAME_ASC";
	public static final String DATE_ORDER_DESC = "DATE_DESC";
	public static final String NAME_ORDER_DESC = "NAME_DESC";
	public static final int DEFAULT_FPS = 10;
	/**
	 * Read by the creation task as a percentage: 50 becomes encoder quality 10, 100 becomes 1 and
	 * 0 becomes 20.
	 */
	public static final int DEFAULT_QUALITY = 50;
	/**
	 * Used as BitmapFactory's sample factor when auto size is off, so the default 4 decodes frames
	 * at a quarter of their width and height.
	 */
	public static final int DEFAULT_SIZE = 4;
	public static final boolean DEFAULT_AUTO_SIZE = false;
	/**
	 * Passed unchanged to the encoder's setRepeat.
	 */
	public static final int DEFAULT_REPEAT = 0;
	public static final boolean DEFAULT_LOCKED = false;
	public static final boolean DEFAULT_LOOPBACK = false;
	/**
	 * Turned into a multiplier by Utils.parseSpeedSeekBarValues and multiplied by fps to give the
	 * encoder frame rate.
	 */
	public static final int DEFAULT_SPEED = 5;
	public static final boolean DEFAULT_REVERSE = false;
	public static final boolean DEFAULT_IS_FIRST_TIME = true;
	private boolean isFirstTime;
	private int speed;
	private boolean isReverse;
	private int fps;
	private int quality;
	private int size;
	private int repeat;
	/**
	 * Neither init nor either constructor sets this, so it starts at 0 whatever the arguments.
	 */
	private int angle = 0;
	private boolean isAutoSize;
	private boolean isAutoDelete;
	private boolean isLocked;
	private boolean isLoopBack;
	private String order;
	private String folder;
	
	public SettingsManager(){
		// Folder is left null here.
		init(DEFAULT_FPS, DEFAULT_QUALITY, DEFAULT_SIZE, DEFAULT_REPEAT, DEFAULT_AUTO_SIZE, DEFAULT_AUTO_DELETE, DEFAULT_LOCKED, null, DATE_ORDER_ASC, DEFAULT_LOOPBACK, DEFAULT_SPEED, DEFAULT_REVERSE, DEFAULT_IS_FIRST_TIME);
	}
	
	public SettingsManager(int fps, int quality, int size, int repeat, boolean autoSize, boolean autoDelete, boolean isLocked, String folder, String order, boolean loopback, int speed, boolean isReverse, boolean isFirstTime){
		init(fps,quality,size,repeat, autoSize,autoDelete, isLocked, folder,order, loopback, speed, isReverse, isFirstTime);
	}
	
	/**
	 * Both constructors go through here, so every field except angle is assigned in one place.
	 */
	private void init( int fps, int quality, int size, int repeat, boolean autoSize, boolean autoDelete, boolean isLocked, String folder, String order, boolean loopback, int speed, boolean isReverse, boolean isFirstTime){
		this.fps = fps;
		this.quality = quality;
		this.size = size;
		this.repeat = repeat;
		this.isAutoSize = autoSize;
		this.isAutoDelete = autoDelete;
		this.isLocked = isLocked;
		this.folder = folder;
		this.order = order;
		this.isLoopBack = loopback;
		this.speed = speed;
		this.isReverse = isReverse;
		this.isFirstTime = isFirstTime;
	}
	
	public int getFps() {
		return fps;
	}
	public void setFps(int fps) {
		this.fps = fps;
	}
	public int getSpeed() {
		return speed;
	}
	public void setSpeed(int speed) {
		this.speed = speed;
	}
	public int getQuality() {
		return quality;
	}
	public void setQuality(int quality) {
		this.quality = quality;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public int getRepeat() {
		return repeat;
	}
	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}
	public boolean isAutoSize() {
		return isAutoSize;
	}
	public void setAutoSize(boolean isAutoSize) {
		this.isAutoSize = isAutoSize;
	}
	public boolean isAutoDelete() {
		return isAutoDelete;
	}
	public void setAutoDelete(boolean isAutoDelete) {
		this.isAutoDelete = isAutoDelete;
	}
	public boolean isLocked() {
		return isLocked;
	}
	
	public boolean isReverse() {
		return isReverse;
	}

	public void setReverse(boolean isReverse) {
		this.isReverse = isReverse;
	}

	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}
	public String getFolder() {
		return folder;
	}
	public void setFolder(String folder) {
		this.folder = folder;
	}
	public String getOrder() {
		return order;
	}
	public void setOrder(String order) {
		this.order = order;
	}

	public void setLoopBack(boolean isLoopBack) {
		this.isLoopBack = isLoopBack;
	}

	public boolean isFirstTime() {
		return isFirstTime;
	}

	public void setFirstTime(boolean isFirstTime) {
		this.isFirstTime = isFirstTime;
	}

	public boolean isLoopBack() {
		return isLoopBack;
	}

	public void setAngle(int angle) {
		this.angle = angle;
	}

	public int getAngle() {
		return angle;
	}

	@Override
	public String toString() {
		// Only five numeric fields appear; the booleans, folder, order and angle are left out.
		return "fps"+fps+" quality-"+quality+" size"+size+" repeat"+repeat+" speed-"+speed;
	}
	
	

}
